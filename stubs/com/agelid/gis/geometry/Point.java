/*
 * Stand-in for the geometry library of the map server's maker, which can't be had.
 */
package com.agelid.gis.geometry;

public class Point implements IPoint
{
	private double m_x;
	private double m_y;

	public Point( double x, double y )
	{
		m_x = x;
		m_y = y;
	}

	public int getType()
	{
		return 3;
	}

	public double getX()
	{
		return m_x;
	}

	public double getY()
	{
		return m_y;
	}
}
