/*
 * Converts one point at a time between two coordinate systems: getInstance builds a proj4j
 * transform from their reference systems, the caller writes m_x and m_y, then apply replaces them
 * with the converted values.
 */
package com.meldator.gis.common.sysCoord;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Converts the point (m_x, m_y) in place from one coordinate system to another.
 */
public class CoordinatesTransform
{
	private static final CoordinateTransformFactory FACTORY = new CoordinateTransformFactory();

	public double m_x;
	public double m_y;

	private CoordinateTransform m_transform;

	private CoordinatesTransform( SysCoord from, SysCoord to )
	{
		m_transform = FACTORY.createTransform(from.getCRS(), to.getCRS());
	}

	public static CoordinatesTransform getInstance( SysCoord from, SysCoord to )
	{
		return new CoordinatesTransform(from, to);
	}

	public void apply()
	{
		// A fresh source and target coordinate are built on each call, so one instance can convert
		// many points, one after another.
		ProjCoordinate result = m_transform.transform(new ProjCoordinate(m_x, m_y), new ProjCoordinate());
		m_x = result.x;
		m_y = result.y;
	}
}
