package com.meldator.gis.common.sysCoord;

import java.util.Hashtable;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * Coordinate system named by its code, such as "EPSG:27572".
 */
public class SysCoord
{
	private static final CRSFactory FACTORY = new CRSFactory();

	private static Hashtable m_instances = new Hashtable();

	private CoordinateReferenceSystem m_crs;

	private SysCoord( String code )
	{
		m_crs = FACTORY.createFromName(code);
	}

	/** One instance per code; an unknown code throws from proj4j. */
	public static synchronized SysCoord getInstance( String code )
	{
		SysCoord sc = (SysCoord) m_instances.get(code);
		if( sc == null )
		{
			sc = new SysCoord(code);
			m_instances.put(code, sc);
		}
		return sc;
	}

	CoordinateReferenceSystem getCRS()
	{
		return m_crs;
	}
}
