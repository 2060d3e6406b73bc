/*
 * Draws a map theme of pound (fourriere) cases: symbols from the connector are filtered by a date
 * window and by requested category, and each kept symbol is drawn as a coloured circle with a
 * label. init and reinit set three category colours and labels from properties. read wraps the
 * connector's result in the inner ResultSet, which parses the dateDeb, dateFin and fourid
 * parameters once. Each more() call scans wrapped elements until one passes. The natinf attribute
 * is mapped to a category through a table in which many codes share one id.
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

public class ThemeEventLogipolFourriere implements Theme {
	/**
	 * Default colours, each kept by init unless its property yields a colour.
	 */
	private Color m_colorFourEpaves = new Color(192,0,0);
	private Color m_colorFourAbusif = new Color(0,192,0);
	private Color m_colorFourGenant = new Color(0,0,255);
	/**
	 * Labels stay null until init, and become null again whenever their property is missing.
	 */
	private String m_strCaractFourEpaves = null;
	private String m_strCaractFourAbusif = null;
	private String m_strCaractFourGenant = null;

	private static final int IdFourEpaves=1;
	private static final int IdFourAbusif=2;
	private static final int IdFourGenant=3;
	
	/**
	 * Rows map a natinf code to a category: natinf 0 means IdFourEpaves, 7560 and 7575 mean
	 * IdFourAbusif, and every other listed code means IdFourGenant.
	 */
	private int m_tabCorrespondance[][] = {
		//natinf
		{IdFourEpaves, 0},
		{IdFourAbusif, 7560},{IdFourAbusif, 7575},
		{IdFourGenant, 7586},{IdFourGenant, 22812},{IdFourGenant, 7587},{IdFourGenant, 21290},{IdFourGenant, 21203},{IdFourGenant, 21205},
		{IdFourGenant, 7583}, {IdFourGenant, 21206},{IdFourGenant, 21204},{IdFourGenant, 21202},{IdFourGenant, 20586},{IdFourGenant, 7581},{IdFourGenant, 7582},
		{IdFourGenant, 6215},{IdFourGenant, 22813},{IdFourGenant, 7578},{IdFourGenant, 22802},{IdFourGenant, 7588},{IdFourGenant, 22811},{IdFourGenant, 21201},
		{IdFourGenant, 21199},{IdFourGenant, 21200}
	};
	
	//---------- MEMBRES ----------
	public String getShortDescription(){ return("Gestion des objets fourriere");}
	public String getDescription(){	return("Gestion des objets fourriere");}

	public void init(Properties p) throws Exception {
		System.out.println("Theme : properties : " + p);
		
		Color color = null;
		
		color = ToolWebServer.getColor(p.getProperty("ColorFourEpaves"));
		if (color!=null) m_colorFourEpaves = color;
		color = ToolWebServer.getColor(p.getProperty("ColorFourAbusif"));
		if (color!=null) m_colorFourAbusif = color;
		color = ToolWebServer.getColor(p.getProperty("ColorFourGenant"));
		if (color!=null) m_colorFourGenant = color;

		m_strCaractFourEpaves = p.getProperty("CaractFourEpaves");
		m_strCaractFourAbusif = p.getProperty("CaractFourAbusif");
		m_strCaractFourGenant = p.getProperty("CaractFourGenant");
	}

	/**
	 * Colours missing from the new properties keep their earlier values, and missing labels become
	 * null; the inner ResultSet reads these fields live.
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
		v.addElement(new ThemeParameter("fourid", 2));
		return v;
	}

	public VectorImageResultSet read(Box b, Connector connector, Vector layers, Vector parameters, int imWidth, int imHeight) throws Exception {
		// A badly formed parameter string makes this call throw, because parsing happens in the
		// ResultSet constructor.
		return new ResultSet( connector.read(b, layers, true, imWidth, imHeight), parameters, 10);
	}
	
	private class ResultSet implements VectorImageResultSet{ 
		private VectorImageResultSet m_resultset;
		private int m_type = 0;
		private int iCount = 0;
		private BasisElement m_currentElement;
		private Date m_dateDeb = null;
		private Date m_dateFin = null;
		private int [] m_fourids = null;
		
		//--- recuperation des parametres du theme
		private ResultSet(VectorImageResultSet resultset, Vector parameters, int type){	
			m_type = type; iCount = 0; m_resultset = resultset;
			for (int i=0;i<parameters.size();i++){
				ThemeParameterValue tpv = (ThemeParameterValue)parameters.elementAt(i);
				
				if (tpv.getName().equals("dateDeb")) {
					String strDate = tpv.stringValue();
					// dateDeb is read as ddMMyyyy, with the day at characters 0-1, the month at
					// 2-3 and the year at 4-7.
					int iDay = Integer.parseInt(strDate.substring(0,2));
					int iMonth = Integer.parseInt(strDate.substring(2,4));
					int iYear = Integer.parseInt(strDate.substring(4,8));
					Calendar calendarDeb = Calendar.getInstance();
					calendarDeb.set(iYear, iMonth - 1, iDay, 0, 0);
					m_dateDeb = calendarDeb.getTime();
				}
				else if (tpv.getName().equals("dateFin")) {
					String strDate = tpv.stringValue();
					int iDay = Integer.parseInt(strDate.substring(0,2));
					int iMonth = Integer.parseInt(strDate.substring(2,4));
					int iYear = Integer.parseInt(strDate.substring(4,8));
					Calendar calendarFin = Calendar.getInstance();
					// The end of the day (23:59) against a start of 00:00 means elements stamped
					// at noon on either end day are included.
					calendarFin.set(iYear, iMonth - 1, iDay, 23, 59);
					m_dateFin = calendarFin.getTime();
				}
				else if (tpv.getName().equals("fourid")) {
					//recuperer tous les fourid separes par la virgule dans un tableau 
					String strValueFourId = tpv.stringValue();
					StringTokenizer strFourId = new StringTokenizer(strValueFourId,",");
					// Empty tokens are dropped, untrimmed ones such as " 2" make parseInt throw,
					// and the values are category ids 1 to 3.
					m_fourids = new int[strFourId.countTokens()];
					int iCompteur =0;
					while(strFourId.hasMoreTokens()){
						m_fourids[iCompteur] = Integer.parseInt(strFourId.nextToken());
						iCompteur ++; 
					}
				}
			}
		}
		
		/**
		 * next() returns only what the last more() cached, so callers alternate more() then
		 * next().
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
					
					//on recupere la date d'enregistrement de l'element
					StringTokenizer strDateToken = new StringTokenizer(se.getAttribute("DateEnregistrement").stringValue(),"/");
					int iDay = Integer.parseInt(strDateToken.nextToken());
					int iMonth = Integer.parseInt(strDateToken.nextToken());
					int iYear = Integer.parseInt(strDateToken.nextToken());
					Calendar calendarEnregistrement = Calendar.getInstance();
					calendarEnregistrement.set(iYear, iMonth - 1, iDay, 12, 0);
					Date dateEnregistrement = calendarEnregistrement.getTime();
					
					//recuperer le natinf de chaque element
					int iNatinf = se.getAttribute("natinf").intValue();
					
					//tester si c'est l'element dans la liste 
					if(elementIn(iNatinf) &&  dateEnregistrement.compareTo(m_dateDeb)>=0 && dateEnregistrement.compareTo(m_dateFin)<=0  ) {
														
						ce = new ComplexElement();
						
						switch (idForInf(iNatinf)){
							case IdFourEpaves:
								color = m_colorFourEpaves;
								colorBorder = color;
								strCaract = m_strCaractFourEpaves;
								break;
							case IdFourAbusif:
								color = m_colorFourAbusif;
								colorBorder = color;
								strCaract = m_strCaractFourAbusif;
								break;
							case IdFourGenant:
								color = m_colorFourGenant;
								colorBorder = color;
								strCaract = m_strCaractFourGenant;
								break;
						}
						
						// Same colour for border and fill, radius 12, black Arial label at the
						// node.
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
		
		//definition des fonctions permettant d'identifier les infractions
		boolean elementIn(int iNatinf){
			// For example, natinf 7586 maps to IdFourGenant (3), so it passes only if 3 is among
			// the fourid values.
			for (int j=0;j<m_fourids.length;j++){
				if (idForInf(iNatinf)==m_fourids[j]){
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns the first matching row's id, or 0 when the natinf is not listed.
		 */
		int idForInf(int iNatinf){
			for (int i=0; i < m_tabCorrespondance.length; i++){
				if (m_tabCorrespondance[i][1]==iNatinf)
					return m_tabCorrespondance[i][0];
			}
			return 0;
		}
	}
}
