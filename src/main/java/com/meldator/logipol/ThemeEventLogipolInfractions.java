/*
 * Draws offence records from a map layer as coloured, labelled circles, keeping only those inside
 * a date window and in the requested categories. read asks the connector for the layer's elements
 * and wraps them in the inner ResultSet. ResultSet's constructor parses the dateDeb, dateFin and
 * infid parameters once, then filters lazily as the caller iterates. Each symbol's natinf code is
 * mapped to a category id through m_tabCorrespondance. That category picks the fill colour and
 * label text that init loaded from the theme properties.
 */
package com.meldator.logipol;

import com.meldator.gis.common.BasisElement;
import com.meldator.gis.common.Box;
import com.meldator.gis.common.CircleElement;
import com.meldator.gis.common.ComplexElement;
import com.meldator.gis.common.SymbolElement;
import com.meldator.gis.common.TextElement;
import com.meldator.gis.webServer.Connector;
import com.meldator.gis.webServer.ToolWebServer;
import com.meldator.gis.webServer.VectorImageResultSet;
import com.meldator.gis.webServer.theme.Theme;
import com.meldator.gis.webServer.theme.ThemeParameter;
import com.meldator.gis.webServer.theme.ThemeParameterValue;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ThemeEventLogipolInfractions implements Theme {
	//	Couleurs associees
	private Color	m_colorInfPayantes = new Color( 192, 0, 0);
	private Color	m_colorInfBleues = new Color( 192, 192, 0);
	private Color	m_colorInfGenant = new Color( 0, 192, 0);
	private Color	m_colorInfAbusif = new Color( 192, 0, 192);
	private Color	m_colorInfDanger = new Color( 0, 0, 255);
	private Color	m_colorInfAutres = new Color( 255, 80, 0);

	/**
	 * Label text drawn over each circle of the category; null until init runs, and init sets it to
	 * null again when its property is absent.
	 */
	private String	m_strCaractInfPayantes = null;
	private String	m_strCaractInfBleues = null;
	private String	m_strCaractInfGenant = null;
	private String	m_strCaractInfAbusif = null;
	private String	m_strCaractInfDanger = null;
	private String	m_strCaractInfAutres = null;
	
	/**
	 * Category ids appear in the left column of m_tabCorrespondance, as the values expected in the
	 * infid parameter, and as the cases of the switch in getNext.
	 */
	private static final int	IdInfPayantes = 1;
	private static final int	IdInfBleues = 2;
	private static final int	IdInfGenant = 3;
	private static final int	IdInfAbusif = 4;
	private static final int	IdInfDanger = 5;
	private static final int	IdInfAutres = 6;



	/** id lien infraction,  type infraction
	  */
	private int	m_tabCorrespondance[][] =
	{ 
		{ IdInfPayantes, 7507},
		{ IdInfPayantes, 7506},
		{ IdInfPayantes, 7505},
		{ IdInfPayantes, 7508},
		{ IdInfGenant, 7586 },
		{ IdInfGenant, 22812 },
		{ IdInfGenant, 7587 },
		{ IdInfGenant, 21290 },
		{ IdInfGenant, 21203 },
		{ IdInfGenant, 21205 },
		{ IdInfGenant, 7583 },
		{ IdInfGenant, 21206 },
		{ IdInfGenant, 21204 },
		{ IdInfGenant, 21202 },
		{ IdInfGenant, 20586 },
		{ IdInfGenant, 7581 },
		{ IdInfGenant, 7582 },
		{ IdInfGenant, 6215 },
		{ IdInfGenant, 22813 },
		{ IdInfGenant, 7578 },
		{ IdInfGenant, 22802 },
		{ IdInfGenant, 7588 },
		{ IdInfGenant, 22811 },
		{ IdInfGenant, 21201 },
		{ IdInfGenant, 21199 },
		{ IdInfGenant, 21200 },
		{ IdInfDanger, 201 },
		{ IdInfBleues, 7599 },
		{ IdInfBleues, 7600 },
		{ IdInfBleues, 7576 },
		{ IdInfBleues, 7504 },
		{ IdInfAbusif, 7560 },
		{ IdInfAbusif, 7575 },
		{ IdInfAutres, 7572 },
		{ IdInfAutres, 2268 },
		{ IdInfAutres, 22919 },
		{ IdInfAutres, 11053 },
		{ IdInfAutres, 22797 },
		{ IdInfAutres, 7573 },
		{ IdInfAutres, 7592 },
		{ IdInfAutres, 22798 },
		{ IdInfAutres, 7594 },
		{ IdInfAutres, 7595 },
		{ IdInfAutres, 7597 },
		{ IdInfAutres, 7596 },
		{ IdInfAutres, 21939 },
	};

	public String	getShortDescription ()
	{
		return "Gestion des infractions";
	}
	
	public String	getDescription ()
	{
		return "Gestion des infractions";
	}

	/**
	 * Reads six colour properties and six label properties.
	 */
	public void	init (Properties p) throws Exception
	{
		System.out.println ("Theme : properties : " + p);
		Color color = null;
		// A colour property is applied only when ToolWebServer.getColor returns non-null, so a
		// missing one keeps the current colour.
		color = ToolWebServer.getColor( p.getProperty("ColorInfPayantes"));
		if (color != null)		m_colorInfPayantes = color;
		color = ToolWebServer.getColor( p.getProperty("ColorInfBleues"));
		if (color != null)		m_colorInfBleues = color;
		color = ToolWebServer.getColor( p.getProperty("ColorInfGenant"));
		if (color != null)		m_colorInfGenant = color;
		color = ToolWebServer.getColor( p.getProperty("ColorInfAbusif"));
		if (color != null)		m_colorInfAbusif = color;
		color = ToolWebServer.getColor( p.getProperty("ColorInfDanger"));
		if (color != null)		m_colorInfDanger = color;
		color = ToolWebServer.getColor( p.getProperty("ColorInfAutres"));
		if (color != null)		m_colorInfAutres = color;

		// Labels are assigned without a null check, so a missing property leaves that category's
		// label null.
		m_strCaractInfPayantes	= p.getProperty("CaractInfPayantes");
		m_strCaractInfBleues	= p.getProperty("CaractInfBleues");
		m_strCaractInfGenant	= p.getProperty("CaractInfGenant");
		m_strCaractInfAbusif	= p.getProperty("CaractInfAbusif");
		m_strCaractInfDanger	= p.getProperty("CaractInfDanger");
		m_strCaractInfAutres	= p.getProperty("CaractInfAutres");
	}



	/**
	 * Delegates to init, so a colour absent from the new properties keeps its value from the
	 * previous call rather than returning to the default.
	 */
	public void	reinit (Properties p) throws Exception
	{
		init( p);
	}



	public void	exit ()
	{
	}


	
	/** Parametres du theme
	  */
	public Vector	getParameters()
	{
		// The ResultSet constructor reads these names: dateDeb and dateFin as ddmmyyyy strings,
		// infid as a comma-separated list of category ids.
		Vector v = new Vector();
		v.addElement (new ThemeParameter("dateDeb", 2));
		v.addElement (new ThemeParameter("dateFin", 2));
		v.addElement (new ThemeParameter("infid", 2));
		return v;
	}
	
	
	
	/**
	  * lecture
	  */
	public VectorImageResultSet	read(	Box			b,
										Connector	connector,
										Vector		layers,
										Vector		parameters,
										int			imWidth,
										int			imHeight
										) throws Exception
	{
		// The connector's elements are wrapped, not filtered up front; ResultSet.getNext applies
		// the date and category filter one element at a time.
		return new ThemeEventLogipolInfractions.ResultSet(	connector.read(	b,
																			layers,
																			true,
																			imWidth,
																			imHeight),
															parameters, 10);
	}



	/** Internal resultset
	  */
	private	class	ResultSet implements VectorImageResultSet
	{
		private VectorImageResultSet	m_resultset;
		private int						m_type = 0;
		private int						iCount = 0;
		/**
		 * Holds the element produced by the last more() call; next() only returns it.
		 */
		private BasisElement m_currentElement;
      private Date m_dateDeb = null;
      private Date m_dateFin = null;
      private int[] m_infids = null;



		/**
		  * constructor
		  */
		private	ResultSet(	VectorImageResultSet	resultset,
									Vector parameters,
									int						type)
		{
			// Parameters are matched by name in any order, and a later parameter with the same
			// name overwrites an earlier one.
			m_type = type;
			iCount = 0;
			m_resultset = resultset;
			for( int i  = 0; i < parameters.size(); i++)
			{
				ThemeParameterValue tpv = (ThemeParameterValue) parameters.elementAt(i);
				// dates au format jjmmaaaa
				if( tpv.getName().equals( "dateDeb"))
				{
					String strDate = tpv.stringValue();
					// Characters 0-1 are the day, 2-3 the month and 4-7 the year; Calendar months
					// are zero-based, hence iMonth - 1.
					int iDay = Integer.parseInt( strDate.substring( 0, 2));
					int iMonth = Integer.parseInt( strDate.substring( 2, 4));
					int iYear = Integer.parseInt( strDate.substring( 4, 8));
					Calendar calendarDeb = Calendar.getInstance();
					// The window starts at 00:00 on the start day.
					calendarDeb.set( iYear, iMonth - 1, iDay, 0, 0);
					m_dateDeb = calendarDeb.getTime();
				}
				else if( tpv.getName().equals( "dateFin"))
				{
					String strDate = tpv.stringValue();
					int iDay = Integer.parseInt( strDate.substring( 0, 2));
					int iMonth = Integer.parseInt( strDate.substring( 2, 4));
					int iYear = Integer.parseInt( strDate.substring( 4, 8));
					Calendar calendarFin = Calendar.getInstance();
					// The window ends at 23:59 on the end day, so records of that whole day fall
					// inside.
					calendarFin.set( iYear, iMonth - 1, iDay, 23, 59);
					m_dateFin = calendarFin.getTime();
				}
				else if( tpv.getName().equals( "infid"))
				{
					// tableau des id
					String strValueInfId = tpv.stringValue();
					// Consecutive commas count as one delimiter. For example, "3,5" gives m_infids
					// {3, 5}, the ids of IdInfGenant and IdInfDanger, and "3,,5" gives the same
					// two entries.
					StringTokenizer strInfId = new StringTokenizer( strValueInfId, ",");
					m_infids = new int[ strInfId.countTokens()];
					int iCompteur = 0;
					while( strInfId.hasMoreTokens())
					{
						// ajout de l'id
						m_infids[ iCompteur] = Integer.parseInt( strInfId.nextToken());
						iCompteur++;
					}
				}
			}
		}



		public boolean		more()
		{
			// more() computes and caches the next matching element, and next() returns that same
			// element until more() is called again, so callers must call more() before each
			// next().
			m_currentElement = getNext();
			return m_currentElement != null;
		}



		public void		rewind()
		{
			// Rewinding the wrapped set makes the following more() start again from its first
			// element.
			iCount = 0;
			m_resultset.rewind();
		}



		public BasisElement	next()
		{
			return m_currentElement;
		}



		private BasisElement	getNext()
		{
			ComplexElement			ce = null;
			Color color = null;
			Color colorBorder = null;
			String strCaract = null;

			// Skips elements until one passes the filters or the wrapped set is exhausted, in
			// which case ce stays null and more() reports the end.
			while ((ce == null)
			&& (m_resultset.more()))
			{
				BasisElement	elem = m_resultset.next();

				// elements symboles
				if (elem.getType() == SymbolElement.TYPE)
				{
					SymbolElement	se = (SymbolElement)elem;
					// 	on regarde la date d'enregistrement
					StringTokenizer strDateToken = new StringTokenizer( se.getAttribute( "DateEnregistrement").stringValue(), "/");
					int iDay = Integer.parseInt( strDateToken.nextToken());
					int iMonth = Integer.parseInt( strDateToken.nextToken());
					int iYear = Integer.parseInt( strDateToken.nextToken());
					Calendar calendarEnregistrement = Calendar.getInstance();
					// The record is set to noon, between the 00:00 start and 23:59 end, so records
					// on either boundary day pass.
					calendarEnregistrement.set( iYear, iMonth - 1, iDay, 12, 0);
					Date dateEnregistrement = calendarEnregistrement.getTime();

					int iNatinf = se.getAttribute( "natinf").intValue();
					// For example, natinf 7586 maps to category 3 in the table, so its record is
					// kept when m_infids contains 3 and its date is within the window.
					if( elementIn( iNatinf)
					&&( dateEnregistrement.compareTo( m_dateDeb) >= 0)
					&&( dateEnregistrement.compareTo( m_dateFin) <= 0))
					{
						ce = new ComplexElement();
						// The category selects the fill colour, the same colour for the border,
						// and the label text.
						switch( idForInf( iNatinf))
						{
						case IdInfPayantes:
							color = m_colorInfPayantes;
							colorBorder = color;
							strCaract = m_strCaractInfPayantes;
							break;

						case IdInfBleues:
							color = m_colorInfBleues;
							colorBorder = color;
							strCaract = m_strCaractInfBleues;
							break;

						case IdInfGenant:
							color = m_colorInfGenant;
							colorBorder = color;
							strCaract = m_strCaractInfGenant;
							break;

						case IdInfAbusif:
							color = m_colorInfAbusif;
							colorBorder = color;
							strCaract = m_strCaractInfAbusif;
							break;

						case IdInfDanger:
							color = m_colorInfDanger;
							colorBorder = color;
							strCaract = m_strCaractInfDanger;
							break;

						case IdInfAutres:
							color = m_colorInfAutres;
							colorBorder = color;
							strCaract = m_strCaractInfAutres;
							break;
						}
						// ajout du cercle remplit
						CircleElement ci = new CircleElement( color, colorBorder);
						Point2D.Float pt = se.getNode();
						ci.setCenter( pt);
						ci.setRadius( 12.0);
						ce.addElement( ci);
						// ajout de la lettre au dessus
						TextElement te = new TextElement( strCaract,
														  Color.black, 
														  pt.x, 
														  pt.y, 
														  0.0,
														  1.0 );
						te.setFont( "Arial");
						ce.addElement( te);
					}
				}
			}
			return ce;
		}

		/**
		 * Compares the category id, not the raw code, with the requested ids; a code missing from
		 * the table maps to 0 and so matches only if 0 was requested.
		 */
		boolean elementIn( int iNatinf)
		{
			for( int j = 0; j < m_infids.length; j++)
			{
				if( idForInf( iNatinf) == m_infids[ j])
					return true;
			}
			return false;
		}

		/**
		 * Scans the table linearly and returns the category in the left column of the first row
		 * whose right column equals the code, or 0 when no row matches.
		 */
		int idForInf( int iNatinf)
		{
			for( int i = 0; i < m_tabCorrespondance.length; i++)
			{
				if( m_tabCorrespondance[ i][ 1] == iNatinf)
					return m_tabCorrespondance[ i][ 0];
			}
			return 0;
		}

	}
}
