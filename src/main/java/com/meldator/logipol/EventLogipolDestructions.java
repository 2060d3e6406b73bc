/*
 * Serves one map layer of point symbols from MAINCOURANTE rows joined with GEO_MAINCOURANTE on
 * NUMERO, keeping only rows whose x,y lie inside the requested box. init registers the
 * link_logipol database from the caller's connection settings, and each read builds a cursor
 * object that opens its own connection and query. more() loads the next in-box row as a symbol,
 * with codefait and DateSaisie attached when attributes are asked for, and next() hands that
 * symbol back.
 */
package com.meldator.logipol;

import com.meldator.database.DatabaseWrapper;
import com.meldator.gis.common.BasisElement;
import com.meldator.gis.common.Box;
import com.meldator.gis.common.IntAttribute;
import com.meldator.gis.common.StringAttribute;
import com.meldator.gis.common.SymbolElement;
import com.meldator.gis.webServer.Connector;
import com.meldator.gis.webServer.VectorImageResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * couche des evenements
 */

public class EventLogipolDestructions implements Connector
{
	/* Le nom de la couche */
	private String m_strLayerName = null;
	/* nom de la database */
	private String m_strDatabase = "link_logipol";

	/* requetes */
	private String m_strRequest = "select x, y, codefait, DateSaisie from GEO_MAINCOURANTE, MAINCOURANTE where GEO_MAINCOURANTE.NUMERO = MAINCOURANTE.NUMERO";

	/** initialisation de la couche */
	public void init(String finalSysCoord, Properties p) throws Exception
	{
		// Keys not set below are looked up in p as defaults; those set here take precedence, with
		// database fixed to link_logipol.
		Properties prop = new Properties( p );

		m_strLayerName = p.getProperty("layer");

		System.out.println("--- IDsig - Logipol+ --- (c) Exemplar 2003 ---");
		System.out.println("Layer...... = " + m_strLayerName);

		// These four keys must exist in p, since setProperty throws NullPointerException on a null
		// value and addDatabase is then never reached.
		prop.setProperty("connectString", p.getProperty("connectString"));
		prop.setProperty("driver", p.getProperty("driver"));
		prop.setProperty("database", m_strDatabase);
		prop.setProperty("user", p.getProperty("user"));
		prop.setProperty("password", p.getProperty("password"));

		DatabaseWrapper.addDatabase( prop );
	}

	/** initialisation de la couche */
	public void init(Properties p) throws Exception
	{
	}

	public void reinit(Properties p) throws Exception
	{
	}

	public void reload()
	{
	}

	public void exit()
	{
	}

	/** retourne le code du système de coordonnees */
	public String getSyscord()
	{
		return null;
	}

	/** retourne les noms de layers collaboratifs */
	public List getLayersNames()
	{
		Vector v = new Vector();
		v.add(m_strLayerName);
		return v;
	}

	/** retourne l'emprise du layer */
	public Box getExtends()
	{
		Box ext = new Box();
		return ext;
	}

	/** lecture du layer */
	public VectorImageResultSet read( Box b, Vector layers, boolean attributs, int imWidth, int imHeight ) throws Exception
	{
		// The query runs here, as the cursor is built, not on the first more().
		return new ResultSet( b, attributs);
	}

	/**
	 * classe parcourant le resultset.
	 */
	private class ResultSet implements VectorImageResultSet
		{
			private Box m_box;
			private BasisElement m_currentElement;
			private boolean m_attribut;

			private Connection m_con;
			private PreparedStatement m_stmtp;
			private java.sql.ResultSet m_res;
			private boolean m_bSqlOk;

			private ResultSet(Box b, boolean attribut)
			{
				m_box = b;
				m_attribut = attribut;

				m_con = null;
				m_stmtp = null;
				m_res = null;
				m_bSqlOk = false;
				// A failed connection, prepare or query leaves m_bSqlOk false after ended() closes
				// what was opened, so more() returns false from the start.
				try
				{
					m_con = DatabaseWrapper.getConnection( m_strDatabase );
					m_stmtp = m_con.prepareStatement( m_strRequest );
					m_res = m_stmtp.executeQuery();
					m_bSqlOk = true;
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					ended();
				}
			}

			/**
			 * Order matters: the result set and statement close before the connection that owns
			 * them.
			 */
			private void ended()
			{
				try
				{
					if( m_res != null ) m_res.close();
					if( m_stmtp != null ) m_stmtp.close();
					if( m_con != null ) m_con.close();
					m_bSqlOk = false;
				}
				catch (Exception e)
				{
					System.out.println(e);
				}
			}

			/** indique si d'autres elements sont disponibles */
			public boolean more()
			{
				// Advances and tests in one step, so more() once per next(); a second more()
				// without next() skips an element.
				getNext();
				return m_currentElement != null;
			}

			/** redéclenche la lecture des éléments */
			public void rewind()
			{
				try
				{
					// The cursor reads forward only and ended() closes it after the last row: the
					// query runs again, from its first row.
					ended();
					m_con = DatabaseWrapper.getConnection( m_strDatabase );
					m_stmtp = m_con.prepareStatement( m_strRequest );
					m_res = m_stmtp.executeQuery();
					m_bSqlOk = true;
					// next() returns null until more() loads the first row again.
					m_currentElement = null;
				}
				catch (SQLException e)
				{
					System.out.println(e);
					ended();
				}
			}

			/** retourne l'element suivant de la sequence */
			public BasisElement next()
			{
				return m_currentElement;
			}

			/** charge l'element suivant de la requete */
			private void getNext()
			{
				m_currentElement = null;
				if( m_bSqlOk )
				{
					try
					{
						boolean bNotInside = true;
						// Reads on until a row falls in the box or rows run out; for rows (150,20)
						// and (40,60) with only the second inside, one call returns the symbol at
						// (40,60).
						while( bNotInside && m_res.next() )
						{
							int x = m_res.getInt("x");
							int y = m_res.getInt("y");
							if( m_box.contains( x,y))
							{
								bNotInside = false;

								m_currentElement = new SymbolElement(x,y);
								if( m_attribut )
								{
									m_currentElement.setAttribute( new IntAttribute("codefait", m_res.getInt("codefait")) );
									m_currentElement.setAttribute( new StringAttribute("DateSaisie", m_res.getString("DateSaisie")) );
								}
							}
						}

						// Rows are exhausted: the connection closes here and m_bSqlOk turns false
						// for all later calls.
						if( m_currentElement == null ) ended();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
						ended();
					}
				}
			}
		}
}
