package com.meldator.geocodage;

import java.text.Normalizer;

/**
 * Text and number helpers of the geocoders.
 */
public class ToolGeocodage
{
	/**
	 * Lower-case text without its accents: "Rue de l'Église" gives "rue de l'eglise".
	 */
	public static String normalyzeString( String s )
	{
		return Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/**
	 * Lower-case text whose accented letters are replaced by the single-character LIKE joker, so
	 * that the pattern matches a label written with or without accents: "Église" with "_" gives
	 * "_glise".
	 */
	public static String normalyzeStringWithLike( String s, String joker )
	{
		StringBuffer sb = new StringBuffer();
		String lower = s.toLowerCase();
		for( int i = 0; i < lower.length(); i++ )
		{
			String c = lower.substring(i, i + 1);
			if( !normalyzeString(c).equals(c) )
				sb.append(joker);
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * True when number lies between start and end, bounds included, in either order, and on the
	 * same side of the street as start: numbers on a side step by 2.
	 */
	public static boolean contain( int number, int start, int end )
	{
		return number >= Math.min(start, end) && number <= Math.max(start, end)
				&& (number - start) % 2 == 0;
	}

	/**
	 * Splits a house number from its repetition index: "12 bis" gives {"12", "BIS"}, "12" gives
	 * {"12", null}.
	 */
	public static String[] getNumeroRepetition( String text )
	{
		String s = text.trim();
		int i = 0;
		while( i < s.length() && Character.isDigit(s.charAt(i)) )
			i++;
		String indice = s.substring(i).trim().toUpperCase();
		return new String[] { s.substring(0, i), indice.length() == 0 ? null : indice };
	}
}
