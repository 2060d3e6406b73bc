/*
 * Stand-in for the geometry library of the map server's maker, which can't be had.
 */
package com.agelid.gis.geometry;

public interface ILineString extends IGeometry
{
	public double getLength();

	/** The point at distance d along the line from its first point. */
	public IPoint getPointAtLength( double d );
}
