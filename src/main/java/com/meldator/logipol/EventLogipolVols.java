/*
 * Serves one named map layer of point symbols taken from a SQL join of position rows and log rows,
 * optionally with the fact code and entry date on each symbol. init(String, Properties) stores the
 * layer name and registers the connection settings with DatabaseWrapper under m_strDatabase.
 * read() returns a ResultSet that connects on that name and runs the query during construction.
 * more() walks the rows forward, skipping those outside the box, and next() returns the symbol
 * found. Once the rows run out, more() closes the cursor and connection.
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

public class EventLogipolVols implements Connector
{
	private String m_strLayerName = null;
	private String m_strDatabase = "link_logipol";
	private String m_strRequest  = "select x, y, codefait, DateSaisie from GEO_MAINCOURANTE, MAINCOURANTE where GEO_MAINCOURANTE.NUMERO = MAINCOURANTE.NUMERO";
	
	public void init(String p_sysCoord,Properties p_properties) throws Exception
	{
		Properties prop = new Properties(p_properties);
		m_strLayerName = p_properties.getProperty("layer");
		
		System.out.println("--- IDsig - Logipol+ --- (c) Examplesoft 2003 ---");
		System.out.println("Layer...... = " + m_strLayerName);
		
		prop.setProperty("connectString",p_properties.getProperty("connectString"));
		prop.setProperty("driver",p_properties.getProperty("driver"));
		prop.setProperty("database",m_strDatabase);
		prop.setProperty("user",p_properties.getProperty("user"));
		prop.setProperty("password",p_properties.getProperty("password"));
		
		// The constructor of ResultSet connects using this same m_strDatabase name, so init must
		// have run before read().
		DatabaseWrapper.addDatabase(prop);
	}
	
	public void init(Properties props) throws Exception {}
	public void reinit(Properties props) throws Exception {}
	public void reload() {}
	public void exit() {}
	
	public String getSyscord()
	{
		return null;
	}
	
	public List getLayersNames()
	{
		Vector v = new Vector();
		v.add(m_strLayerName);
		return v;
	}
	
	public Box getExtends()
	{
		Box ext = new Box();
		return ext;
	}
	
	/**
	 * The box is applied to each row in Java, not in the SQL; p_missing, p_width and p_height play
	 * no part.
	 */
	public VectorImageResultSet read(Box p_box, Vector p_missing, boolean p_attribut, int p_width, int p_height) throws Exception
	{
		return new ResultSet(p_box,p_attribut);
	}
	
	private class ResultSet implements VectorImageResultSet
	{
		private Box  m_box;
		
		private BasisElement m_currentElement;
		private boolean m_attribut;
		
		private Connection m_con;
		private PreparedStatement m_stmtp;
		private java.sql.ResultSet m_res;
		
		/**
		 * Set only after executeQuery succeeds and cleared by ended(), so getNext never reads a
		 * cursor that failed to open.
		 */
		private boolean m_bSqlOk;
		
		private ResultSet(Box p_box,boolean p_attribut)
		{
			m_box = p_box;
			m_attribut = p_attribut;
			m_con = null;
			m_stmtp = null;
			m_res = null;
			
			m_bSqlOk = false;
			
			try
			{
				m_con = DatabaseWrapper.getConnection(m_strDatabase);
				m_stmtp = m_con.prepareStatement(m_strRequest);
				m_res = m_stmtp.executeQuery();
				m_bSqlOk = true;
			}
			catch (SQLException r_e)
			{
				r_e.printStackTrace();
				ended();
			}
		}
		
		private void ended()
		{
			try
			{
				if (m_res!=null) m_res.close();
				if (m_stmtp!=null) m_stmtp.close();
				if (m_con!=null) m_con.close();
				
				m_bSqlOk = false;
			}
			catch (Exception r_e)
			{
				System.out.println(r_e);
			}
		}
		
		public boolean more()
		{
			// Each call consumes rows; calling next() twice without more() in between returns the
			// same element.
			getNext();
			return (m_currentElement != null);
		}
		
		public void rewind()
		{
			try
			{
				// The cursor reads forward only and ended() closes it after the last row: the
				// query runs again, from its first row.
				ended();
				m_con = DatabaseWrapper.getConnection(m_strDatabase);
				m_stmtp = m_con.prepareStatement(m_strRequest);
				m_res = m_stmtp.executeQuery();
				m_bSqlOk = true;
				// Cleared so that a next() before the first more() returns null rather than an
				// element from the previous scan.
				m_currentElement = null;
			}
			catch (SQLException r_e)
			{
				System.out.println(r_e);
				ended();
			}
		}
		
		public BasisElement next()
		{
			return m_currentElement;
		}
		
		private void getNext()
		{
			m_currentElement = null;
			if (m_bSqlOk)
			{
				try
				{
					boolean bNotInside=true;
					// Example: a box holding only (30,30) over rows (10,10) and (30,30): one
					// more() reads both rows and yields (30,30); a second reads no row and returns
					// false.
					while (bNotInside && m_res.next())
					{
						int x = m_res.getInt("x");
						int y = m_res.getInt("y");
						if (m_box.contains(x,y))
						{
							bNotInside = false;
							m_currentElement = new SymbolElement(x,y);
							if (m_attribut)
							{
								// These values are read only when the caller asked read() for
								// attributes.
								m_currentElement.setAttribute(new IntAttribute("codefait",m_res.getInt("codefait")));
								m_currentElement.setAttribute(new StringAttribute("DateSaisie",m_res.getString("DateSaisie")));
							}
						}
					}
					// The end of the rows releases the connection at once and clears m_bSqlOk, so
					// any further more() returns false without reading.
					if (m_currentElement == null) ended();
				}
				catch (SQLException r_e)
				{
					r_e.printStackTrace();
					ended();
				}
			}
		}
	}
}
