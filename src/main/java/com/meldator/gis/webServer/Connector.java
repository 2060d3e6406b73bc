package com.meldator.gis.webServer;

import com.meldator.gis.common.Box;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * A layer's data source, loaded by the map server: init once with the layer's properties, then
 * read for each request.
 */
public interface Connector
{
	/** finalSysCoord is the coordinate system the map is drawn in. */
	public void init( String finalSysCoord, Properties p ) throws Exception;

	public void init( Properties p ) throws Exception;

	public void reinit( Properties p ) throws Exception;

	public void reload();

	public void exit();

	/** Code of the coordinate system of the data, null for the map's own. */
	public String getSyscord();

	public List getLayersNames();

	public Box getExtends();

	/**
	 * The elements of the box; attributs asks for their attributes, imWidth and imHeight give the
	 * size in pixels of the image drawn.
	 */
	public VectorImageResultSet read( Box b, Vector layers, boolean attributs, int imWidth, int imHeight ) throws Exception;
}
