/*
 * Circle element of type 2 holding fill and border colours, a centre and a radius; the centre is
 * one Point2D.Float that setCenter overwrites in place, so getCenter always returns that same
 * object.
 */
package com.meldator.gis.common;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Filled circle: centre in map coordinates, radius in pixels.
 */
public class CircleElement extends BasisElement
{
	public static final int TYPE = 2;

	private Color m_fill;
	private Color m_border;
	private Point2D.Float m_center = new Point2D.Float();
	private double m_radius;

	public CircleElement( Color fill, Color border )
	{
		m_fill = fill;
		m_border = border;
	}

	public int getType()
	{
		return TYPE;
	}

	public void setCenter( float x, float y )
	{
		m_center.setLocation(x, y);
	}

	public void setCenter( Point2D.Float center )
	{
		// Copies the coordinates of center, so later changes to the argument do not move the
		// circle.
		m_center.setLocation(center);
	}

	public void setRadius( double radius )
	{
		m_radius = radius;
	}

	public Point2D.Float getCenter()
	{
		return m_center;
	}

	public double getRadius()
	{
		return m_radius;
	}

	public Color getFill()
	{
		return m_fill;
	}

	public Color getBorder()
	{
		return m_border;
	}
}
