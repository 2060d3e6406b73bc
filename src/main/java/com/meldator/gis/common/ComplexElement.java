/*
 * Element of type 1 that collects other elements in the order they are added; getElements returns
 * the live list, not a copy.
 */
package com.meldator.gis.common;

import java.util.Vector;

/**
 * Group of elements drawn together.
 */
public class ComplexElement extends BasisElement
{
	public static final int TYPE = 1;

	private Vector m_elements = new Vector();

	public int getType()
	{
		return TYPE;
	}

	public void addElement( BasisElement element )
	{
		m_elements.addElement(element);
	}

	public Vector getElements()
	{
		return m_elements;
	}
}
