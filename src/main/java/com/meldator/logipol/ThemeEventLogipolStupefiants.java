/*
 * Draws records from a map layer as coloured, labelled circles, keeping only those inside a date
 * window and in the requested categories. read wraps the connector's elements in the inner
 * ResultSet, which parses the dateDeb, dateFin and stupid parameters in its constructor and
 * filters as the caller iterates. Each symbol's codefait attribute is mapped to one of two
 * category ids through m_tabCorrespondance. That category picks the colour and label loaded by
 * init.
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

public class ThemeEventLogipolStupefiants implements Theme {
	//	Couleurs associees
	private Color	m_colorStupRevente = new Color( 192, 0, 0);
	private Color	m_colorStupUsage = new Color( 0, 192, 0);

	/**
	 * Label text per category; init overwrites it, leaving null when the property is absent.
	 */
	private String	m_strCaractStupRevente = null;
	private String	m_strCaractStupUsage = null;
	
	/**
	 * Category ids, used in the table, in the stupid parameter and in the switch of getNext.
	 */
	private static final int	IdStupRevente = 1;
	private static final int	IdStupUsage = 2;



	/** id lien stupefiant,  type stupefiant
	  */
	private int	m_tabCorrespondance[][] =
	{ 
		{ IdStupRevente, 56},
		{ IdStupUsage, 57},
	};

	public String	getShortDescription ()
	{
		return "Gestion des stupefiants";
	}
	
	public String	getDescription ()
	{
		return "Gestion des stupefiants";
	}

	public void	init (Properties p) throws Exception
	{
		System.out.println ("Theme : properties : " + p);
		Color color = null;
		color = ToolWebServer.getColor( p.getProperty("ColorStupRevente"));
		if (color != null)		m_colorStupRevente = color;
		color = ToolWebServer.getColor( p.getProperty("ColorStupUsage"));
		if (color != null)		m_colorStupUsage = color;

		m_strCaractStupRevente	= p.getProperty("CaractStupRevente");
		m_strCaractStupUsage		= p.getProperty("CaractStupUsage");
	}



	public void	reinit (Properties p) throws Exception
	{
		// Because init skips null colours, a colour missing from the new properties keeps its
		// previous value.
		init( p);
	}



	public void	exit ()
	{
	}


	
	/** Parametres du theme
	  */
	public Vector	getParameters()
	{
		Vector v = new Vector();
		v.addElement (new ThemeParameter("dateDeb", 2));
		v.addElement (new ThemeParameter("dateFin", 2));
		// The stupid parameter is a comma-separated list of category ids, e.g. "1,2" keeps both
		// categories.
		v.addElement (new ThemeParameter("stupid", 2));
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
		// Filtering is done lazily in ResultSet.getNext, not here.
		return new ThemeEventLogipolStupefiants.ResultSet(	connector.read(	b,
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
		private BasisElement m_currentElement;
      private Date m_dateDeb = null;
      private Date m_dateFin = null;
      private int[] m_stupids = null;



		/**
		  * constructor
		  */
		private	ResultSet(	VectorImageResultSet	resultset,
									Vector parameters,
									int						type)
		{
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
					int iDay = Integer.parseInt( strDate.substring( 0, 2));
					int iMonth = Integer.parseInt( strDate.substring( 2, 4));
					int iYear = Integer.parseInt( strDate.substring( 4, 8));
					Calendar calendarDeb = Calendar.getInstance();
					// The window runs from 00:00 on the start day; the date string is ddmmyyyy,
					// with the month made zero-based for Calendar.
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
					// The window ends at 23:59 so the whole end day is included.
					calendarFin.set( iYear, iMonth - 1, iDay, 23, 59);
					m_dateFin = calendarFin.getTime();
				}
				else if( tpv.getName().equals( "stupid"))
				{
					// tableau des id
					String strValueStupId = tpv.stringValue();
					// Consecutive commas count as one delimiter, so the array holds only non-empty
					// tokens.
					StringTokenizer strStupId = new StringTokenizer( strValueStupId, ",");
					m_stupids = new int[ strStupId.countTokens()];
					int iCompteur = 0;
					while( strStupId.hasMoreTokens())
					{
						// ajout de l'id
						m_stupids[ iCompteur] = Integer.parseInt( strStupId.nextToken());
						iCompteur++;
					}
				}
			}
		}



		public boolean		more()
		{
			// Caches the next matching element for next(); more() must be called before each
			// next().
			m_currentElement = getNext();
			return m_currentElement != null;
		}



		public void		rewind()
		{
			// The following more() restarts from the first element of the wrapped set.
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

			// Loops until one element passes or the wrapped set is exhausted, returning null at
			// the end.
			while ((ce == null)
			&& (m_resultset.more()))
			{
				BasisElement	elem = m_resultset.next();

				// elements symboles
				if (elem.getType() == SymbolElement.TYPE)
				{
					SymbolElement	se = (SymbolElement)elem;
					// 	on regarde la date de saisie
					StringTokenizer strDateToken = new StringTokenizer( se.getAttribute( "DateSaisie").stringValue(), "/");
					int iDay = Integer.parseInt( strDateToken.nextToken());
					int iMonth = Integer.parseInt( strDateToken.nextToken());
					int iYear = Integer.parseInt( strDateToken.nextToken());
					Calendar calendarEnregistrement = Calendar.getInstance();
					calendarEnregistrement.set( iYear, iMonth - 1, iDay, 12, 0);
					Date dateEnregistrement = calendarEnregistrement.getTime();

					int iCodeFait = se.getAttribute( "codefait").intValue();
					// For example, codefait 57 maps to IdStupUsage (2), so its record is kept when
					// m_stupids contains 2 and the date lies within the window.
					if( elementIn( iCodeFait)
					&&( dateEnregistrement.compareTo( m_dateDeb) >= 0)
					&&( dateEnregistrement.compareTo( m_dateFin) <= 0))
					{
						ce = new ComplexElement();
						switch( idForInf( iCodeFait))
						{
						case IdStupRevente:
							color = m_colorStupRevente;
							colorBorder = color;
							strCaract = m_strCaractStupRevente;
							break;

						case IdStupUsage:
							color = m_colorStupUsage;
							colorBorder = color;
							strCaract = m_strCaractStupUsage;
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
		 * Compares the mapped category, not the raw code, with the requested ids; an unmapped code
		 * becomes 0.
		 */
		boolean elementIn( int iCodeFait)
		{
			for( int j = 0; j < m_stupids.length; j++)
			{
				if( idForInf( iCodeFait) == m_stupids[ j])
					return true;
			}
			return false;
		}

		/**
		 * Returns the left column of the first row whose right column equals the code, or 0 if
		 * none matches.
		 */
		int idForInf( int iCodeFait)
		{
			for( int i = 0; i < m_tabCorrespondance.length; i++)
			{
				if( m_tabCorrespondance[ i][ 1] == iCodeFait)
					return m_tabCorrespondance[ i][ 0];
			}
			return 0;
		}

	}
}
