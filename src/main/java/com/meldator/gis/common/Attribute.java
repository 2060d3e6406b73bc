package com.meldator.gis.common;

/**
 * Named value attached to an element; read either as text or as an integer.
 */
public abstract class Attribute
{
	private String m_name;

	protected Attribute( String name )
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public abstract String stringValue();

	public abstract int intValue();
}
