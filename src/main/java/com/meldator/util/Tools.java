package com.meldator.util;

public class Tools
{
    
    /**
     * Makes a string xml/html-conform.
     * 
     * loops through the string and escapes the following characters:
     * <pre>
     *   &lt;		-->	&amp;lt;
     *   &gt;		-->	&amp;gt;
     *   &amp;	-->	&amp;amp;
     *   &quot;	-->	&amp;quot;
     *   &apos;	-->	&amp;apos;
     * </pre>
     * 
     * @param old	text to escape
     * @return	xml-conform text.
     */
    public static String stringToXML(String old) {
    
    	// Null gives an empty string, not null.
    	if (old == null) 
    		return "";
    
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i < old.length(); i++) {
    		char c = old.charAt(i);
    		// Each character is escaped on its own, so existing entities are escaped again: "&lt;"
    		// becomes "&amp;lt;".
    		if (c == '<')
    			buf.append("&lt;");
    		else if (c == '>')
    			buf.append("&gt;");
    		else if (c == '&')
    			buf.append("&amp;");
    		else if (c == '\"')
    			buf.append("&quot;");
    		else if (c == '\'')
    			buf.append("&apos;");
    		else
    			buf.append(c);
    	}
    	return buf.toString();
    }

    
    /**
     * Replace in string old all occurencies of from with to.
     * 
     * @param old			old string
     * @param from			the string to replace
     * @param to			what to replace it with
     * @return new String 	the changed string. 
     */
    public static String replace(String old, String from, String to) {
    
    	// Null returns null. from must be non-empty, since an empty from matches at pos on every
    	// pass and pos never advances.
    	if (old == null) 
    		return null;
    	StringBuffer buf = new StringBuffer();
    	int fromLen = from.length();
    	boolean doLoop = true;
    	int pos = 0;
    
    	while (doLoop) {
    		int newPos = old.indexOf(from, pos);
    		if (newPos == -1) {
    			buf.append(old.substring(pos));
    			doLoop = false;
    		} else {
    			buf.append(old.substring(pos, newPos));
    			buf.append(to);
    			// Scanning resumes after the match, so matches never overlap: "aaa" with "aa" to
    			// "b" gives "ba".
    			newPos += fromLen;
    		}
    		pos = newPos;
    	}
    	return buf.toString();
    }
}
