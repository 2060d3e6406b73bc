package com.meldator.gis.applet;

import com.meldator.gis.common.Box;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Composant graphique principal de l'API cross-platform.
 * 
 */
public class IDsigCarto extends JPanel 
{
  private static final long serialVersionUID = 1L;

  //Variable liée au serveur
  /** Servlet ID-WEB envoyant les images.*/
  private String m_strServlet;
  //Dimension du composant
  /** Dimension de l'image en X. */
  int m_w;
  /** Dimension de l'image en Y. */
  int m_h;
  //Image
  /** Image obtenu suite à une interrogation du serveur. */
  BufferedImage m_image = null;
  /** Message pour aider l'utilisateur. */
  private String m_strMessage = "";
  /** Fichier de messages. */
  ResourceBundle messages = null;

  //Variable en mode chargement
  /** indique si le composant est en mode chargement. */
  public volatile boolean m_loading = false;

  //Differents modes du composant
  /** indique si le composant est en mode zoombox. */
  private boolean m_zoombox = false;
  /** indique si le composant est en mode draw box. */
  private boolean m_drawBox = false;
  /** indique si le composant est en mode zoom in. */
  private boolean m_zoomin = false;
  /** indique si le composant est en mode zoom out. */
  private boolean m_zoomout = false;
  /** indique si le composant est en mode information. */
  private boolean m_info = false;
  /** indique si le composant est en mode information zoombox. */
  private boolean m_infoBox = false;
  /** indique si le composant est en mode point select. */
  private boolean m_selectPoint = false;

  //Position du curseur
  /** Position du curseur en X. */
  private int m_cX = 0;
  /** Position du curseur en Y. */
  private int m_cY = 0;
  /** Position du curseur en X lors d'un drag and drop. */
  private int m_posX = 0;
  /** Position du curseur en Y lors d'un drag and drop. */
  private int m_posY = 0;

  //FadeIn, FadeOut
  /** Alpha du composant. */
  AlphaComposite m_ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f);

  //Chargement carto
  /** Suivi de la progression du chargement. */
  LoadMonitor m_lm = new LoadMonitor();
  /** Chargeur de la carto. */
  LoaderV2 m_loader;

  Box m_extends = new Box();

  private Box m_home = null;

  Vector<Layer> m_vLayers = null;

  //Gestion des themes
  Vector<Theme> m_themes;

  String m_SysCoord=null;

  private int m_iMap = -1;

  private Vector m_vPropsLocalisations = null;

  boolean m_bInfo=true;

  private Vector<Integer> m_selectionLayer = new Vector();

  private Vector<Theme> m_selectionTheme = new Vector();

  private double m_zoomFactor = 1.5;

  private double m_dSelectionSize = 2;

  private String m_contextComponent = "IDsig";

  //Liste de curseur
  private Cursor m_curZoomIn;
  private Cursor m_curZoomOut;
  private Cursor m_curZoomBox;
  private Cursor m_curSelect;
  private Cursor m_curSelectBox;
  private Cursor m_curSelectPoint;

  private List m_listeners;

  /**
   * Constructeur.
   */
  public IDsigCarto()
  {
    try
    {
      // messages stays null when the bundle is missing. Every lookup below is guarded and uses an
      // empty message instead.
      messages = ResourceBundle.getBundle("com/meldator/gis/applet/resources/IdWeb");
    }
    catch (MissingResourceException mre)
    {
      System.err.println("Resource bundle not found");
    }

    m_listeners = new ArrayList();
    m_themes =  new Vector();
    initComponents();

    //initialisation du listener de click
    this.addMouseListener(new ClicListener(this));
    this.addMouseMotionListener(new DragListener(this));
  }

  public void initCarto(Properties props) throws LoaderException 
  {
    String comp = props.getProperty("context");
    if (comp!=null) m_contextComponent = comp; 

    // Registered with ComponentManager under the context name, "IDsig" unless the "context"
    // property is set.
    ComponentManager.addMain(this, m_contextComponent);

    // Themes are registered first, because themeParam below only applies to themes that already
    // exist.
    addTheme(props.getProperty("theme"),props.getProperty("orderThemeLayer"),
        props.getProperty("startThemeLayer"));

    // Load Param theme
    String tparam = props.getProperty("themeParam");
    if (tparam!=null)
    {
      StringTokenizer stParam = new StringTokenizer(tparam,";");
      while (stParam.hasMoreTokens())
      {
        String s = stParam.nextToken();
        StringTokenizer stP = new StringTokenizer(s,",");
        // themeParam holds "theme,key,value" groups separated by ';'. A group without exactly
        // three parts is skipped.
        if (stP.countTokens()==3)
          setThemeAddPropertie(stP.nextToken(),stP.nextToken(),stP.nextToken());
      }
    }

    m_strServlet = props.getProperty("servlet");
    // width and height are required. A missing or non-numeric value throws NumberFormatException
    // before any server request.
    m_w = Integer.parseInt(props.getProperty("width"));
    m_h = Integer.parseInt(props.getProperty("height"));

    setSelectionLayers(props.getProperty("selectionLayer"));

    splash(props.getProperty("splash"));

    // Chargeur des donnees
    m_loader = new LoaderV2(m_strServlet);

    // Load parameters    
    m_iMap = LoaderV2.loadMapId(m_strServlet);
    m_vLayers = LoaderV2.loadLayers(m_strServlet);
    m_vPropsLocalisations= LoaderV2.loadLocalisations(m_strServlet);

    m_extends = LoaderV2.loadLayerExtends(m_strServlet, m_iMap);

    //Position des Layers
    String sLayerOrder = props.getProperty("orderLayer");
    String sLayersToDisplay = props.getProperty("startLayer");
    if (sLayersToDisplay == null) sLayersToDisplay= "";

    // Without orderLayer, the startLayer list also sets the drawing order.
    if (sLayerOrder != null)
      setLayerOrder(sLayerOrder);
    else
      setLayerOrder(sLayersToDisplay);

    //Gestion de l'etat de visibilite des layers
    clearLayersToDisplay();
    // All layers were hidden just above, so only the ids in startLayer end up visible. A
    // non-numeric id throws NumberFormatException.
    StringTokenizer stLayersToDisplay = new StringTokenizer(sLayersToDisplay, ",");

    while (stLayersToDisplay.hasMoreTokens())
    {
      setLayerVisibility(Integer.parseInt(stLayersToDisplay.nextToken()),true);
    }

    // startArea takes priority over the box from the server. It is reshaped to the component's
    // aspect ratio and becomes the home box.
    String startArea = props.getProperty("startArea");
    if (startArea!=null)
    {
      m_extends = Tools.setBoxArea(startArea,m_w,m_h);
      // m_home is its own Box instance filled from m_extends, not the same reference.
      m_home = new Box();
      m_home.setBox(m_extends);

      // Update map scale
      if (ComponentManager.getMap(m_contextComponent)!=null)
        ComponentManager.getMap(m_contextComponent).update();

      reloadArea();
    }
    else if (m_iMap==-1)
    {
      // Reached when no startArea is given and the map id is -1. No load is started.
      if (messages!=null)
        setMessage(messages.getString("noMap"));
      else
        setMessage("");
    }
    else if (m_extends != null)
    {
      m_home = new Box();
      m_home.setBox(m_extends);

      reloadArea();
    }
    else if (m_vPropsLocalisations.isEmpty())
    {
      // With neither a map box nor localisations, noHome is shown and no load is started.
      if (messages!=null)
        setMessage(messages.getString("noHome"));
      else
        setMessage("");
    }

    String info = props.getProperty("info");
    if (info==null) info = "No";
    // Any value of "info" other than "yes", in any case, skips the console dump.
    if (info.equalsIgnoreCase("yes"))  showConfiguration();

    // Cursors are loaded last. Each falls back to a predefined cursor when its image resource is
    // absent: a crosshair, or the move cursor for point selection.
    initCursor();
  }

  private void initCursor()
  {
    Toolkit tk = Toolkit.getDefaultToolkit();

    URL url;
    Image deco;

    url = getClass().getResource("/com/meldator/gis/applet/resources/CursorZoomIn.gif");
    if(url==null)
      m_curZoomIn = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    else
    {
      deco = tk.getImage(url);
      m_curZoomIn = tk.createCustomCursor(deco,new java.awt.Point(12,12),"Zoom Avant");
    }

    url = getClass().getResource("/com/meldator/gis/applet/resources/CursorZoomOut.gif");
    if(url==null)
      m_curZoomOut = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    else
    {
      deco = tk.getImage(url);
      m_curZoomOut = tk.createCustomCursor(deco,new java.awt.Point(12,12),"Zoom Arrière");
    }

    url = getClass().getResource("/com/meldator/gis/applet/resources/CursorZoomBox.gif");
    if(url==null)
      m_curZoomBox = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    else
    {
      deco = tk.getImage(url);
      m_curZoomBox = tk.createCustomCursor(deco,new java.awt.Point(12,12),"Zoom Cadre");
    }

    url = getClass().getResource("/com/meldator/gis/applet/resources/CursorSelect.gif");
    if(url==null)
      m_curSelect = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    else
    {
      deco = tk.getImage(url);
      m_curSelect = tk.createCustomCursor(deco,new java.awt.Point(16,16),"Selection");
    }

    url = getClass().getResource("/com/meldator/gis/applet/resources/CursorSelectBox.gif");
    if(url==null)
      m_curSelectBox = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    else
    {
      deco = tk.getImage(url);
      m_curSelectBox = tk.createCustomCursor(deco,new java.awt.Point(12,12),"Selection");
    }

    url = getClass().getResource("/com/meldator/gis/applet/resources/CursorSelectPoint.gif");
    if(url==null)
      m_curSelectPoint = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    else
    {
      deco = tk.getImage(url);
      m_curSelectPoint = tk.createCustomCursor(deco,new java.awt.Point(16,16),"Selection");
    }
  }

  public void showConfiguration()
  {
    System.out.println("Themes.............. = "+m_themes);
    System.out.println("Servlet............. = "+m_strServlet);
    System.out.println("Layers.............. = "+m_vLayers);
    System.out.println("StartArea........... = "+m_home);
  }

  /** Fonction qui met toute les couches.
   * raster et vecteurs à invisible.*/
  public void clearLayersToDisplay()
  {
    // m_vLayers is null until initCarto has run, and synchronized on null throws
    // NullPointerException.
    synchronized (m_vLayers)
    {
      for (int i=0; i<m_vLayers.size(); i++)
        m_vLayers.elementAt(i).setVisible(false);
    }
  }

  /** Fonction qui met toute les couches.
   * raster et vecteurs à visible.*/
  public void setLayersToDisplay()
  {
    synchronized (m_vLayers)
    {
      for (int i=0; i<m_vLayers.size(); i++)
        m_vLayers.elementAt(i).setVisible(true);
    }
  }

  /** Fixe la visibilité du calque.
   * @Param s id du calque.
   * @Param val true si visible.*/
  public void setLayerVisibility(int s, boolean val)
  {
    for (int i=0; i<m_vLayers.size(); i++)
    {
      Layer l = m_vLayers.elementAt(i);
      if (s == l.getId())
      {
        l.setVisible(val);
        // Setting i to the size ends the loop after the first layer with this id.
        i=m_vLayers.size();
      }
    }
  }

  public void setLayerVisibility(String l, boolean val)
  {
    StringTokenizer stLayers = new StringTokenizer(l,",");
    while (stLayers.hasMoreTokens())
    {
      int layerId = Integer.parseInt(stLayers.nextToken());
      for (int i=0; i<m_vLayers.size(); i++)
      {
        Layer layer = m_vLayers.elementAt(i);
        if (layerId == layer.getId())
        {
          layer.setVisible(val);
          i = m_vLayers.size();
        }
      }
    }
  }

  public void setLayerOrder(String order_layer)
  {
    StringTokenizer st = new StringTokenizer(order_layer, ",");
    //p correspond a la position souhaite
    int p = 0;

    while(st.hasMoreTokens())
    {
      //numID correspond a l'id du calque
      int numId = Integer.parseInt(st.nextToken());

      for(int i = 0; i< m_vLayers.size(); i++)
      {
        Layer l = m_vLayers.elementAt(i);
        if (numId == l.getId())
        {
          // Each listed id is moved to position p, and p advances only for an id that is found.
          // "5,3" puts layer 5 first and layer 3 second, and unlisted layers keep their relative
          // order after them.
          m_vLayers.remove(l);
          m_vLayers.insertElementAt(l,p);
          p = p + 1;
          i = m_vLayers.size();
        }
      }
    }
  }

  /** Fonction qui donne la liste des calques visibles
   * dans la carto.
   * @return String.*/
  public String getLayersAsString()
  {
    String tmpCalques="";
    synchronized (m_vLayers)
    {
      StringBuffer p_Desc=new StringBuffer("");
      // Layer property
      boolean bFirst=true;
      for (int i=0; i< m_vLayers.size(); i++)
      {
        Layer layer = m_vLayers.elementAt(i);
        if (layer.isVisible())
        {
          if (bFirst)
          {
            p_Desc.append(layer.getId());
            bFirst=false;
          }
          else
            p_Desc.append(","+layer.getId());
        }
      }
      tmpCalques=p_Desc.toString();
    }
    return tmpCalques;
  }

  /** Indique si le calque est visible.
   * @param id index du calque.
   * @return true si visible
   */
  public boolean layerIsVisible(int id)
  {
    boolean val=false;
    synchronized (m_vLayers)
    {
      Layer layer = m_vLayers.elementAt(id);
      val = layer.isVisible();
    }
    return val;
  }

  /**
   * @param id id du calque.
   * @return nom du calque.*/
  public String getLayerName(int id)
  {
    String name = null;
    boolean finish = false;

    for (int i = 0; i < m_vLayers.size() && !finish; i++)
    {
      Layer layer = m_vLayers.elementAt(i);
      if(id == layer.getId())
      {
        name = layer.m_name;
        finish = true;
      }
    }
    return name;
  }

  /**
   * @return la liste des layer*/

  public HashMap getListLayer()
  {
    HashMap layerHM = new HashMap();
    for (int i = 0; i < m_vLayers.size(); i++)
    {
      Layer layer = m_vLayers.elementAt(i);
      layerHM.put(Integer.toString(layer.getId()),layer.m_name);
    }

    return layerHM;
  }

  /**
   * Retourne la liste des theme au format ascii
   * @return String
   */
  public String getThemeListAsString()
  {
    if (m_themes.size()==0) return "";
    else
    {
      StringBuffer sbTheme = new StringBuffer(20);
      for (int i=0; i<m_themes.size(); i++)
      {
        String tmp = m_themes.elementAt(i).getName();
        sbTheme.append(tmp+",");
      }
      // Removes the trailing comma. The list is not empty here because size was checked above.
      sbTheme.deleteCharAt(sbTheme.length()-1);
      return sbTheme.toString();
    }
  }

  /**
   * Retourne la liste des theme visible au format ascii
   * @return String
   */
  public String getThemeVisibilityListAsString()
  {
    if (m_themes.size()==0) return "";
    else
    {
      StringBuffer sbTheme = new StringBuffer(20);
      for (int i=0; i<m_themes.size(); i++)
      {
        Theme themeFile = m_themes.elementAt(i);
        if (themeFile.isShow()){
          String tmp = themeFile.getName();
          sbTheme.append(tmp+",");
        }
      }
      // No visible theme can leave the buffer empty, hence the length check.
      if (sbTheme.length() > 0) sbTheme.deleteCharAt(sbTheme.length()-1);
      return sbTheme.toString();
    }
  }
  
  public Vector getThemeVisibility()
  {
      Vector<String> themes = new Vector<String>();
      
      for (int i=0; i<m_themes.size(); i++)
      {
          Theme themeFile = m_themes.elementAt(i);
          if (themeFile.isShow()){
              
              themes.add(themeFile.getName());
          }
      }
      return themes;
  }

  /**
   * Verifie que la couche est visible dans le theme
   * @param th Theme a tester
   * @param l id de la couche
   * @return vrai si la couche est visible dans le theme
   */
  public boolean themeLayerIsVisible(String th, int l)
  {
    boolean bLayerVisible = false;

    for (int i = 0; i < m_themes.size(); i++)
    {
      Theme thFile = m_themes.elementAt(i);
      if (thFile.getName().equals(th))
      {
        int[] tab = thFile.getVisibleLayer();
        boolean trouve = false;
        for (int j = 0; j < tab.length && !trouve; j++)
        {
          if (l==tab[j])
          {
            bLayerVisible=true;
            trouve = true;
            j = tab.length;
          }
        }
        i = m_themes.size();
      }
    }
    return bLayerVisible;
  }

  public String getThemeLayersAsString(String strTh)
  {
    if (m_themes.size()==0)
      return "";
    else
    {
      StringBuffer sbTheme = new StringBuffer(20);
      for (int i=0; i<m_themes.size(); i++)
      {
        Theme thFile = m_themes.elementAt(i);
        if (thFile.getName().equals(strTh))
        {
          int[] tab = thFile.getVisibleLayer();
          for (int j = 0; j < tab.length; j++) sbTheme.append(tab[j]+",");
          i = m_themes.size();
        }
      }
      // An unknown theme name leaves the buffer empty, hence the length check.
      if (sbTheme.length() > 0) sbTheme.deleteCharAt(sbTheme.length()-1);
      return sbTheme.toString();
    }
  }

  /** Mise à jour liste Layer **/
  public void clearThemesLayersToDisplay()
  {
    synchronized (m_themes)
    {
      for (int i = 0; i < m_themes.size(); i++)
      {
        Theme t = m_themes.elementAt(i);
        t.setAllLayerVisibility(false);
      }
    }
  }

  public void setThemeLayerVisibility(String s, int l, boolean val)
  {
    for(int i = 0; i <m_themes.size(); i++)
    {
      Theme t = m_themes.elementAt(i);
      if (t.getName().equals(s))
      {
        t.setVisibleLayerList(l,val);
        i = m_themes.size();
      }
    }
  }

  public void setThemeLayerVisibility(String theme, String l, boolean val)
  {
    for(int i = 0; i <m_themes.size(); i++)
    {
      Theme t = m_themes.elementAt(i);
      if (t.getName().equals(theme))
      {
        StringTokenizer st = new StringTokenizer(l, ",");
        while(st.hasMoreTokens())
          t.setVisibleLayerList(Integer.parseInt(st.nextToken()),val);
        i = m_themes.size();
      }
    }
  }

  public void setThemeVisibility(String name, boolean val)
  {
    for(int i = 0; i <m_themes.size(); i++)
    {
      Theme t = m_themes.elementAt(i);
      if (t.getName().equals(name))
      {
        t.setVisibility(val);
        i = m_themes.size();
      }
    }
  }

  public void setThemeAddPropertie(String name, String cle, String valeur)
  {
    for (int i = 0; i <m_themes.size(); i++)
    {
      Theme t = m_themes.elementAt(i);
      if (t.getName().equals(name))
      {
        // Theme parameters are stored under the key with a leading "_". getThemeParamValue adds
        // the same prefix, and getThemeParam strips it.
        t.setParam("_" + cle,valeur);
        i = m_themes.size();
      }
    }
  }

  public void setThemeProperties(String name, Properties props)
  {
    for(int i = 0; i < m_themes.size(); i++)
    {
      Theme t = m_themes.elementAt(i);
      if (t.getName().equals(name))
      {
        t.setProperties(props);
        i = m_themes.size();
      }
    }
  }

  public void addTheme(String n, String l)
  {
    addTheme(n,l,"");
  }

  public void addTheme(String name, String layer, String select)
  {
    addThemeInternal(name,layer,select);
  }

  public void removeTheme(String name)
  {
    Theme t = getTheme(name);
    if (t!=null) m_themes.remove(t);
  }

  public void removeAllTheme()
  {
    if (m_themes!=null) m_themes.removeAllElements();
  }

  private void addThemeInternal(String name, String layer, String select)
  {
    if (name==null) return;

    StringTokenizer stI = new StringTokenizer(name,";");
    StringTokenizer stV = new StringTokenizer(select==null ? "" : select,";");
    StringTokenizer stL = new StringTokenizer(layer==null ? "" : layer,";");
    while(stI.hasMoreTokens())
    {
      String n = stI.nextToken();
      boolean ok = true;
      if(n==null || n.equals("")) ok = false;
      // No theme is created at all when the layer list is null or empty. Names already present, or
      // empty, are skipped.
      if(layer==null || layer.equals("")) ok = false;

      if(ok && getTheme(n)==null)
      {
        Theme t = new Theme();
        t.setName(n);

        String ly = null;
        // Layer lists and selection lists are taken in the same ';' order as the names.
        if(stL.hasMoreTokens()) ly = stL.nextToken();
        t.setLayerOrder(ly);

        String vi = null;
        if (stV.hasMoreTokens()) vi = stV.nextToken();
        if (vi!=null)
          t.setVisibleLayerList(vi,true);
        m_themes.addElement(t);
      }
    }
  }

  public String getThemeParamValue(String name, String cle)
  {
    String value = null;
    Theme t = getTheme(name);
    if (t!=null)
    {
      Properties props = t.getProperties();
      if (props != null)
      {
        value = props.getProperty("_" + cle);
      }
    }
    return value;
  }

  public List getThemeParam(String nameTheme)
  {
    Theme t = getTheme(nameTheme);
    List param = new ArrayList();
    if (t!=null)
    {
      Properties props = t.getProperties();
      Enumeration keys = props.keys();
      while (keys.hasMoreElements())
      {
        String key = (String) keys.nextElement();
        if (key.startsWith("_"))
        {
          key = key.substring(1,key.length());
        }
        param.add(key);
      }
    }
    return param;
  }

  public Properties getThemeProperties(String nameTheme)
  {
    Theme t = getTheme(nameTheme);
    Properties props = null;
    if (t!=null) props = t.getProperties();
    return props;
  }

  private Theme getTheme(String name)
  {
    Theme theme = null;
    if (m_themes!= null)
    {
      Enumeration e = m_themes.elements();
      while (e.hasMoreElements() && theme==null)
      {
        Theme t = (Theme) e.nextElement();
        if (t.getName().equals(name)) theme = t;
      }
    }
    return theme;
  }

  /** Charge l'image d'accueil.*/
  private void splash(String splash)
  {
    // Null means the "default" splash, and "nosplash" disables it.
    if (splash==null) splash = "default";
    if (splash!=null && !splash.equals("nosplash"))
    {
      try
      {
        // Recupere l'image
        BufferedImage image = LoaderV2.loadImage(m_strServlet,"SPLASH",splash);

        // Calcule l'echelle a appliquer
        double dFactor = Math.min((double)m_w/image.getWidth(),(double)m_h/image.getHeight());
        if (dFactor > 1) dFactor = 1;

        int newWidth = (int)(image.getWidth()*dFactor);
        int newHeight =(int)(image.getHeight()*dFactor);

        // A very thin image can round to 0 px on one side, and getScaledInstance rejects a zero
        // size, so such an image is not drawn.
        if (newWidth!=0 && newHeight!=0)
        {
          // Applique echelle, et dessine l'image au centre du composant.
          Image tempImage = image.getScaledInstance(newWidth,newHeight,java.awt.Image.SCALE_SMOOTH);
          m_image = new BufferedImage(m_w,m_h,BufferedImage.TYPE_INT_RGB);
          Graphics2D g2D = m_image.createGraphics();
          g2D.drawImage(tempImage,(m_w-newWidth)/2,(m_h-newHeight)/2,null);
          m_image.flush();
          repaint();
        }
      }
      catch (Exception e)
      {
        // Any failure leaves m_image as it was.
        System.err.println("Exception during splash image download. This image will not be displayed.");
      }
    }
  }

  public void setBackgroundImage(String bgimage)
  {
    if (bgimage!=null)
    {
      try
      {
        // Recupere l'image
        ImageIcon icon = new ImageIcon(getClass().getResource(bgimage));

        if (icon!=null)
        {
          Image image = null;
          int width = icon.getIconWidth();
          int height = icon.getIconHeight();
          int[] pix = new int[width * height];
          PixelGrabber pg = new PixelGrabber(icon.getImage(), 0, 0, width,
              height, pix, 0, width);
          pg.startGrabbing();
          try {
            pg.grabPixels();
          } catch (InterruptedException e) {
          }
          if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
          }

          // Create image & image buffer
          image = Toolkit.getDefaultToolkit().createImage(
              new MemoryImageSource(width, height, pix, 0, width));

          BufferedImage bufferedImage = new BufferedImage(width, height,
              BufferedImage.TYPE_INT_RGB);
          bufferedImage.createGraphics().drawImage(image, 0, 0, null);

          // Calcule l'echelle a appliquer
          double dFactor = Math.min((double)m_w/bufferedImage.getWidth(),(double)m_h/bufferedImage.getHeight());
          if (dFactor > 1) dFactor = 1;

          int newWidth = (int)(bufferedImage.getWidth()*dFactor);
          int newHeight =(int)(bufferedImage.getHeight()*dFactor);

          if (newWidth!=0 && newHeight!=0)
          {
            // Applique echelle, et dessine l'image au centre du composant.
            Image tempImage = bufferedImage.getScaledInstance(newWidth,newHeight,java.awt.Image.SCALE_SMOOTH);
            m_image = new BufferedImage(m_w,m_h,BufferedImage.TYPE_INT_RGB);
            Graphics2D g2D = m_image.createGraphics();
            // White fill, so the margins around the background image are white, unlike the black
            // ones of the splash.
            g2D.setColor(new Color(255, 255, 255));
            g2D.fillRect(0, 0, m_w, m_h);
            g2D.drawImage(tempImage,(m_w-newWidth)/2,(m_h-newHeight)/2,null);
            m_image.flush();
            repaint();
          }
        }
      }
      catch (Exception e)
      {
        System.err.println("Exception during background image download. This image will not be displayed.");
      }
    }
  }

  /** Dessine à l'écran.
   * @param g Contexte graphique.*/
  public void paintComponent(Graphics g)
  {
    if (m_loading)
    {
      // Built fresh on every repaint, so the 5% black veil does not build up over the roughly 20
      // repaints per second requested by the animation thread.
      BufferedImage imLoad = new BufferedImage(m_w,m_h,BufferedImage.TYPE_INT_RGB);
      Graphics2D graph = imLoad.createGraphics();

      if (m_image != null)
        graph.drawImage(m_image, 0, 0, null);

      graph.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.05f));
      graph.setColor(Color.black);
      graph.fillRect(0,0,m_w,m_h);

      drawLoadingBox(graph,getMessage());

      g.drawImage(imLoad,0,0,m_w,m_h, null);
      // The wait cursor is replaced on the first repaint after loading, by the mode cursor chosen
      // in the branch below.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    else if (m_image != null)
    {
      g.drawImage(m_image,0,0,m_w, m_h,null);

      // Dessine la zoombox
      if (m_drawBox)
      {
        g.setColor(Color.red);
        // Rectangle between the press point and the latest drag point, normalised so dragging up
        // or to the left also draws.
        g.drawRect(Math.min(m_posX,m_cX),Math.min(m_posY,m_cY),Math.abs(m_posX-m_cX),Math.abs(m_posY-m_cY));
      }

      // The first set flag in this order picks the cursor. With no mode set, the crosshair is
      // used.
      if (m_zoomin)
        setCursor(m_curZoomIn);
      else if (m_zoomout)
        setCursor(m_curZoomOut);
      else if (m_zoombox)
        setCursor(m_curZoomBox);
      else if (m_info)
        setCursor(m_curSelect);
      else if (m_infoBox)
        setCursor(m_curSelectBox);
      else if (m_selectPoint)
        setCursor(m_curSelectPoint);
      else
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }
    else
    {
      // No image, as after a failed load: the message box alone says why.
      Graphics2D graph = (Graphics2D) g.create();
      drawLoadingBox(graph,getMessage());
      graph.dispose();
      setCursor(Cursor.getDefaultCursor());
    }
  }

  /** Defini le message d'aide
   * @param message Message d'aide*/
  public void setMessage(String message)
  {
    synchronized (this)
    {
      m_strMessage = message;
    }
  }

  /**
   * @return message d'aide*/
  public String getMessage()
  {
    // Returns "" rather than null.
    if (m_strMessage != null)
    {
      synchronized (this)
      {
        return m_strMessage;
      }
    }
    return "";
  }

  /** Permet au composant de sortir des modes
   * open layer (zoom, info, ...).*/
  public void resetMode()
  {
    // Clears the flags and removes the Escape hook. The cursor changes on the next paint.
    unhookKeyListener();
    m_zoombox = false;
    m_drawBox = false;
    m_zoomin = false;
    m_zoomout = false;
    m_info = false;
    m_infoBox = false;
    m_selectPoint = false;
  }

  /** Recharge le carte*/
  public void reload()
  {
    if (m_loading)return;
    // reload leaves the current mode, while reloadArea keeps it.
    resetMode();
    reloadArea();
  }

  /** Ne recharge que la carte.*/
  public void reloadArea()
  {
    if (m_loading)return;
    // Set before the thread starts, so every entry point that checks m_loading ignores clicks,
    // moves and mode changes during the download. The loader thread clears it in finally, even
    // after a failure.
    m_loading = true;
    // Progress restarts at zero so the bar drawn by drawLoadingBox does not show the previous
    // load.
    m_lm.reset();

    if (m_strServlet == null)
    {
      if (messages!=null)
        setMessage(messages.getString("servletError"));
      else
        setMessage("");

      // no animation here: the message is drawn opaque at once
      m_ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
      repaint();
    }
    else
    {
      // Downloads the map image off the event thread. m_loading is cleared when it ends.
      Thread t = new Thread()
      {
        public void run()
        {
          if (messages!=null)
            setMessage(messages.getString("loading"));
          else
            setMessage("");

          try
          {
            m_image = m_loader.loadImageIDsig(m_extends, m_vLayers, m_w, m_h, m_lm,m_SysCoord, m_themes,true);
            // null when the server answered a message instead of an image: a failed load too
            if (m_image == null) throw new LoaderException("No map image");
          }
          catch (Exception e)
          {
            if (messages!=null)
              setMessage(messages.getString("loadError"));
            else
              setMessage("");

            // After a failed load the previous image is dropped, and paintComponent draws only the
            // message until a later load succeeds.
            m_image = null;
          }
          finally
          {m_loading=false;}
        }
      };

      /** Thread d'anim**/
      Thread tAnim = new Thread()
      {
        public void run()
        {
          int iStep = 0;
          // Runs as long as the loader thread lives. (iStep%100)/100 steps the alpha from 0.00 to
          // 0.95 by 0.05 every 50 ms, which is one fade cycle per second.
          while (t.isAlive())
          {
            m_ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)((iStep%100)/100.));
            repaint();
            iStep += 5;

            try
            { Thread.sleep(50);}
            catch (InterruptedException e){}
          }
          // Full opacity once loading is over, so the message is not left half faded.
          m_ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
          repaint();
        }
      };

      t.start();
      tAnim.start();
    }
  }
  
  /**
   * return url
   * @return url
   */
  public String getUrl()
  {
      try {
          if(m_loader==null){
              return null;
          }
          return m_loader.getUrlImageIDsig(m_extends, m_vLayers, m_w, m_h, m_lm,m_SysCoord, m_themes,true);
      }
      catch (RuntimeException e) {
          e.printStackTrace();
      }
      // Also reached when the loader throws a RuntimeException, after the stack trace is printed.
      return null;
  }

  /** Dessine la barre de chargement
   * en bas du composant.
   * @param g Contexte grphique.
   * @param message Message d'aide.*/
  public void drawLoadingBox(Graphics2D g, String message)
  {
    Rectangle2D rect = g.getFontMetrics().getStringBounds(message,g);

    AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    g.setComposite(ac);

    g.setColor(Color.white);
    // Frame centred horizontally, 10 px wider than the text on each side, with its top 40 px plus
    // the text height above the bottom. Example: m_w 400 and text 100 px wide give x=140 and width
    // 120.
    g.fillRect((int)((m_w - rect.getWidth()) / 2) - 10,
               (int)(m_h - rect.getHeight()) - 40,
               (int)rect.getWidth() + 20,
               (int)rect.getHeight() + 10);

    GradientPaint gp = new GradientPaint((float)((m_w - rect.getWidth()) / 2) - 10, 0, Color.white,(float)((m_w + rect.getWidth()) / 2) + 10, 0, new Color(65, 65, 200));
    g.setPaint(gp);
    // The filled width is getProgress() times the frame width, so a progress of 1 fills the frame
    // exactly and 0.5 fills half.
    g.fillRect((int)((m_w - rect.getWidth()) / 2) - 10,
               (int)(m_h - rect.getHeight()) - 40,
               (int)(m_lm.getProgress() * (rect.getWidth() + 20)),
               (int)rect.getHeight() + 10);

    g.setPaint(Color.black);
    g.drawRect((int)((m_w - rect.getWidth()) / 2) - 10,
               (int)(m_h - rect.getHeight()) - 40,
               (int)rect.getWidth() + 20,
               (int)rect.getHeight() + 10);

    // Only the text uses the alpha animated by reloadArea, so the frame and bar stay opaque while
    // the message fades.
    g.setComposite(m_ac);
    g.drawString(message,(int)((m_w - rect.getWidth()) / 2), m_h - 35 - g.getFontMetrics().getDescent());
  }

  /** Applique le cadre d'accueil et
   * recharge la carte.*/
  public void goHome()
  {
    if (m_loading) return;
    if (m_home != null)
    {
      // Copies the coordinates into m_extends instead of assigning m_home, so later moves and
      // zooms leave the home box unchanged.
      m_extends.setBox(m_home.m_xMin, m_home.m_yMin, m_home.m_xMax, m_home.m_yMax);
      this.reload();
      // Mise a jour
      if (ComponentManager.getMap(m_contextComponent)!=null)
        ComponentManager.getMap(m_contextComponent).repaint();
    }
  }

  public Box getHome()
  {
    return m_home;
  }

  public void setHome(Box _home)
  {
    m_home = _home;
  }

  /**Passe l'applet en mode zoombox.*/
  public void zoomBox()
  {
    if (m_loading) return;
    setCursor(m_curZoomBox);
    resetMode();
    hookKeyListener();
    m_zoombox = true;
  }

  /**Passe l'applet en mode zoomin.
   * @param dFactor Facteur de zoom*/
  public void zoomIn(double dFactor)
  {
    if (m_loading) return;
    setCursor(m_curZoomIn);
    // A zero or negative factor falls back to 2.
    m_zoomFactor = (dFactor>0?dFactor:2);
    resetMode();
    hookKeyListener();
    m_zoomin = true;
  }

  /**Passe l'applet en mode zoomout.
   * @param dFactor Facteur de zoom*/
  public void zoomOut(double dFactor)
  {
    if (m_loading) return;
    setCursor(m_curZoomOut);
    m_zoomFactor = (dFactor>0?dFactor:2);
    resetMode();
    hookKeyListener();
    m_zoomout = true;
  }

  /**Passe l'applet en mode information.
   * Click pour sélectionner les objets des calques.*/
  public void showInfo()
  {
    if (m_loading) return;
    setCursor(m_curSelect);
    resetMode();
    hookKeyListener();
    m_info = true;
  }

  /**Passe l'applet en mode information en
   * sélectionnant une boite.*/
  public void showInfoBox()
  {
    if (m_loading) return;
    setCursor(m_curSelectBox);
    resetMode();
    hookKeyListener();
    m_infoBox = true;
  }

  public void selectPoint()
  {
    if (m_loading) return;
    setCursor(m_curSelectPoint);
    resetMode();
    m_selectPoint = true;
    hookKeyListener();
  }

  public void setExtends(Box _extends)
  {
    synchronized (m_extends)
    {
      m_extends = _extends;
      if (ComponentManager.getMap(m_contextComponent)!=null)
        ComponentManager.getMap(m_contextComponent).repaint();
    }
  }

  public Box getExtends()
  {
    synchronized (m_extends)
    {return m_extends;}
  }

  public String getExtendsAsString()
  {
    String tmp="";
    synchronized (m_extends)
    {
      // Format is "xmin,ymin,xmax,ymax", the same order setArea reads.
      tmp = m_extends.m_xMin+","+m_extends.m_yMin+","+
          m_extends.m_xMax+","+m_extends.m_yMax;
    }
    return tmp;
  }

  /**Déplace la carte vers le nord.
   * @param scale Facteur de déplacement.*/
  public void moveNorth(double scale)
  {
    if (m_loading) return;
    // A zero or negative scale falls back to half the box.
    move("N",(scale>0?scale:.5));
  }

  /**Déplace la carte vers le sud.
   * @param scale Facteur de déplacement.*/
  public void moveSouth(double scale)
  {
    if (m_loading) return;
    move("S",(scale>0?scale:.5));
  }

  /**Déplace la carte vers l'est.
   * @param scale Facteur de déplacement.*/
  public void moveEast(double scale)
  {
    if (m_loading) return;
    move("E",(scale>0?scale:.5));
  }

  /**Déplace la carte vers l'ouest.
   * @param scale Facteur de déplacement.*/
  public void moveWest(double scale)
  {
    if (m_loading) return;
    move("W",(scale>0?scale:.5));
  }

  /**Déplace la carte vers le nord-est.
   * @param scale Facteur de déplacement.*/
  public void moveNorthEast(double scale)
  {
    if (m_loading) return;
    move("NE",(scale>0?scale:.5));
  }

  /**Déplace la carte vers le nord-ouest.
   * @param scale Facteur de déplacement.*/
  public void moveNorthWest(double scale)
  {
    if (m_loading) return;
    move("NW",(scale>0?scale:.5));
  }

  /**Déplace la carte vers le sud-est.
   * @param scale Facteur de déplacement.*/
  public void moveSouthEast(double scale)
  {
    if (m_loading) return;
    move("SE",(scale>0?scale:.5));
  }

  /**Déplace la carte vers le sud-ouest.
   * @param scale Facteur de déplacement.*/
  public void moveSouthWest(double scale)
  {
    if (m_loading) return;
    move("SW",(scale>0?scale:.5));
  }

  /**Fonction génerale de déplacement de la carte.
   * @param dir Direction du déplacement
   * @param scale Facteur de déplacement*/
  public void move(String dir, double scale)
  {
    if (m_loading) return;

    double xOffset = 0,yOffset = 0;

    // "N" moves up by a positive y offset and "E" by a positive x offset, and a compound such as
    // "NE" matches both. Example: height 1000 and scale .5 shift by 500 units. A direction that
    // matches nothing changes nothing and does not reload.
    if (dir.startsWith("N")) yOffset = m_extends.getHeight()*scale;
    if (dir.startsWith("S")) yOffset = m_extends.getHeight()*-scale;
    if (dir.endsWith("E")) xOffset = m_extends.getWidth()*scale;
    if (dir.endsWith("W")) xOffset = m_extends.getWidth()*-scale;

    if (xOffset!=0 || yOffset!=0)
    {
      m_extends.translate(xOffset, yOffset);
      reloadArea();

      // Mise a jour
      if (ComponentManager.getMap(m_contextComponent)!=null)
        ComponentManager.getMap(m_contextComponent).repaint();
    }
  }

  /** Fixe la carte à un cadre au format xmin,ymin,xmax,ymax.*/
  public void setArea(String s)
  {
    if (m_loading) return;
    // Needs four comma-separated numbers. Fewer throws NoSuchElementException, and a non-number
    // throws NumberFormatException.
    StringTokenizer st = new StringTokenizer(s,",");
    m_extends = Tools.setBoxArea(Double.parseDouble(st.nextToken()),
                           Double.parseDouble(st.nextToken()),
                           Double.parseDouble(st.nextToken()),
                           Double.parseDouble(st.nextToken()),m_w,m_h);
    reloadArea();

    // Mise a jour
    if (ComponentManager.getMap(m_contextComponent)!=null)
      ComponentManager.getMap(m_contextComponent).repaint();
  }

  public BufferedImage getImage()
  {return m_image;}

  public void setSelectionSize(int dAX)
  {m_dSelectionSize = dAX;}

  public void setSelectionLayers(String layer)
  {
    // Replaces the whole list. Non-numeric ids are skipped without notice.
    m_selectionLayer = new Vector();
    if (layer!=null)
    {
      StringTokenizer st = new StringTokenizer(layer,",");
      while (st.hasMoreTokens())
      {
        try
        {m_selectionLayer.addElement(new Integer(st.nextToken()));}
        catch (NumberFormatException ne){}
      }
    }
  }

  public void addSelectionTheme(String theme)
  {
    if (m_selectionTheme==null) m_selectionTheme = new Vector();
    if (theme!=null)
    {
      Theme t = getTheme(theme);
      if (t!= null)
      {
        // Themes are compared by name, so adding one twice keeps a single entry.
        boolean contains = false;
        for(int i = 0; i < m_selectionTheme.size(); i++)
        {
          Theme currenTheme = m_selectionTheme.get(i);
          if (t.getName().equals(currenTheme.getName()))
          {
            contains = true;
            break;
          }
        }
        if (!contains) m_selectionTheme.add(t);
      }
      else System.out.println("Le theme "+theme+" est inconnue.");
    }
  }

  public void removeSelectionTheme(String theme)
  {
    if (m_selectionTheme!=null)
    {
      for(int i = 0; i < m_selectionTheme.size(); i++)
      {
        Theme currenTheme = m_selectionTheme.get(i);
        if (theme.equals(currenTheme.getName()))
        {
          m_selectionTheme.remove(currenTheme);
          return;
        }
      }
    }
  }

  public void clearSelectionTheme()
  {
    if (m_selectionTheme!=null)
    {
      m_selectionTheme.clear();
      m_selectionTheme = new Vector();
    }
  }

  /** Methode d'ajout de listener
   * @param listener listener **/
  public void addListenerSelection(IIDsigCartoSelectionListener listener)
  {
    // A listener already registered is not added again. Listeners are called in the order they
    // were added.
    if(!m_listeners.contains(listener))m_listeners.add(listener);
  }

  /** Methode de suppression de listener
   * @param listener listener **/
  public void removeListenerSelection(IIDsigCartoSelectionListener listener)
  {
    m_listeners.remove(listener);
  }

  protected void fireSelectionEvent(IDsigCartoSelectionEvent evnt)
  {
    for(int i = 0; i < m_listeners.size(); i++)
      ((IIDsigCartoSelectionListener) m_listeners.get(i)).selection(evnt);
  }

  /** Listener du clavier **/
  protected AWTEventListener m_awtEventListener =new java.awt.event.AWTEventListener()
  {
    public void eventDispatched(java.awt.AWTEvent e)
    {
      if (e instanceof KeyEvent)
      {
        if( ((KeyEvent)e).getKeyCode() == KeyEvent.VK_ESCAPE)
        {
          // Escape leaves any mode and sends a SELECT_CANCEL event with no source and no data.
          unhookKeyListener();
          resetMode();
          repaint();
          fireSelectionEvent(new IDsigCartoSelectionEvent(IDsigCartoSelectionEvent.SELECT_CANCEL,null,null,null));
        }
      }
    }
  };

  protected void hookKeyListener()
  {
    // Registered on the Toolkit, so Escape is seen from any component of the application while a
    // mode is active, not only when the map has focus.
    Toolkit.getDefaultToolkit().addAWTEventListener(m_awtEventListener,AWTEvent.KEY_EVENT_MASK);
  }

  protected void unhookKeyListener()
  {
    Toolkit.getDefaultToolkit().removeAWTEventListener(m_awtEventListener);
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {
    setLayout(new java.awt.BorderLayout());

    setBackground(new java.awt.Color(255, 255, 255));
  }

  /**
   * Returns a new Box. The coordinates are in map units, width and height in pixels.
   */
  private Box setBoxArea(double x_mini, double y_mini,
                         double x_maxi, double y_maxi, int width, int height)
{
  Box cadre = new Box(x_mini,y_mini,x_maxi,y_maxi);
  double dWidth,dHeight;

  // Grows one side so the box matches the component's width:height while keeping its centre, so it
  // never crops. Example: a 100x100 box for a 400x200 component becomes 200x100.
  if ((width/cadre.getWidth())>(height/cadre.getHeight()))
  {
    //ajuster la largeur sur la longeur
    dWidth = cadre.getHeight() * ((double)width/(double)height);
    dHeight = cadre.getHeight();
  }
  else
  {
    //ajuster la longeur sur la largeur
    dWidth = cadre.getWidth();
    dHeight= cadre.getWidth() * ((double)height / (double)width);
  }

  cadre.setBox(
    cadre.getCenterX() - dWidth/2.0, cadre.getCenterY() - dHeight/2.0,
    cadre.getCenterX() + dWidth/2.0, cadre.getCenterY() + dHeight/2.0);
  
  return cadre;
  }
  
  /**
   * Mouse handler. Every action converts pixels to map units from the current m_extends and does
   * nothing while a load runs.
   */
  private static class ClicListener extends MouseAdapter
  {
      private final IDsigCarto carto;

    private ClicListener(IDsigCarto carto)
    {
      this.carto = carto;
    }
    
    public void mouseClicked(MouseEvent evnt)
    {
      if (carto.m_loading)return;

      int cX = evnt.getX();
      int cY = evnt.getY();

      // The box is first re-fitted to the component's aspect ratio, so a single scale per axis
      // converts the click consistently.
      carto.m_extends = carto.setBoxArea(carto.m_extends.m_xMin,
                                carto.m_extends.m_yMin,
                                carto.m_extends.m_xMax,
                                carto.m_extends.m_yMax,carto.m_w,carto.m_h);

      // Pixels per map unit on each axis. After the re-fit above, both are about equal. With 500
      // px over 1000 units, valX is 0.5, and a click at x=100 maps to xMin+200.
      double valX = carto.m_w/carto.m_extends.getWidth();
      double valY = carto.m_h/carto.m_extends.getHeight();
      double valMap=0;

      if(valX<valY) valMap = valX;
      else valMap = valY;

      double dX = carto.m_extends.m_xMin + cX/valX;
      // Screen y grows downward while map y grows upward, so y is measured down from yMax.
      double dY = carto.m_extends.m_yMax - cY/valY;

      if (carto.m_zoomin)
      {
        // Zoom in keeps the clicked point as the new centre and divides width and height by
        // m_zoomFactor. A factor of 2 halves each side.
        double xmin = dX - 0.5*(carto.m_extends.getWidth()/carto.m_zoomFactor);
        double xmax = dX + 0.5*(carto.m_extends.getWidth()/carto.m_zoomFactor);
        double ymin = dY - 0.5*(carto.m_extends.getHeight()/carto.m_zoomFactor);
        double ymax = dY + 0.5*(carto.m_extends.getHeight()/carto.m_zoomFactor);

        carto.m_extends.setBox(xmin,ymin,xmax,ymax);
      }
      else if (carto.m_zoomout)
      {
        // Zoom out multiplies instead, so a factor of 2 doubles each side around the clicked
        // point.
        double xmin = dX - 0.5*(carto.m_extends.getWidth()*carto.m_zoomFactor);
        double xmax = dX + 0.5*(carto.m_extends.getWidth()*carto.m_zoomFactor);
        double ymin = dY - 0.5*(carto.m_extends.getHeight()*carto.m_zoomFactor);
        double ymax = dY + 0.5*(carto.m_extends.getHeight()*carto.m_zoomFactor);

        carto.m_extends.setBox(xmin,ymin,xmax,ymax);
      }
      else if (carto.m_info)
      {
        // The click tolerance m_dSelectionSize is in pixels. Dividing by valMap turns it into map
        // units: 2 px at 0.5 px per unit gives 4 units.
        Vector selected = carto.m_loader.select(new Point2D.Float((float)dX,(float)dY),carto.m_selectionLayer,carto.m_selectionTheme,carto.m_dSelectionSize/valMap);
        // SELECT_VALUES carries the Vector returned by the selection, SELECT_POINT a single map
        // point, and SELECT_CANCEL is sent on Escape.
        carto.fireSelectionEvent(new IDsigCartoSelectionEvent(IDsigCartoSelectionEvent.SELECT_VALUES,(IDsigCarto)evnt.getSource(),null,selected));
      }
      else if (carto.m_selectPoint)
      {
        // Point selection is one-shot. The event carries the clicked map point, then the mode ends
        // and the Escape hook is removed.
        carto.fireSelectionEvent(new IDsigCartoSelectionEvent(IDsigCartoSelectionEvent.SELECT_POINT,(IDsigCarto)evnt.getSource(),null,new Point2D.Float((float)dX,(float)dY)));
        carto.m_selectPoint = false;
        carto.unhookKeyListener();
        carto.repaint();
      }

      // The zoom flags stay set after a click. Each later click zooms again until another mode is
      // chosen, resetMode runs or Escape is pressed.
      if (carto.m_zoomin || carto.m_zoomout)
      {
        // Recharge
        carto.reloadArea();

        // Mise a jour de la echelle
        if (ComponentManager.getMap(carto.m_contextComponent)!=null)
          ComponentManager.getMap(carto.m_contextComponent).repaint();
      }
    }

    public void mousePressed(MouseEvent evnt)
    {
      if (carto.m_loading)return;

      if (carto.m_zoombox || carto.m_infoBox)
      {
        // Press point of the box. m_drawBox makes paintComponent draw the rubber band until
        // release.
        carto.m_cX = evnt.getX();
        carto.m_cY = evnt.getY();
        carto.m_drawBox = true;
      }
    }

    /**
     * Converts the press point (m_cX, m_cY) and the given release point to map units, then
     * reshapes the box to the component's aspect ratio around its centre.
     */
    private Box getBox(int cX, int cY)
    {
      double valX = carto.m_w/carto.m_extends.getWidth();
      double valY = carto.m_h/carto.m_extends.getHeight();

      double dX1 = carto.m_extends.m_xMin + carto.m_cX/valX;
      double dY1 = carto.m_extends.m_yMax - carto.m_cY/valY;
      double dX2 = carto.m_extends.m_xMin + cX/valX;
      double dY2 = carto.m_extends.m_yMax - cY/valY;

      // min and max order the corners, so dragging in any direction gives a box with xMin below
      // xMax and yMin below yMax.
      Box box = new Box(Math.min(dX1,dX2),Math.min(dY1,dY2),Math.max(dX1,dX2),Math.max(dY1,dY2));
      double dWidth,dHeight;

      if ((carto.m_w/box.getWidth())>(carto.m_h/box.getHeight()))
      {
        //ajuster la largeur sur la longeur
        dWidth = box.getHeight() * ((double)carto.m_w/(double)carto.m_h);
        dHeight = box.getHeight();
      }
      else
      {
        //ajuster la longeur sur la largeur
        dWidth = box.getWidth();
        dHeight= box.getWidth() * ((double)carto.m_h / (double)carto.m_w);
      }

      box.setBox(
        box.getCenterX() - dWidth/2.0, box.getCenterY() - dHeight/2.0,
        box.getCenterX() + dWidth/2.0, box.getCenterY() + dHeight/2.0);
        return box;
    }

    public void mouseReleased(MouseEvent evnt)
    {
      if (carto.m_loading)return;
      carto.m_extends = carto.setBoxArea(carto.m_extends.m_xMin,
                                carto.m_extends.m_yMin,
                                carto.m_extends.m_xMax,
                                carto.m_extends.m_yMax,carto.m_w,carto.m_h);
      if (carto.m_zoombox || carto.m_infoBox)
      {
        carto.m_drawBox = false;
        int cX = evnt.getX();
        int cY = evnt.getY();
        // Both coordinates must differ from the press point. A release on the press point, or on
        // its row or column, does nothing, which keeps the box from having zero width or height.
        if (cX!=carto.m_cX && cY!=carto.m_cY)
        {
          if (carto.m_zoombox)
          {
            carto.m_extends.setBox(getBox(cX,cY));

            // Recharge la carte
            carto.reloadArea();
            // Mise a jour de la echelle
            if (ComponentManager.getMap(carto.m_contextComponent)!=null)
              ComponentManager.getMap(carto.m_contextComponent).repaint();
          }
          else if (carto.m_infoBox)
          {
            Box resultat = getBox(cX,cY);
            Vector selected = carto.m_loader.selectBox(resultat,carto.m_selectionLayer,carto.m_selectionTheme);
            carto.fireSelectionEvent(new IDsigCartoSelectionEvent(IDsigCartoSelectionEvent.SELECT_VALUES,(IDsigCarto)evnt.getSource(),null,selected));
            carto.repaint();
          }
        }
      }
    }
  }
    
  /**
   * Tracks the drag point for the rubber band drawn in the box modes.
   */
  private static class DragListener extends MouseMotionAdapter
  {
      private final IDsigCarto carto;
    
    private DragListener(IDsigCarto carto)
    {
      this.carto = carto;
    }
    
    public void mouseDragged(MouseEvent evnt)
    {
      if (carto.m_loading)return;

      if (carto.m_zoombox || carto.m_infoBox)
      {
        // Latest drag point, updated only in the two box modes.
        carto.m_posX = evnt.getX();
        carto.m_posY = evnt.getY();
        carto.repaint();
      }
    }
  }

}
