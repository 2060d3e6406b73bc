/*
 * Stand-in for the geometry library of the map server's maker, which can't be had: length and
 * point at a length are computed by JTS.
 */
package com.agelid.gis.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.linearref.LengthIndexedLine;

public class LineString implements ILineString
{
	private org.locationtech.jts.geom.LineString m_line;

	public LineString( Coordinate[] points )
	{
		m_line = new GeometryFactory().createLineString(points);
	}

	public int getType()
	{
		return 2;
	}

	public double getLength()
	{
		return m_line.getLength();
	}

	public IPoint getPointAtLength( double d )
	{
		Coordinate c = new LengthIndexedLine(m_line).extractPoint(d);
		return new Point(c.x, c.y);
	}
}
