package com.meldator.geocodage;

import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Line of a street made of sub-segments chained end to end, each turned to go on from where the
 * previous one ends, the first from the first point when one is set, else so that it meets the
 * second.
 */
public class Street
{
	private Point2D m_firstPoint = null;

	/** double[] {x1, y1, x2, y2} per sub-segment, in the order added. */
	private Vector m_segments = new Vector();

	public void setfirstPoint( Point2D p )
	{
		m_firstPoint = p;
	}

	public void add( double xmin, double ymin, double xmax, double ymax )
	{
		m_segments.add(new double[] { xmin, ymin, xmax, ymax });
	}

	/**
	 * The point lying percent % of the street's length along it; null without sub-segments.
	 */
	public Point2D getPos( double percent )
	{
		if( m_segments.isEmpty() )
			return null;
		double[] first = (double[]) m_segments.firstElement();
		Point2D current = (m_firstPoint != null) ? m_firstPoint : new Point2D.Double(first[0], first[1]);
		if( m_firstPoint == null && m_segments.size() > 1 )
		{
			// no first point: the first piece starts at its end farther from the second piece
			double[] next = (double[]) m_segments.elementAt(1);
			if( distance(first[0], first[1], next) < distance(first[2], first[3], next) )
				current = new Point2D.Double(first[2], first[3]);
		}

		Vector chain = new Vector();
		double length = 0;
		for( int i = 0; i < m_segments.size(); i++ )
		{
			double[] s = (double[]) m_segments.elementAt(i);
			Point2D a = new Point2D.Double(s[0], s[1]);
			Point2D b = new Point2D.Double(s[2], s[3]);
			if( current.distance(b) < current.distance(a) )
			{
				Point2D t = a;
				a = b;
				b = t;
			}
			chain.add(new Point2D[] { a, b });
			length += a.distance(b);
			current = b;
		}

		double rest = length * percent / 100;
		for( int i = 0; i < chain.size(); i++ )
		{
			Point2D[] s = (Point2D[]) chain.elementAt(i);
			double l = s[0].distance(s[1]);
			if( rest <= l || i == chain.size() - 1 )
			{
				double f = (l == 0) ? 0 : Math.min(rest / l, 1);
				return new Point2D.Double(s[0].getX() + f * (s[1].getX() - s[0].getX()),
						s[0].getY() + f * (s[1].getY() - s[0].getY()));
			}
			rest -= l;
		}
		return null;
	}

	/** Distance from (x, y) to the nearer end of the sub-segment s. */
	private static double distance( double x, double y, double[] s )
	{
		return Math.min(Point2D.distance(x, y, s[0], s[1]), Point2D.distance(x, y, s[2], s[3]));
	}
}
