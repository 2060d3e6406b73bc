/*
 * Renders burglary records as coloured, labelled circles on the map: point symbols from the
 * connector are kept only when their offence code maps to a burglary type chosen in the request
 * and their entry date falls in the requested day range. init sets the four type colours and label
 * strings from properties, and getParameters names the parameters that the inner ResultSet's
 * constructor parses into date bounds and selected type ids. That ResultSet filters lazily,
 * building one circle-plus-text element per more() call and handing it out through next(), so the
 * two calls must alternate.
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

public class ThemeEventLogipolCambriolages implements Theme
{

  /**
   * Default colour for the principal type; each of the four colour fields is replaced in init only
   * when its property yields a colour.
   */
  private Color m_colorCambPrincipal = new Color(192, 0, 0);

  private Color m_colorCambIndus = new Color(0, 0, 255);

  private Color m_colorCambResSec = new Color(0, 192, 0);

  private Color m_colorCambAutres = new Color(192, 192, 0);

  /**
   * Text placed at the circle centre for this type; null until init runs, and null whenever its
   * property is missing.
   */
  private String m_strCaractCambPrincipal = null;

  private String m_strCaractCambIndus = null;

  private String m_strCaractCambResSec = null;

  private String m_strCaractCambAutres = null;

  // id du cambriolage pour l'interface
  private final static int IdCambPrincipal = 1;

  private final static int IdCambIndus = 2;

  private final static int IdCambResSec = 3;

  private final static int IdCambAutres = 4;
  
  // correspondance id interface / code fait pour le gis (eg 27)
  private int[][] m_tabCorrespondance = {{IdCambPrincipal,27},{IdCambResSec,28},{IdCambIndus,29},{IdCambAutres,30}};


  public String getShortDescription()
  {
    return "Gestion des cambriolages";
  } // getShortDescription

  public String getDescription()
  {
    return "Gestion des cambriolages";
  } // getDescription

  /**
   * reinit reuses this method, so a later call overwrites all four labels but keeps the old colour
   * for any property that gives no colour.
   */
  public void init(Properties properties)
  throws Exception
  {
    System.out.println("Theme : properties : " + properties);
    Color color = null;

    color = ToolWebServer.getColor(properties.getProperty("ColorCambPrincipal"));
    if (color != null)
      m_colorCambPrincipal = color;

    color = ToolWebServer.getColor(properties.getProperty("ColorCambIndus"));
    if (color != null)
      m_colorCambIndus = color;

    color = ToolWebServer.getColor(properties.getProperty("ColorCambResSec"));
    if (color != null)
      m_colorCambResSec = color;

    color = ToolWebServer.getColor(properties.getProperty("ColorCambAutres"));
    if (color != null)
      m_colorCambAutres = color;

    // caracteres a afficher dans les cercles
    m_strCaractCambPrincipal = properties.getProperty("CaractCambPrincipal");
    m_strCaractCambIndus = properties.getProperty("CaractCambIndus");
    m_strCaractCambResSec = properties.getProperty("CaractCambResSec");
    m_strCaractCambAutres = properties.getProperty("CaractCambAutres");
  } // init

  public void reinit(java.util.Properties properties)
      throws java.lang.Exception
  {
    init(properties);
  } // reinit

  public void exit()
  {
  } // exit

  // from com.meldator.gis.webServer.theme.Theme
  public Vector getParameters()
  {
    Vector params = new Vector();
    params.addElement(new ThemeParameter("dateDeb",2));
    params.addElement(new ThemeParameter("dateFin",2));
    // These names must match the ones tested in the ResultSet constructor; a parameter absent from
    // the request leaves its field null.
    params.addElement(new ThemeParameter("cambid",2));
    return params;
  }
  
  // from com.meldator.gis.webServer.theme.Theme
  public VectorImageResultSet read(Box box, Connector connector, Vector layers, Vector parameters, int imWidth, int imHeight)
		      throws Exception
  {
	// On cree un resultset qui ne garde que les ponctuels et les transforme en cercles
	return new ResultSet(connector.read(box,layers,true, imWidth, imHeight),parameters,10);
  }

  private class ResultSet implements VectorImageResultSet
  {
    private VectorImageResultSet m_resultset;
    private int m_type = 0;
    private int iCount = 0;
    /**
     * Holds the element prepared by the most recent more(); next() returns it without advancing.
     */
    private BasisElement m_currentElement;
    private Date m_dateDeb = null;
    private Date m_dateFin = null;
    /**
     * Selected interface ids, compared against idForInf of each record's offence code rather than
     * against the code itself.
     */
    private int[] m_cambids = null;

    private ResultSet(VectorImageResultSet resultset,Vector parameters,int type)
    {
      m_type = type;
      iCount = 0;
      m_resultset = resultset;
      for(int i = 0 ; i < parameters.size() ; i ++) {
        ThemeParameterValue tpv = (ThemeParameterValue) parameters.elementAt(i);
        // On filtre sur les cambids selectionnées et seulement sur les dates limites
        if(tpv.getName().equals("dateDeb")) {
          // Read as ddMMyyyy from the first eight characters; shorter text or non-digits throw and
          // abort read.
          String strDate = tpv.stringValue();
          int iDay = Integer.parseInt(strDate.substring(0,2));
          int iMonth = Integer.parseInt(strDate.substring(2,4));
          int iYear = Integer.parseInt(strDate.substring(4,8));
          Calendar calendarDeb = Calendar.getInstance();
          // The start of day at 00:00 and the end of day at 23:59 make both bounds inclusive; the
          // month is decremented because Calendar months are zero-based.
          calendarDeb.set(iYear,iMonth - 1,iDay,0,0);
          m_dateDeb = calendarDeb.getTime();
        }
        else if(tpv.getName().equals("dateFin")) {
          String strDate = tpv.stringValue();
          int iDay = Integer.parseInt(strDate.substring(0,2));
          int iMonth = Integer.parseInt(strDate.substring(2,4));
          int iYear = Integer.parseInt(strDate.substring(4,8));
          Calendar calendarFin = Calendar.getInstance();
          calendarFin.set(iYear,iMonth - 1,iDay,23,59);
          m_dateFin = calendarFin.getTime();
        }
        else if(tpv.getName().equals("cambid")) {
          String strValueCambId = tpv.stringValue();
          // "1,3" yields {1, 3}, selecting IdCambPrincipal and IdCambResSec; tokens are not
          // trimmed, so a space before a number makes parseInt throw.
          StringTokenizer strCambId = new StringTokenizer(strValueCambId,",");
          m_cambids=new int[strCambId.countTokens()];
          int iCompteur = 0;
          while(strCambId.hasMoreTokens())
          {
            m_cambids[iCompteur] = Integer.parseInt(strCambId.nextToken());
            iCompteur++;
          }
        }
      }
    } // Constructeur

    public boolean more()
    {
      // The element found is cached for next(); a null result at the end of the source makes this
      // return false.
      m_currentElement = getNext();
      return m_currentElement != null;
    }

    public void rewind()
    {
      iCount = 0;
      m_resultset.rewind();
    }

    public BasisElement next()
    {
      return m_currentElement;
    }

    private BasisElement getNext()
    {
      ComplexElement ce = null;
      Color color = null;
      Color colorBorder = null;
      String strCaract = null;

      // Non-symbol elements and rejected symbols produce no output; the loop ends at the first
      // accepted symbol or when the source is exhausted.
      while (ce == null && m_resultset.more())
      {
        BasisElement elem = m_resultset.next();
        // Only symbols are kept, and they are cast to SymbolElement.
        if (elem.getType() == SymbolElement.TYPE)
        {
          SymbolElement se = (SymbolElement) elem;
          // This theme reads "DateSaisie", split on "/" into day, month and year.
          StringTokenizer strDateToken = new StringTokenizer(se.getAttribute("DateSaisie").stringValue(),"/");
          int iDay = Integer.parseInt(strDateToken.nextToken());
          int iMonth = Integer.parseInt(strDateToken.nextToken());
          int iYear = Integer.parseInt(strDateToken.nextToken());
          Calendar calendarEnregistrement = Calendar.getInstance();
          calendarEnregistrement.set(iYear,iMonth - 1,iDay,12,0); // on précise à 12 heures pour etre sur d'etre dans l'intervalle
          Date dateEnregistrement = calendarEnregistrement.getTime();

          int iCodeFait = se.getAttribute("codefait").intValue();

          // Worked case: codefait 29 maps to IdCambIndus (2); with cambid "2" and an entry date
          // inside the range, the record is drawn, by default in blue.
          if((elementIn(iCodeFait) && (dateEnregistrement.compareTo(m_dateDeb) >= 0)) && (dateEnregistrement.compareTo(m_dateFin) <= 0) )
          {
            ce = new ComplexElement();
            switch(idForInf(iCodeFait))
            {
              case IdCambPrincipal :
                color = m_colorCambPrincipal;
                colorBorder = color;
                strCaract = m_strCaractCambPrincipal;
                break;
              case IdCambIndus :
                color = m_colorCambIndus;
                colorBorder = color;
                strCaract = m_strCaractCambIndus;
                break;
              case IdCambResSec :
                color = m_colorCambResSec;
                colorBorder = color;
                strCaract = m_strCaractCambResSec;
                break;
              case IdCambAutres :
                color = m_colorCambAutres;
                colorBorder = color;
                strCaract = m_strCaractCambAutres;
                break;
            } // switch

            // Fill and border are the same colour, and the text element is anchored on the same
            // node as the circle centre.
            CircleElement ci = new CircleElement(color, colorBorder);
            Point2D.Float pt = se.getNode();
            ci.setCenter(pt);
            ci.setRadius(12);
            ce.addElement(ci);
            // on ajoute le caractère au milieu
            TextElement te = new TextElement(strCaract, java.awt.Color.black,pt.x, pt.y, 0.0, 1);
            te.setFont("Arial");
            ce.addElement(te);
          } // if
        } // if
      } // while
      return ce;
    } // getNext

    /**
     * Takes the raw GIS code and maps it before comparing, so the selection list holds interface
     * ids, not codes.
     */
    boolean elementIn(int iCodeFait) {
      for(int j = 0 ; j < m_cambids.length ; j++) {
        if(idForInf(iCodeFait) == m_cambids[j]) return true;
      }
      return false;
    } // elementIn

    int idForInf(int iCodeFait) {
      for(int i = 0 ; i < m_tabCorrespondance.length ; i++) {
        if(m_tabCorrespondance[i][1] == iCodeFait) return m_tabCorrespondance[i][0];
      }
      // Codes outside 27 to 30 give 0, which no switch case handles.
      return 0;
    } // idForinf
  } // ResultSet
}
