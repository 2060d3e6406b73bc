/*
 * Base of elements placed at one point, which the constructor fixes; getNode returns the stored
 * point itself.
 */
package com.meldator.gis.common;

import java.awt.geom.Point2D;

/**
 * Element placed at one point.
 */
public abstract class NodeElement extends BasisElement
{
	private Point2D.Float m_node;

	protected NodeElement( float x, float y )
	{
		m_node = new Point2D.Float(x, y);
	}

	public Point2D.Float getNode()
	{
		return m_node;
	}
}
