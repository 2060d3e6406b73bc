package com.meldator.logipol;

import com.meldator.database.DatabaseWrapper;
import com.meldator.gis.common.BasisElement;
import com.meldator.gis.common.Box;
import com.meldator.gis.common.CircleElement;
import com.meldator.gis.common.ComplexElement;
import com.meldator.gis.webServer.Connector;
import com.meldator.gis.webServer.VectorImageResultSet;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * couche des evenements
 */

public class EventLogipol implements Connector
{
	/* Le nom de la couche */
	private String m_strLayerName = null;
	private Properties m_prop;
	public static final Color OBJECT_COLOR_A = Color.orange;

	/** initialisation de la couche */

	public void init(String finalSysCoord, Properties p)
		throws Exception
	{
		m_strLayerName = p.getProperty("layer");
		
		System.out.println("--- IDsig - Logipol+ --- (c) Exemplar 2003 ---");
		System.out.println("Layer...... = " + m_strLayerName);
		
		m_prop = p;
		DatabaseWrapper.addDatabase(p);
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
		return new ResultSet( b, m_prop);
	}

	/**
	 * classe parcourant le resultset.
	 */
	private class ResultSet implements VectorImageResultSet
	{
		private Box m_box;
		private BasisElement m_currentElement;
		private Connection m_con;
		private PreparedStatement m_stmtp;
		/**
		 * Fully qualified because this inner class's own name shadows java.sql.ResultSet.
		 */
		private java.sql.ResultSet m_res;
		private boolean m_bSqlOk;

		private ResultSet(Box b, Properties prop)
		{
			m_box = b;

			m_con = null;
			m_stmtp = null;
			m_res = null;
			m_bSqlOk = false;
			try
			{
				// Reads the "database" and "request" keys given to init; on SQLException m_bSqlOk
				// stays false and the layer yields no elements.
				m_con = DatabaseWrapper.getConnection( prop.getProperty("database") );
				m_stmtp = m_con.prepareStatement( prop.getProperty("request") );
				m_res = m_stmtp.executeQuery();
				m_bSqlOk = true;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				ended();
			}
		}

		private void ended()
		{
			try
			{
				if( m_res != null ) m_res.close();
				if( m_stmtp != null ) m_stmtp.close();
				if( m_con != null ) m_con.close();
				m_bSqlOk = false;
			}
			catch (Exception e) {}
		}

		/** indique si d'autres elements sont disponibles */
		public boolean more()
		{
			// more() advances the cursor and next() only returns what it loaded, so call more()
			// once before each next().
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
				m_con = DatabaseWrapper.getConnection( m_prop.getProperty("database") );
				m_stmtp = m_con.prepareStatement( m_prop.getProperty("request") );
				m_res = m_stmtp.executeQuery();
				m_bSqlOk = true;
				m_currentElement = null;
			}
			catch (SQLException e)
			{
				System.out.println( e );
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
					// Rows outside the box are skipped; a NULL x or y reads as 0.
					while( bNotInside && m_res.next() )
					{
						int x = m_res.getInt("x");
						int y = m_res.getInt("y");
						if( m_box.contains( x,y))
						{
							bNotInside = false;

							//trace un rond
							m_currentElement = new ComplexElement();
							StringTokenizer strColor = new StringTokenizer( m_prop.getProperty("color", ""), "," );
							StringTokenizer strColorBorder = new StringTokenizer( m_prop.getProperty("color", ""), "," );
							// "color" must hold at least three comma-separated integers from 0 to
							// 255, e.g. "255,128,0" for orange; a missing one ends the layer below,
							// and out of that range Color throws IllegalArgumentException, which is
							// not caught here.
							CircleElement ce = new CircleElement( new Color(Integer.parseInt(strColor.nextToken()), Integer.parseInt(strColor.nextToken()), Integer.parseInt(strColor.nextToken())), new Color(Integer.parseInt(strColorBorder.nextToken()), Integer.parseInt(strColorBorder.nextToken()), Integer.parseInt(strColorBorder.nextToken())));
							ce.setCenter( x, y );
							ce.setRadius( 12 );
							((ComplexElement)m_currentElement).addElement( ce );
						}
					}
					// No row is left inside the box: close everything and clear m_bSqlOk so later
					// calls return false.
					if( m_currentElement == null ) ended();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					ended();
				} catch (NoSuchElementException e_erreur_couleur) {
					e_erreur_couleur.printStackTrace();
					System.out.println("Erreur de couleur");
					// no element without its colour: the layer ends here
					m_currentElement = null;
					ended();
				}
				catch (NumberFormatException e_erreur_number) {
					e_erreur_number.printStackTrace();
					System.out.println("Erreur de couleur");
					// no element without its colour: the layer ends here
					m_currentElement = null;
					ended();
				}
			}
		}
	}
}
