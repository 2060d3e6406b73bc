/*
 * Stand-in for the geometry library of the map server's maker, which can't be had.
 */
package com.agelid.gis.geometry;

public interface IText extends IGeometry
{
	/** The text's origin. */
	public IPoint getPosition();
}
