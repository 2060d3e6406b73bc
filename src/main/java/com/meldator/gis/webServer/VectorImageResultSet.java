package com.meldator.gis.webServer;

import com.meldator.gis.common.BasisElement;

/**
 * Sequence of elements: more() loads the next one, next() returns it.
 */
public interface VectorImageResultSet
{
	public boolean more();

	public void rewind();

	public BasisElement next();
}
