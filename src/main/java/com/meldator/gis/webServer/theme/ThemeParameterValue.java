package com.meldator.gis.webServer.theme;

/**
 * Value of a theme parameter in a request.
 */
public class ThemeParameterValue
{
	private String m_name;
	private String m_value;

	public ThemeParameterValue( String name, String value )
	{
		m_name = name;
		m_value = value;
	}

	public String getName()
	{
		return m_name;
	}

	public String stringValue()
	{
		return m_value;
	}
}
