/*
 * Stand-in for the geometry library of the map server's maker, which can't be had.
 */
package com.agelid.gis.geometry;

public class Text implements IText
{
	private IPoint m_position;

	public Text( IPoint position )
	{
		m_position = position;
	}

	public int getType()
	{
		return 7;
	}

	public IPoint getPosition()
	{
		return m_position;
	}
}
