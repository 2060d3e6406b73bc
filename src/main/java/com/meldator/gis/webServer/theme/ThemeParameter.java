package com.meldator.gis.webServer.theme;

/**
 * Parameter declared by a theme: its name and its type.
 */
public class ThemeParameter
{
	private String m_name;
	private int m_type;

	public ThemeParameter( String name, int type )
	{
		m_name = name;
		m_type = type;
	}

	public String getName()
	{
		return m_name;
	}
}
