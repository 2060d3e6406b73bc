package com.meldator.gis.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Rectangle in map coordinates, shared by the client components, the map server and the
 * Logipol plug-ins.
 */
public class Box
{
	public double m_xMin;
	public double m_yMin;
	public double m_xMax;
	public double m_yMax;

	public Box()
	{
	}

	public Box( double xMin, double yMin, double xMax, double yMax )
	{
		setBox(xMin, yMin, xMax, yMax);
	}

	public void setBox( double xMin, double yMin, double xMax, double yMax )
	{
		m_xMin = xMin;
		m_yMin = yMin;
		m_xMax = xMax;
		m_yMax = yMax;
	}

	/** Copies the values of b, not the reference. */
	public void setBox( Box b )
	{
		setBox(b.m_xMin, b.m_yMin, b.m_xMax, b.m_yMax);
	}

	public double getWidth()
	{
		return m_xMax - m_xMin;
	}

	public double getHeight()
	{
		return m_yMax - m_yMin;
	}

	public double getCenterX()
	{
		return (m_xMin + m_xMax) / 2;
	}

	public double getCenterY()
	{
		return (m_yMin + m_yMax) / 2;
	}

	public void translate( double dx, double dy )
	{
		setBox(m_xMin + dx, m_yMin + dy, m_xMax + dx, m_yMax + dy);
	}

	/** Bounds included. */
	public boolean contains( double x, double y )
	{
		return x >= m_xMin && x <= m_xMax && y >= m_yMin && y <= m_yMax;
	}

	/** Writes xMin, yMin, xMax, yMax, the order readObject reads. */
	public void writeObject( ObjectOutputStream out ) throws IOException
	{
		out.writeDouble(m_xMin);
		out.writeDouble(m_yMin);
		out.writeDouble(m_xMax);
		out.writeDouble(m_yMax);
	}

	public void readObject( ObjectInputStream in ) throws IOException
	{
		setBox(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
	}

	public String toString()
	{
		return m_xMin + "," + m_yMin + "," + m_xMax + "," + m_yMax;
	}
}
