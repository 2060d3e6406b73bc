/*
 * Turns point symbols read from the map connector into labelled coloured circles for animal
 * records, keeping only those whose category was selected and whose entry date lies in the
 * requested day range. init sets the two category colours and label strings from properties, and
 * getParameters declares the request parameters that the inner ResultSet parses. read wraps the
 * connector's result in that ResultSet, which filters lazily: each more() call scans forward to
 * the next accepted symbol and caches the built element, which next() then returns, so more() must
 * come before every next().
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

public class ThemeEventLogipolAnimaux implements Theme
{

  /**
   * Default fill and border for category 1; init replaces it only when the "ColorAniCat1" property
   * yields a colour.
   */
  private Color m_colorAniCat1 = new Color(192, 0, 0);

  private Color m_colorAniCat2 = new Color(0, 192, 0);

  /**
   * Label drawn inside category 1 circles; null until init runs, and null whenever the property is
   * absent.
   */
  private String m_strCaractAniCat1 = null;

  private String m_strCaractAniCat2 = null;

  // id de categorie pour l'interface
  private final static int IdAniCat1 = 1;

  private final static int IdAniCat2 = 2;
  
  // correspondance id interface / categorie pour le gis
  private int[][] m_tabCorrespondance = {{IdAniCat1,1},{IdAniCat2,2}};


  public String getShortDescription()
  {
    return "Gestion des animaux";
  } // getShortDescription

  public String getDescription()
  {
    return "Gestion des animaux";
  } // getDescription

  /**
   * Also run by reinit; a colour keeps its previous value when its property gives no colour, but
   * both labels are always overwritten, even with null.
   */
  public void init(Properties properties)
  throws Exception
  {
    System.out.println("Theme : properties : " + properties);
    Color color = null;

    color = ToolWebServer.getColor(properties.getProperty("ColorAniCat1"));
    if (color != null)
      m_colorAniCat1 = color;

    color = ToolWebServer.getColor(properties.getProperty("ColorAniCat2"));
    if (color != null)
      m_colorAniCat2 = color;

    // caracteres a afficher dans les cercles
    m_strCaractAniCat1 = properties.getProperty("CaractAniCat1");
    m_strCaractAniCat2 = properties.getProperty("CaractAniCat2");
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
    params.addElement(new ThemeParameter("aniid",2));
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
     * Element built by the last more() call, returned unchanged by every next() until more() runs
     * again.
     */
    private BasisElement m_currentElement;
    private Date m_dateDeb = null;
    private Date m_dateFin = null;
    private int[] m_aniids = null;

    private ResultSet(VectorImageResultSet resultset,Vector parameters,int type)
    {
      m_type = type;
      iCount = 0;
      m_resultset = resultset;
      // Parameters with other names are ignored, and if a name repeats, the last value wins.
      for(int i = 0 ; i < parameters.size() ; i ++) {
        ThemeParameterValue tpv = (ThemeParameterValue) parameters.elementAt(i);
        // On filtre sur les m_aniids selectionnees et seulement sur les dates limites
        if(tpv.getName().equals("dateDeb")) {
          // Expects the first eight characters as day, month, year (ddMMyyyy); shorter text throws
          // StringIndexOutOfBoundsException and non-digits throw NumberFormatException, aborting
          // read.
          String strDate = tpv.stringValue();
          int iDay = Integer.parseInt(strDate.substring(0,2));
          int iMonth = Integer.parseInt(strDate.substring(2,4));
          int iYear = Integer.parseInt(strDate.substring(4,8));
          Calendar calendarDeb = Calendar.getInstance();
          // Calendar months start at 0, so the text month "03" becomes index 2; the 00:00 start
          // and the 23:59 end make both bounds inclusive.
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
        else if(tpv.getName().equals("aniid")) {
          String strValueAniId = tpv.stringValue();

          // A value such as "1,2" gives {1, 2}; an empty value gives an empty array, so elementIn
          // rejects every element. Tokens are not trimmed, so " 2" makes parseInt throw.
          StringTokenizer strAniId = new StringTokenizer(strValueAniId,",");
          m_aniids=new int[strAniId.countTokens()];
          int iCompteur = 0;
          while(strAniId.hasMoreTokens())
          {
            m_aniids[iCompteur] = Integer.parseInt(strAniId.nextToken());
            iCompteur++;
          }
        }
      }
    } // Constructeur

    public boolean more()
    {
      // Each call advances the source, so calling more() twice without next() in between skips an
      // element.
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

      // Stops at the first accepted symbol or when the source runs out; in the latter case ce
      // stays null and more() reports false.
      while (ce == null && m_resultset.more())
      {
        BasisElement elem = m_resultset.next();
        // Only symbols are kept, and they are cast to SymbolElement.
        if (elem.getType() == SymbolElement.TYPE)
        {
          SymbolElement se = (SymbolElement) elem;
          StringTokenizer strDateToken = new StringTokenizer(se.getAttribute("Datesaisie").stringValue(),"/");
          int iDay = Integer.parseInt(strDateToken.nextToken());
          int iMonth = Integer.parseInt(strDateToken.nextToken());
          int iYear = Integer.parseInt(strDateToken.nextToken());
          Calendar calendarEnregistrement = Calendar.getInstance();
          calendarEnregistrement.set(iYear,iMonth - 1,iDay,12,0); // on precise à 12 heures pour etre sur d'etre dans l'intervalle
          Date dateEnregistrement = calendarEnregistrement.getTime();
          int iCat = se.getAttribute("categorie").intValue();

          // A record passes only if its mapped category id was selected and its noon timestamp
          // falls within the inclusive range; for example category 2 passes when the aniid list
          // contains 2.
          if((elementIn(iCat) && (dateEnregistrement.compareTo(m_dateDeb) >= 0)) && (dateEnregistrement.compareTo(m_dateFin) <= 0) )
          {
            ce = new ComplexElement();

            switch(idForInf(iCat))
            {
              case IdAniCat1 :
                color = m_colorAniCat1;
                colorBorder = color;
                strCaract = m_strCaractAniCat1;
                break;
              case IdAniCat2 :
                color = m_colorAniCat2;
                colorBorder = color;
                strCaract = m_strCaractAniCat2;
                break;
            } // switch

            // Fill and border share the category colour, and the circle and the text are both
            // placed on the symbol's node.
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
     * Maps the GIS category to its interface id first, then searches the selected ids linearly.
     */
    boolean elementIn(int iCat) {
      for(int j = 0 ; j < m_aniids.length ; j++) {
        if(idForInf(iCat) == m_aniids[j]) return true;
      }
      return false;
    } // elementIn

    int idForInf(int iCat) {
      for(int i = 0 ; i < m_tabCorrespondance.length ; i++) {
        if(m_tabCorrespondance[i][1] == iCat) return m_tabCorrespondance[i][0];
      }
      // Unmapped categories yield 0, which matches neither case in the switch.
      return 0;
    } // idForinf
  } // ResultSet
}
