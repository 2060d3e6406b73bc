/*
 * Draws a map theme of destruction and fire events: symbols from the connector are kept only when
 * their date falls in a window and their category was requested, and each kept symbol becomes a
 * coloured circle with a label. init and reinit load per-category colours and labels from
 * properties. read wraps the connector's result in the inner ResultSet, which parses the dateDeb,
 * dateFin and desid parameters once. Each more() call then pulls wrapped elements until one passes
 * both filters. The category comes from a table mapping the codefait attribute to one of six ids.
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

public class ThemeEventLogipolDestructions implements Theme {
	/**
	 * Default colours; init replaces each one only when its property yields a colour, so an absent
	 * property keeps the colour already held.
	 */
	private Color m_colorDesPrive = new Color(192,0,0);
	private Color m_colorIncPrive = new Color(192,192,0);
	private Color m_colorDesPublic = new Color(0,192,0);
	private Color m_colorIncPublic = new Color(192,0,192);
	private Color m_colorDesAutres = new Color(0,0,255);
	private Color m_colorIncVehicule = new Color(255,80,0);
	/**
	 * Label text per category, set by init to the property value, or to null when the property is
	 * missing.
	 */
	private String m_strCaractDesPrive = null;
	private String m_strCaractIncPrive = null;
	private String m_strCaractDesPublic = null;
	private String m_strCaractIncPublic = null;
	private String m_strCaractDesAutres = null;
	private String m_strCaractIncVehicule = null;

	private static final int IdDesPrive=1;
	private static final int IdIncPrive=2;
	private static final int IdDesPublic=3;
	private static final int IdIncPublic=4;
	private static final int IdDesAutres=5;
	private static final int IdIncVehicule=6;
	
	/**
	 * Each row pairs a category id with the codefait that selects it; for example, codefait 110
	 * gives IdDesPublic (3).
	 */
	private int m_tabCorrespondance[][] = {
		//codefait
		{IdDesPrive,109},
		{IdDesPublic,110},
		{IdDesAutres,68},
		{IdIncPrive,63},
		{IdIncPublic,62},
		{IdIncVehicule,111},
	};
	
	//---------- MEMBRES ----------
	public String getShortDescription(){ return("Gestion des destructions et incendies");	}
	public String getDescription(){	return("Gestion des destructions et incendies");}

	public void init(Properties p) throws Exception {
		System.out.println("Theme : properties : " + p);
		
		Color color = null;
		
		color = ToolWebServer.getColor(p.getProperty("ColorDesPrive"));
		if (color!=null) m_colorDesPrive = color;
		color = ToolWebServer.getColor(p.getProperty("ColorIncPrive"));
		if (color!=null) m_colorIncPrive = color;
		color = ToolWebServer.getColor(p.getProperty("ColorDesPublic"));
		if (color!=null) m_colorDesPublic = color;
		color = ToolWebServer.getColor(p.getProperty("ColorIncPublic"));
		if (color!=null) m_colorIncPublic = color;
		color = ToolWebServer.getColor(p.getProperty("ColorDesAutres"));
		if (color!=null) m_colorDesAutres = color;
		color = ToolWebServer.getColor(p.getProperty("ColorIncVehicule"));
		if (color!=null) m_colorIncVehicule = color;
		
		m_strCaractDesPrive = p.getProperty("CaractDesPrive");
		m_strCaractIncPrive = p.getProperty("CaractIncPrive");
		m_strCaractDesPublic = p.getProperty("CaractDesPublic");
		m_strCaractIncPublic= p.getProperty("CaractIncPublic");
		m_strCaractDesAutres = p.getProperty("CaractDesAutres");
		m_strCaractIncVehicule= p.getProperty("CaractIncVehicule");
	}

	/**
	 * Absent colour properties keep the colours from the previous call rather than the defaults,
	 * while absent labels reset to null. The inner ResultSet reads these outer fields on every
	 * getNext, so a reinit also affects results already being iterated.
	 */
	public void reinit(Properties p) throws Exception {
		init(p);
	}
	public void exit(){}

	//---------- METHODES ACCESSIBLES PAR L'INTERFACE ----------
	public Vector getParameters(){
		Vector v = new Vector();
		v.addElement(new ThemeParameter("dateDeb", 2));
		v.addElement(new ThemeParameter("dateFin", 2));
		v.addElement(new ThemeParameter("desid", 2));
		return v;
	}

	/** Retourne le resultat pour le theme. */
	public VectorImageResultSet read(Box b, Connector connector, Vector layers, Vector parameters, int imWidth, int imHeight) throws Exception {
		// Filtering happens lazily as the caller iterates; a malformed parameter string makes the
		// ResultSet constructor, and therefore this method, throw.
		return new ResultSet( connector.read(b, layers, true, imWidth, imHeight), parameters, 10);
	}
	
	private class ResultSet implements VectorImageResultSet{ 
		private VectorImageResultSet m_resultset;
		private int m_type = 0;
		private int iCount = 0;
		private BasisElement m_currentElement;
		private Date m_dateDeb = null;
		private Date m_dateFin = null;
		private int [] m_desids = null;
		
		private ResultSet(VectorImageResultSet resultset, Vector parameters, int type){	
			m_type = type; iCount = 0; m_resultset = resultset;
			for (int i=0;i<parameters.size();i++){
				ThemeParameterValue tpv = (ThemeParameterValue)parameters.elementAt(i);
				
				if (tpv.getName().equals("dateDeb")) {
					String strDate = tpv.stringValue();
					// dateDeb is read as ddMMyyyy: characters 0-1 give the day, 2-3 the month and
					// 4-7 the year, and a string shorter than eight characters makes substring
					// throw.
					int iDay = Integer.parseInt(strDate.substring(0,2));
					int iMonth = Integer.parseInt(strDate.substring(2,4));
					int iYear = Integer.parseInt(strDate.substring(4,8));
					Calendar calendarDeb = Calendar.getInstance();
					// Calendar months count from 0, like the element dates in getNext; change them
					// together.
					calendarDeb.set(iYear, iMonth - 1, iDay, 0, 0);
					m_dateDeb = calendarDeb.getTime();
				}
				else if (tpv.getName().equals("dateFin")) {
					String strDate = tpv.stringValue();
					int iDay = Integer.parseInt(strDate.substring(0,2));
					int iMonth = Integer.parseInt(strDate.substring(2,4));
					int iYear = Integer.parseInt(strDate.substring(4,8));
					Calendar calendarFin = Calendar.getInstance();
					// The window ends at 23:59 and starts at 00:00, so an element stamped at noon
					// on either boundary day still passes the range test.
					calendarFin.set(iYear, iMonth - 1, iDay, 23, 59);
					m_dateFin = calendarFin.getTime();
				}
				else if (tpv.getName().equals("desid")) {
					//recuperer tous les desid separes par la virgule dans un tableau 
					String strValueDesId = tpv.stringValue();
					StringTokenizer strDesId = new StringTokenizer(strValueDesId,",");
					// StringTokenizer drops empty tokens, so "1,,3" gives two entries, but it does
					// not trim them, so "1, 3" fails in parseInt. The values are category ids,
					// compared with what idForInf returns, not codefait values.
					m_desids = new int[strDesId.countTokens()];
					int iCompteur =0;
					while(strDesId.hasMoreTokens()){
						m_desids[iCompteur] = Integer.parseInt(strDesId.nextToken());
						iCompteur ++; 
					}
				}
			}
		}
		
		/**
		 * more() fetches and caches the next matching element and next() only returns that cache,
		 * so more() must come before each next(), and repeated next() calls return the same
		 * element.
		 */
		public boolean more(){m_currentElement=getNext(); return m_currentElement!=null;}
		public void rewind(){iCount=0; m_resultset.rewind();}
		public BasisElement next(){return m_currentElement;}
		
		/**retourne l'element suivant  */
		private BasisElement getNext(){
			ComplexElement ce = null;
			Color color = null;
			Color colorBorder = null;
			String strCaract = null;
			
			//on charge tous les éléments de la resultset sans forcément ajouter un element à chaque passage de boucle
			while ( ce == null && m_resultset.more()){ 
				BasisElement elem = m_resultset.next();
				//seuls les symboles sont traites
				if (elem.getType() == SymbolElement.TYPE) {
					SymbolElement se =(SymbolElement) elem;
					//on recupere la date de saisie de l'element
					StringTokenizer strDateToken = new StringTokenizer(se.getAttribute("DateSaisie").stringValue(),"/");
					int iDay = Integer.parseInt(strDateToken.nextToken());
					int iMonth = Integer.parseInt(strDateToken.nextToken());
					int iYear = Integer.parseInt(strDateToken.nextToken());
					Calendar calendarEnregistrement = Calendar.getInstance();
					calendarEnregistrement.set(iYear, iMonth - 1, iDay, 12, 0);
					Date dateEnregistrement = calendarEnregistrement.getTime();
					
					//recuperer le code_fait de chaque element
					int iCodeFait = se.getAttribute("codefait").intValue();
					//tester si c'est l'element dans la liste 
					if(elementIn(iCodeFait) &&  dateEnregistrement.compareTo(m_dateDeb)>=0 && dateEnregistrement.compareTo(m_dateFin)<=0  ) {
														
						ce = new ComplexElement();
						
						switch (idForInf(iCodeFait)){
							case IdDesPrive:
								color = m_colorDesPrive;
								colorBorder = color;
								strCaract = m_strCaractDesPrive;
								break;
							case IdIncPrive:
								color = m_colorIncPrive;
								colorBorder = color;
								strCaract = m_strCaractIncPrive;
								break;
							case IdDesPublic:
								color = m_colorDesPublic;
								colorBorder = color;
								strCaract = m_strCaractDesPublic;
								break;
							case IdIncPublic:
								color = m_colorIncPublic;
								colorBorder = color;
								strCaract = m_strCaractIncPublic;
								break;
							case IdDesAutres:
								color = m_colorDesAutres;
								colorBorder = color;
								strCaract = m_strCaractDesAutres;
								break;
							case IdIncVehicule:
								color = m_colorIncVehicule;
								colorBorder = color;
								strCaract = m_strCaractIncVehicule;
								break;
						}
						
						// Fill and border share the category colour; the circle has a fixed radius
						// of 12, and the black label sits at the circle's centre.
						CircleElement ci = new CircleElement(color, colorBorder);
						Point2D.Float pt = se.getNode();
						ci.setCenter(pt);
						ci.setRadius(12.0);
						ce.addElement(ci);
						
						TextElement te = new TextElement(strCaract, Color.black, pt.x, pt.y, 0.0, 1.0);
						te.setFont("Arial");
						ce.addElement(te);
					}
				}
			}
			return ce;
		}
		
		//definition des fonctions permettant d'identifier les codes fait
		boolean elementIn(int iCodeFait){
			// The code is mapped to its category first: codefait 63 gives IdIncPrive (2), so the
			// element is kept only when 2 appeared in desid.
			for (int j=0;j<m_desids.length;j++){
				if (idForInf(iCodeFait)==m_desids[j]){
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns 0 when no row holds the code.
		 */
		int idForInf(int iCodeFait){
			for (int i=0; i < m_tabCorrespondance.length; i++){
				if (m_tabCorrespondance[i][1]==iCodeFait)
					return m_tabCorrespondance[i][0];
			}
			return 0;
		}
	}
}
