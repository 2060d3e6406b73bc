package com.meldator.util.oo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Contains various utility functions.
 *
 */
abstract class Tools {

    /**
     * Checks if the <code>filename</code> has the given <code>extention</code> and
     * adds it if they don't match.
     * @param fileName file name
     * @param extention desired extention
     * @return file name with extension
     */
    static String checkExtention(String fileName, String extention) {

        //check if file ends with '.extention'
        if (fileName.endsWith("." + extention)) {
            // The check is case-sensitive: "a.ODT" with "odt" becomes "a.ODT.odt".
            return fileName;
        } else {
            return fileName + "." + extention;
        }
    }

    /**
     * Returns the extension of the given filename.<br>
     * @param fileName file Name
     * @return file extension
     */
    static String getExtention(String fileName) {
        // Returns the last dot-separated token. "a.tar.gz" gives "gz", "report" gives "report",
        // and "" or "..." gives "".
        StringTokenizer parser = new StringTokenizer(fileName, ".");
        String ext = "";
        while (parser.hasMoreTokens()) {
            ext = parser.nextToken();
        }
        return ext;
    }

    /**
     * Copies the src file to dest.
     * @param src the source File
     * @param dest the file to copy to
     * @throws java.io.IOException in case there was an error reading or writing the file
     */
    static void copyFile(File src, File dest) throws IOException {
        // Both streams are closed, even when reading or writing fails.
        try (FileInputStream fileIn = new FileInputStream(src);
             FileOutputStream fileOut = new FileOutputStream(dest)) {
            int read = 0;
            byte[] buf = new byte[1024];
            // read returns -1 only at end of file, so the loop copies every chunk, including a
            // final partial one.
            while ((read = fileIn.read(buf)) >= 0) {
                fileOut.write(buf, 0, read);
            }
        }
    }

    /**
     * Renames the <b>src</b> File to <b>dest</b>
     * @param src source File
     * @param dest desired file name
     * @throws java.io.IOException in case there was an error reading or writing the file
     */
    static void rename(File src, File dest) throws IOException {
        copyFile(src, dest);
        // The copy completes before src is deleted. The result of delete() is not checked.
        src.delete();
    }

    /**
     * Tests if the file is a zip file whose manifest carries the OpenOffice manifest doctype.
     * @param f File to test
     * @return true if file is an OpenOffice File
     */
    static boolean checkOOFile(File f) {
        boolean res = false;
        ZipFile zfile = null;
        InputStream zis = null;
        InputStreamReader isreader = null;
        BufferedReader in  = null;

        try {
            // A file that is not a zip throws an IOException here, which is printed, and the
            // method returns false.
            zfile = new ZipFile(f);
            String searchString = "META-INF/manifest.xml";
            ZipEntry entry = zfile.getEntry(searchString);
            if (entry != null) {
                zis = zfile.getInputStream(entry);

                // The manifest is decoded with the platform default charset.
                isreader = new InputStreamReader(zis);
                in = new BufferedReader(isreader);

                String line = in.readLine();
                while (!(line == null)) {
                    // The doctype must be the whole line with exactly this spacing. Reading
                    // continues to the end even after a match.
                    if (line.equals("<!DOCTYPE manifest:manifest PUBLIC \"-//OpenOffice.org//DTD Manifest 1.0//EN\" \"Manifest.dtd\">")) {
                        res = true;
                    }
                    line = in.readLine();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // close resources
            try {
                if (zfile != null) {
                    zfile.close();
                }
                if (zis != null) {
                    zis.close();
                }
                if (isreader != null) {
                    isreader.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Prints the names of all entries of the given zip file.
     * @param file the zip file
     */
    static void dumpOOFile(ZipFile file) {
        Enumeration en = file.entries();
        while (en.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) en.nextElement();
            System.out.println("- " + entry.getName());

        }
    }

    /**
     * case sensitive replacement
     * @param old old string
     * @param from string to replace
     * @param to to replace with
     * @return String
     */
    static String replace(String old, String from, String to) {
        // Same as the four-argument form with ignoreCase false.
        return replace(old, from, to, false);
    }

    /**
     * Replaces all occurrencies of <code>old</code> string in the <code>orig</code> string
     * by a new one. If <code>ignoreCase</code> is <code>true</code>, it will ignore the
     * case while searching for the <code>old</code> string to replace.
     * @param orig original string
     * @param old search string
     * @param to replace string
     * @param ignoreCase ignore case ?
     * @return String resulting string with the replaced old string
     */
    static String replace(String orig, String old, String to, boolean ignoreCase) {
        String stringToProcess = null;
        String subject = null;

        StringBuffer result = null;
        int start, position = 0;

        // A null orig is treated as empty, so the result is "" rather than null.
        if (orig == null) {
            stringToProcess = new String();
        } else {
            stringToProcess = orig;
        }
        if (ignoreCase) {
            // Only the search copy is lower-cased. Positions found in subject are cut from
            // stringToProcess, so the output keeps the original case.
            subject = stringToProcess.toLowerCase();
            old = old.toLowerCase();
        } else {
            subject = stringToProcess;
        }

        result = new StringBuffer(stringToProcess.length());
        // old must be non-empty, since an empty search string is found at position on every pass
        // and position never advances.
        while ((start = subject.indexOf(old, position)) != -1) {
            result.append(stringToProcess.substring(position, start));
            result.append(to);
            position = start + old.length();
        }
        result.append(stringToProcess.substring(position));
        return result.toString();
    }

    /**
     * Removes everything between '&lt;' and '&gt;', including the brackets.
     * @param orig input string
     * @return String the string without tags
     */
    static String removeHTMLTag(String orig) {
        String stringToProcess = orig;
        String bbOpen = "<";
        String bbClose = ">";

        // An unmatched '<' drops the rest of the string: "a<b" gives "a". A lone '>' is kept:
        // "a>b" is unchanged.
        StringBuffer result = new StringBuffer(orig.length());
        int position;
        int start = 0;
        while ((position = stringToProcess.indexOf(bbOpen, start)) != -1) {
            result.append(stringToProcess.substring(start, position));
            // There is no nesting: "<a<b>c>" gives "c>", because the first '>' ends the first tag.
            start = stringToProcess.indexOf(bbClose, position);
            if (start != -1) {
                start++;
            } else {
                start = stringToProcess.length();
            }
        }
        result.append(stringToProcess.substring(start));
        return result.toString();
    }


    /**
     * Re-decodes the UTF-8 bytes of the string with the platform charset.
     * @param s input
     * @return String converted string
     */
    static String toUnicode(String s) {
        try {
            // The UTF-8 bytes are decoded with the platform default charset. Under UTF-8 the
            // string is unchanged. Under ISO-8859-1, "é" (two UTF-8 bytes) becomes "Ã©".
            s = new String(s.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * set all chars to their corresponding
     * escaped XML codes
     * @param s input
     * @return String XML string
     */
    static String toXML(String s) {


        // '&' must be escaped first. Otherwise the '&' of later entities would be escaped again:
        // "<" would end as "&amp;lt;".
        s = replace(s, "&", "&amp;");

        s = replace(s, "<", "&lt;");

        s = replace(s, ">", "&gt;");

        s = replace(s, "\"", "&quot;");

        s = replace(s, "'", "&apos;");

        // The line break is inserted last so its '<' and '>' are not escaped. "\r" is left
        // untouched.
        s = replace(s, "\n", "<text:line-break/>", true);

        return s;
    }

    /**
     * Replaces a few HTML entities by the characters they stand for.
     *
     * @param s input
     * @return String converted string
     */
    static String fromHTML(String s) {

        // Only these entities are decoded. Any other entity stays as written.
        s = replace(s, "&eacute;", "é");

        s = replace(s, "&egrave;", "è");

        s = replace(s, "&acirc;", "â");

        s = replace(s, "&deg;", "°");

        s = replace(s, "&lt;", "<");

        s = replace(s, "&gt;", ">");

        s = replace(s, "&quot;", "\"");

        s = replace(s, "&apos;", "\'");

        s = replace(s, "&nbsp;", " ");

        // "&amp;" is decoded last so "&amp;lt;" becomes "&lt;" and not "<".
        s = replace(s, "&amp;", "&");


        return s;
    }

    /**
     *
     * @param old the OpenOffice stream (content.xml) that is processed
     * @param imageReference the image, you want to replace
     * @param imageName the name of the Imagefile, which should replace the Image
     * @return String the replaced Document
     */
    static String replaceImage(String old, String imageReference, String imageName) {
        int fromPos = 0;
        int toPos = 0;
        int currentPos = 0;
        int begin = 0;
        String toChange = "";

        if (old == null) {
            old = new String();
        }

        StringBuffer buf = new StringBuffer(old.length());

        //find the two main methods of image-tag closure
        String selfClosedTag = "/>";

        String openTag = "<draw:image";
        String closeTag = "</draw:image>";

        // start at the beginning
        currentPos = 0;
        // iterate through all images
        while ((fromPos = old.indexOf(openTag, currentPos)) != -1) {
            // the image tag begins
            begin = fromPos;
            //standard: entire document is selected
            toPos = old.length();
            //is this a self closed tag?
            int selfClosedPos = old.indexOf(selfClosedTag, begin);

            //is this the other form?
            int closeTagPos = old.indexOf(closeTag, begin);

            // The tag end defaults to the end of the document. The first "/>" after begin is used,
            // even if it belongs to a later element.
            if (selfClosedPos != -1) {
                //modification 1: selfclosing
                toPos = selfClosedPos + selfClosedTag.length();
            }
            //the other form ( <draw:image></draw:image> )
            if ((closeTagPos != -1) && (old.indexOf(openTag, begin + 2) > closeTagPos)) {
                // The close tag wins only when another "<draw:image" starts after it. Searching
                // from begin + 2 skips the current opening tag. For the last image, indexOf gives
                // -1, so the "/>" end is kept.
                toPos = closeTagPos + closeTag.length();
            }

            // searchpos for finding the next image is the END of the current image tag
            currentPos = toPos;
            // the complete tag
            toChange = old.substring(fromPos, toPos);

            // only tags, with the right ID will be changed.
            if (!(toChange.indexOf("draw:name=\"" + imageReference + "\"", 0) == -1)) {
                // find href in the current tag
                String hrefAttribute = "xlink:href=\"";
                // Only the first xlink:href in the tag is rewritten.
                int hrefStart = toChange.indexOf(hrefAttribute, 0);

                if (!(hrefStart == -1)) {
                    // The href value ends at its closing quote.
                    int hrefEnd = toChange.indexOf("\"", hrefStart + hrefAttribute.length());
                    String beforeHref = toChange.substring(0, hrefStart);

                    String afterHref = toChange.substring(hrefEnd + 1);

                    // The new value is "#A-Pictures/" followed by imageName.
                    String newHref = "xlink:href=\"#A-Pictures/" + imageName + "\"";

                    toChange = beforeHref + newHref + afterHref;
                }
                currentPos = fromPos + toChange.length();

                buf.append(old.substring(0, fromPos));
                buf.append(toChange);
                buf.append(old.substring(toPos));

            }
        }
        // An empty buf means no tag carried the requested draw:name, and old is returned
        // unchanged.
        if (buf.length() == 0) {
            // no replacement
            return old;
        }

        return buf.toString();
    }

    /**
     * Fills the named table with one copy of its first body row per data row,
     * replacing the "$$column" placeholders with the values.
     * @param old the document content
     * @param tableName name of the table to fill
     * @param columns placeholder names
     * @param data rows of values, in column order
     * @return the changed document
     */
    static String replaceTable(String old, String tableName, String[] columns, String[][] data) {
        int currentPos = 0;
        int fromPos = 0;
        int tableFrom = 0;
        int tableTo = 0;
        int headerEnd = 0;
        int rowStart = 0;
        int rowEnd = 0;
        String open = "<table:table";
        String close = "</table:table>";

        if (old == null) {
            old = new String();
        }

        StringBuffer buf = new StringBuffer(old.length());


        while ((tableFrom = old.indexOf(open, currentPos)) != -1) {
            fromPos = tableFrom;
            // The table spans up to and including its close tag. An unclosed table runs to the end
            // of the document, which also ends the loop.
            tableTo = old.indexOf(close, fromPos);
            if (tableTo != -1) {
                currentPos = tableTo + close.length();
            } else {
                currentPos = old.length();
            }
            tableTo = currentPos;
            // the whole table
            String table = old.substring(tableFrom, tableTo);

            // is the table-name the right one ?
            if (!(table.indexOf("table:name=" + "\"" + tableName + "\"", 0) == -1)) {
                // Without header rows headerEnd is -1. indexOf treats a negative start as 0, so
                // the first row of the table is used.
                headerEnd = table.indexOf("</table:table-header-rows>", 0);
                rowStart = table.indexOf("<table:table-row", headerEnd);

                if (!(rowStart == -1)) {
                    // Only the first body row serves as template. Later rows and anything before
                    // the close tag are dropped when the table is rebuilt.
                    rowEnd = table.indexOf("</table:table-row>", rowStart) + "</table:table-row>".length();
                    // make a copy of the row
                    String row = table.substring(rowStart, rowEnd);
                    // With no data rows the table keeps everything before the template row but has
                    // no body rows.
                    StringBuffer newTable = new StringBuffer();
                    // append everything UNTIL THE BEGIN OF THE ROWS
                    // Template
                    newTable.append(table.substring(0, rowStart));
                    // put the data where the placeholders were
                    for (int i = 0; i < data.length; i++) {
                        // make a copyof the copy of the row
                        String thisRow = new String(row);
                        // Every data row needs at least columns.length entries, or an
                        // ArrayIndexOutOfBoundsException is thrown.
                        for (int j = 0; j < columns.length; j++) {
                            String newData = data[i][j];
                            // A null value blanks its placeholder. Values are inserted without XML
                            // escaping.
                            if (newData == null) {
                                newData = "";
                            } else {
                                // set the new unicodestring if necessary.
                                newData = toUnicode(newData);
                            }
                            // Placeholders are matched case-sensitively in column order. With
                            // columns {"a", "ab"}, "$$ab" is hit by "$$a" first and becomes the
                            // value of a followed by "b".
                            thisRow = replace(thisRow,
                                    "$$" + columns[j],
                                    newData);
                        }
                        // put row together with result
                        newTable.append(thisRow);
                    }
                    // close the table
                    newTable.append("</table:table>");
                    // replace the old table with the new one.
                    table = newTable.toString();
                }
                // concat output
                buf.append(old.substring(0, tableFrom));
                buf.append(table);
                buf.append(old.substring(tableTo));
            }
        }

        // An empty buf means no table had that name, and old is returned unchanged.
        if (buf.length() == 0) {
            // no replacement
            return old;
        }
        return buf.toString();


    }
}
