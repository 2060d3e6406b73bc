/*
 * Serves one map layer of point symbols, read from two event tables that are each joined with
 * their geo table on numero. Only rows whose x,y fall inside the requested box are kept. init
 * registers a database under the fixed name link_logipol, built from the caller's connection
 * settings, and each read opens a fresh pair of cursors on it. The inner ResultSet gives all
 * in-box rows of the first query, then those of the second, marked categorie 1 or 2 when
 * attributes are asked for. Callers loop on more() and take each element with next().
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

public class EventLogipolAnimaux implements Connector
{
	/* Le nom de la couche */
	private String m_strLayerName = null;
	/* nom de la database */
	private String m_strDatabase = "link_logipol";
	
	/* requetes */
	private String m_strRequest1 = "SELECT x, y,  Datesaisie FROM geo_Table_declaration1, Table_declaration1 WHERE Table_declaration1.numero = geo_Table_declaration1.numero";
	private String m_strRequest2 = "SELECT x, y,  Datesaisie FROM geo_Table_declaration2, Table_declaration2 WHERE Table_declaration2.numero = geo_Table_declaration2.numero";

	/** initialisation de la couche */
	public void init(String finalSysCoord, Properties p) throws Exception
	{		
		m_strLayerName = p.getProperty("layer");
		
		System.out.println("--- IDsig - Logipol+ --- (c) Exemplar 2003 ---");
		System.out.println("Layer...... = " + m_strLayerName);

		// p becomes the defaults of prop, so keys not set below still resolve through p; the keys
		// set here hold their own values, and database always names link_logipol whatever p holds.
		Properties prop = new Properties( p );

		// Each of these keys must be present in p: a null value makes setProperty throw
		// NullPointerException, and the layer is never registered.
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
		// Each call opens its own connection and runs both queries at once, before any element is
		// asked for.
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
		private PreparedStatement m_stmtp1;
		private PreparedStatement m_stmtp2;
		private java.sql.ResultSet m_res1;
		private java.sql.ResultSet m_res2;
		private boolean m_bSqlOk;

		private ResultSet(Box b, boolean attribut)
		{
			m_box = b;
			m_attribut = attribut;
			
			m_con = null;
			m_stmtp1 = null;
			m_stmtp2 = null;
			m_res1 = null;
			m_res2 = null;
			m_bSqlOk = false;
			// If any step throws SQLException, ended() closes whatever was opened and m_bSqlOk
			// stays false, so the first more() returns false without touching the database.
			try
			{
				m_con = DatabaseWrapper.getConnection( m_strDatabase );
				m_stmtp1 = m_con.prepareStatement( m_strRequest1 );
				m_stmtp2 = m_con.prepareStatement( m_strRequest2 );
				m_res1 = m_stmtp1.executeQuery();
				m_res2 = m_stmtp2.executeQuery();
				m_bSqlOk = true;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				ended();
			}
		}

		/**
		 * Closes the result sets, then the statements, then the connection, skipping any still
		 * null, and clears m_bSqlOk so getNext does nothing afterwards.
		 */
		private void ended()
		{
			try
			{
				if( m_res1 != null ) m_res1.close();
				if( m_res2 != null ) m_res2.close();
				if( m_stmtp1 != null ) m_stmtp1.close();
				if( m_stmtp2 != null ) m_stmtp2.close();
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
			// more() both advances and tests: each call uses up one element, so callers call it
			// once before each next(), and next() alone never moves forward.
			getNext();
			return m_currentElement != null;
		}

		/** redéclenche la lecture des éléments */
		public void rewind()
		{
			try
			{
				// The cursors read forward only and ended() closes them after the last row: the
				// queries run again, from their first rows.
				ended();
				m_con = DatabaseWrapper.getConnection( m_strDatabase );
				m_stmtp1 = m_con.prepareStatement( m_strRequest1 );
				m_stmtp2 = m_con.prepareStatement( m_strRequest2 );
				m_res1 = m_stmtp1.executeQuery();
				m_res2 = m_stmtp2.executeQuery();
				m_bSqlOk = true;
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
					// Rows outside the box are read and skipped: if the box holds (40,60) but not
					// (150,20), rows (150,20) then (40,60) give one symbol at (40,60), and the
					// cursor stays just after it for the next call.
					while( bNotInside && m_res1.next() )
					{
						int x = m_res1.getInt("x");
						int y = m_res1.getInt("y");
						if( m_box.contains( x,y))
						{
							bNotInside = false;

							m_currentElement = new SymbolElement(x,y);
							if( m_attribut ) 
							{
								// categorie 1 marks rows of the first query; Datesaisie comes from
								// the same row, read before the cursor moves on.
								m_currentElement.setAttribute( new IntAttribute("categorie",1) );
								m_currentElement.setAttribute( new StringAttribute("Datesaisie", m_res1.getString("Datesaisie")) );
							}
						}
					}
					// The second query is read only once the first yields no further in-box row,
					// so its elements always come after all of the first's.
					if( m_currentElement == null )
					{
						bNotInside = true;
						while( bNotInside && m_res2.next() )
						{
							int x = m_res2.getInt("x");
							int y = m_res2.getInt("y");
							if( m_box.contains( x,y))
							{
								bNotInside = false;

								m_currentElement = new SymbolElement(x,y);
								if( m_attribut ) 
								{
									m_currentElement.setAttribute( new IntAttribute("categorie",2) );
									m_currentElement.setAttribute( new StringAttribute("Datesaisie", m_res2.getString("Datesaisie")) );
								}
							}
						}
					}
					// Neither cursor has an in-box row left: resources close here and every later
					// more() returns false.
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
