package com.meldator.gis.webServer;

import java.awt.Color;

public class ToolWebServer
{
	/**
	 * "r,g,b" to a colour, null when the value is missing or malformed.
	 */
	public static Color getColor( String value )
	{
		if( value == null )
			return null;
		try
		{
			String[] rgb = value.split(",");
			if( rgb.length != 3 )
				return null;
			return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
					Integer.parseInt(rgb[2].trim()));
		}
		catch( IllegalArgumentException e )
		{
			// NumberFormatException, or a component out of 0..255
			return null;
		}
	}
}
