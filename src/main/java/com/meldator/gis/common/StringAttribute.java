package com.meldator.gis.common;

public class StringAttribute extends Attribute
{
	private String m_value;

	public StringAttribute( String name, String value )
	{
		super(name);
		m_value = value;
	}

	public String stringValue()
	{
		return m_value;
	}

	/** Throws NumberFormatException when the text is not an integer. */
	public int intValue()
	{
		return Integer.parseInt(m_value.trim());
	}
}
