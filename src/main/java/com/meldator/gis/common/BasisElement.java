package com.meldator.gis.common;

import java.util.Vector;

/**
 * Graphic element returned by the connectors and themes; getType tells its class.
 */
public abstract class BasisElement
{
	private Vector m_attributes = new Vector();

	public abstract int getType();

	/** An attribute of the same name is replaced. */
	public void setAttribute( Attribute attribute )
	{
		Attribute old = getAttribute(attribute.getName());
		if( old != null )
			m_attributes.remove(old);
		m_attributes.addElement(attribute);
	}

	/** Null when no attribute has that name. */
	public Attribute getAttribute( String name )
	{
		for( int i = 0; i < m_attributes.size(); i++ )
		{
			Attribute a = (Attribute) m_attributes.elementAt(i);
			if( a.getName().equals(name) )
				return a;
		}
		return null;
	}

	public Vector getAttributes()
	{
		return m_attributes;
	}
}
