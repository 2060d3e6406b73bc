/*
 * Stand-in for the geometry library of the map server's maker, which can't be had: only what
 * FrAdresseGeoMedia and GeoMediaTools call.
 */
package com.agelid.gis.geometry;

/**
 * A geometry; getType: 2 line string, 3 point, 7 text.
 */
public interface IGeometry
{
	public int getType();
}
