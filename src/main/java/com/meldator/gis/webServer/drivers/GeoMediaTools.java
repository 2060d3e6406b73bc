package com.meldator.gis.webServer.drivers;

import com.agelid.gis.geometry.IGeometry;
import com.agelid.gis.geometry.LineString;
import com.agelid.gis.geometry.Point;
import com.agelid.gis.geometry.Text;
import com.meldator.gis.common.BytesReader;

import org.locationtech.jts.geom.Coordinate;

/**
 * Decodes the geometry blobs of a GeoMedia warehouse: a 16-byte class GUID whose first byte is
 * the geometry type and whose bytes 1..3 are FF D2 0F, then the little-endian body.
 */
public class GeoMediaTools
{
	private static final int POINT = 0xC0;
	private static final int LINE = 0xC1;
	private static final int POLYLINE = 0xC2;
	private static final int ORIENTED_POINT = 0xC8;
	private static final int TEXT = 0xC9;

	/**
	 * A decoded blob.
	 */
	public static class Element
	{
		private IGeometry m_geometry;

		Element( IGeometry geometry )
		{
			m_geometry = geometry;
		}

		public IGeometry getGeometry()
		{
			return m_geometry;
		}
	}

	/**
	 * Point and oriented point give a point, text a text at its origin, line and polyline a line
	 * string. Any other blob throws IllegalArgumentException.
	 */
	public Element getElement( BytesReader reader )
	{
		int type = reader.readByte() & 0xFF;
		byte[] guid = reader.readBytes(3);
		if( (guid[0] & 0xFF) != 0xFF || (guid[1] & 0xFF) != 0xD2 || (guid[2] & 0xFF) != 0x0F )
			throw new IllegalArgumentException("Not a GeoMedia geometry");
		reader.readBytes(12);

		switch( type )
		{
			case POINT:
			case ORIENTED_POINT:
				return new Element(new Point(reader.readDouble(), reader.readDouble()));
			case TEXT:
				return new Element(new Text(new Point(reader.readDouble(), reader.readDouble())));
			case LINE:
				return new Element(new LineString(readPoints(reader, 2)));
			case POLYLINE:
				return new Element(new LineString(readPoints(reader, reader.readInt())));
			default:
				throw new IllegalArgumentException("Geometry type " + Integer.toHexString(type) + " not handled");
		}
	}

	/** count points of x, y, z; z is dropped. */
	private Coordinate[] readPoints( BytesReader reader, int count )
	{
		Coordinate[] points = new Coordinate[count];
		for( int i = 0; i < count; i++ )
		{
			points[i] = new Coordinate(reader.readDouble(), reader.readDouble());
			reader.readDouble();
		}
		return points;
	}
}
