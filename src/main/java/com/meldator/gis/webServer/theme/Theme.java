package com.meldator.gis.webServer.theme;

import com.meldator.gis.common.Box;
import com.meldator.gis.webServer.Connector;
import com.meldator.gis.webServer.VectorImageResultSet;

import java.util.Properties;
import java.util.Vector;

/**
 * A theme loaded by the map server: it reads a layer's connector and draws its elements its own
 * way, with the values of the parameters it declares.
 */
public interface Theme
{
	public String getShortDescription();

	public String getDescription();

	public void init( Properties p ) throws Exception;

	public void reinit( Properties p ) throws Exception;

	public void exit();

	/** The ThemeParameter the theme reads. */
	public Vector getParameters();

	/** parameters holds a ThemeParameterValue for each value of the request. */
	public VectorImageResultSet read( Box b, Connector connector, Vector layers, Vector parameters, int imWidth, int imHeight ) throws Exception;
}
