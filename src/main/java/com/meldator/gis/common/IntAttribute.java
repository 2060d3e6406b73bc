/*
 * Attribute holding an int: intValue returns it as is, and stringValue returns its decimal text,
 * such as "42".
 */
package com.meldator.gis.common;

public class IntAttribute extends Attribute
{
	private int m_value;

	public IntAttribute( String name, int value )
	{
		super(name);
		m_value = value;
	}

	public String stringValue()
	{
		return String.valueOf(m_value);
	}

	public int intValue()
	{
		return m_value;
	}
}
