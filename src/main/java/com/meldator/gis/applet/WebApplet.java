package com.meldator.gis.applet;

import com.meldator.gis.common.Box;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;

public class WebApplet extends JApplet {

    /**
     * Returned by getAppletInfo.
     */
    static final String INFO = "IDsig Applet V2.0";
    /**
     * L'instance de l'applet
     */
    private WebApplet m_main = this;

    /**
     * le systeme de coordonnees, si != null il déléguera les calculs de
     * coordonnées a la lib de ces services
     *
     */
    String m_SysCoord = null;

    /**
     * Le Message reçu
     */
    private String m_strMessage = "";
    private String m_strServlet = null;
    /**
     * Le rectangle d'affichage en coordonnees réelles
     */
    Box m_extends = new Box();
    /**
     * Le rectangle home en coordonnees réelles
     */
    private Box m_home = null;
    /**
     * L'identifiant de la carte
     */
    private int m_iMap = -1;
    /**
     * La liste de chaines de caracteres correspondant aux localisations
     * reconnues par le systeme.
     */
    private Vector m_vPropsLocalisations = null;
    Vector m_vLayers = null;  // Liste des calques
    // Taille de l'image à afficher
    int m_w = 0;
    int m_h = 0;
    private double m_zoomFactor = 1.5;
    /**
     * The selection tolerance in screen pixels, turned into map units at click time.
     */
    private double m_dSelectionSize = 2.0;
    // Drapeaux de commande
    public volatile boolean m_loading = false;

    private boolean m_zoombox = false;
    private boolean m_drawBox = false;
    private boolean m_zoomin = false;
    private boolean m_zoomout = false;
    private boolean m_info = false;
    // Position des poins du rectangle zoom  rouge
    private int m_cX = 0;
    private int m_cY = 0;
    private int m_posX = 0;
    private int m_posY = 0;
    BufferedImage m_image = null;
    /**
     * Starts fully transparent. The loading animation replaces it on each step.
     */
    AlphaComposite m_ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f);
    LoadMonitor m_lm = new LoadMonitor();
    /**
     * Varaibles pour la prise de controle des informations retournees par le
     * servlet
     */
    protected String m_selectionServlet;
    protected String m_servletTarget;
    private Vector m_selectionLayer = new Vector();
    // Resource bundle
    ResourceBundle messages = null;
    // Management de l'agregation des thèmes
    Vector m_themes;    // Theme en cours de traitement
    /**
     * The key under which this applet is registered in AppletManager. destroy removes it with the
     * same key.
     */
    private String m_contextApplet = "IDsig";  // Contexte par defaut
    LoaderV2 m_loader;

    /**
     * le lanceur - initialisation -
     */
    public void init() {
        try {

            m_themes = new Vector();

            // The size is read once here. Later drawing and coordinate maths use these values, not
            // the current bounds.
            m_w = (int) getBounds().getWidth();
            m_h = (int) getBounds().getHeight();
            // S'instancie dans une resource bundle
            try {
                messages = ResourceBundle.getBundle("com.meldator.gis.applet.resources.IdWeb");
            } catch (MissingResourceException e) {
                System.err.println("Resource bundle not found");
            }
            // Regarde si un contexte a été demandé
            String context = getParameter("context");
            if (context != null) {
                m_contextApplet = context;
            }
            // Enregistre l'applet dans son contexte
            AppletManager.addMain(this, m_contextApplet);
            // Regarde si le theme est demande a l'initialisation.
            addTheme(getParameter("theme"), getParameter("orderThemeLayer"), getParameter("startThemeLayer"));
            // Servlet de loading
            m_strServlet = formatServlet(getParameter("servlet"));
            getParameter("layers");
            getParameter("toolbar");
            // Prise de controle sur la selection
            m_selectionServlet = getParameter("selectionServlet");
            setSelectionLayers(getParameter("selectionLayer"));

            m_servletTarget = getParameter("target");
            if (m_servletTarget == null) {
                m_servletTarget = "_blank";
            }

            // Creation du loader
            m_loader = new LoaderV2(m_strServlet);

            // Chargement du splash si different de nosplash
            String splashimage = getParameter("splash");
            if (splashimage == null) {
                splashimage = "default";
            }
            if (splashimage != null && !splashimage.equals("nosplash")) {
                try {
                    BufferedImage image = LoaderV2.loadImage(m_strServlet, "SPLASH", splashimage);
                    // Rescale de l'image pour coller a l'applet
                    double factor = Math.min((double) m_w / (double) image.getWidth(), (double) m_h / (double) image.getHeight());
                    if (factor > 1.0) { // Pas d'amplification
                        factor = 1.0;
                    }
                    int ww = (int) (image.getWidth() * factor);
                    int hh = (int) (image.getHeight() * factor);

                    // Creation de l'image redimensionnee et centree
                    if (ww != 0 && hh != 0) {
                        Image rescaledImage = image.getScaledInstance(ww, hh, Image.SCALE_SMOOTH);
                        m_image = new BufferedImage(m_w, m_h, BufferedImage.TYPE_INT_RGB);
                        m_image.createGraphics().drawImage(rescaledImage, (m_w - ww) / 2, (m_h - hh) / 2, null);
                        m_image.flush();

                        // Set the new image and force a repaint
                        repaint();
                    }
                } catch (Exception e) {
                    System.err.println("Exception during splash image download. This image will not be displayed.");
                }
            }

            // Démarre les listeners souris
            addMouseListener(new ClicListener(this));
            addMouseMotionListener(new DragListener(this));
            // Recupere le id de la carte selectionnee
            m_iMap = LoaderV2.loadMapId(m_strServlet);
            // Recupere la liste des calques
            m_vLayers = LoaderV2.loadLayers(m_strServlet);
            // Recupere la liste des localisations et construit 
            // la liste des propriétés de localisations
            m_vPropsLocalisations = LoaderV2.loadLocalisations(m_strServlet);
            // Regarde le order de loading
            String order = getParameter("orderLayer");
            String start = getParameter("startLayer");
            if (start == null) {
                start = "";
            }
            // Construit l'ordre des calques

            if (order != null) {
                setLayerOrder(order);
            } else if (!start.equals("*")) {
                setLayerOrder(start);
            }
            // nettoie la liste des visibilités
            clearLayersToDisplay();
            // "*" shows every layer
            if (start.equals("*")) {
                setLayersToDisplay();
                start = "";
            }
            // Affiche les calques demandés dans les élements de start
            StringTokenizer st = new StringTokenizer(start, ",");
            while (st.hasMoreTokens()) {
                setVisibilityLayer(Integer.parseInt(st.nextToken()), true);
            }
            // Regarde s'il y a une startArea
            String startArea = getParameter("startArea");
            // startArea takes precedence over the first localisation. Both set the home box and
            // start the first load.
            if (startArea != null) {
                m_extends = Tools.setBoxArea(startArea, m_w, m_h);
                m_home = new Box();
                m_home.setBox(m_extends);
                // The map panel is told about the new extent before the load starts.
                if (AppletManager.getMap(m_contextApplet) != null) {
                    AppletManager.getMap(m_contextApplet).update();
                }
                reloadArea();
            } else if (!(m_vPropsLocalisations.isEmpty()) && m_iMap != -1) {
                // drop sur la 1ere vue
                m_extends = new Box();
                // Set l'area et lance l'actualisation
                m_home = new Box();

                setLocalisationArea(0);
                m_home.setBox(m_extends);
                if (AppletManager.getMap(m_contextApplet) != null) {
                    AppletManager.getMap(m_contextApplet).update();
                }
                reloadArea();
            } else if (m_iMap == -1) {
                // pas de carte disponible
                if (messages != null) {
                    setMessage(messages.getString("noMap"));
                } else {
                    setMessage("");
                }
            } else if (m_vPropsLocalisations.isEmpty()) {
                if (messages != null) {
                    setMessage(messages.getString("noHome"));
                } else {
                    setMessage("");
                }
            }
            // Test de l'info applet
            String info = getParameter("info");
            if (info == null) {
                info = "No";
            }

            if (info.equalsIgnoreCase("yes")) {
                showConfiguration();
            }
        } catch (LoaderException e) {
            System.out.println("Erreur WebApplet.init():" + e);
            e.printStackTrace();
        }
    }

    public void showConfiguration() {
        System.out.println("Context............. = " + m_contextApplet);
        System.out.println("Themes.............. = " + m_themes);
        System.out.println("Servlet............. = " + m_strServlet);
        System.out.println("Target.............. = " + m_servletTarget);
        System.out.println("Layers.............. = " + m_vLayers);
        if (m_selectionServlet != null) {
            System.out.println("ServletSelection.... = " + m_selectionServlet);
        }
        System.out.println("SelectionLayer...... = " + m_selectionLayer);
        System.out.println("StartArea........... = " + m_home);
    }

    public void start() {
    }

    /**
     * Pour arrêter le processus
     */
    public void destroy() {
        // Unregisters with the same context key that init used.
        AppletManager.removeMain(m_contextApplet);
    }

    /**
     * Redefinit la methode paint();
     */
    public void paint(Graphics g) {
        if (m_loading) {
            // The frame is built in a fresh off-screen buffer on each paint. Because of that, the
            // 5% black veil is not cumulative across repaints.
            BufferedImage off = new BufferedImage(m_w, m_h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = off.createGraphics();
            // Efface fond sur la version O
            if (m_image != null) { // reaffichage de l'image
                g2d.drawImage(m_image, 0, 0, null);
            }
            // Assombri Image
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .05f));
            g2d.setColor(Color.black);
            g2d.fillRect(0, 0, m_w, m_h);
            // Dessin du message
            drawLoadingBox(g2d, getMessage());
            // Affichage a l'écran à partir de off
            g.drawImage(off, 0, 0, m_w, m_h, null);
            // Change le cursor
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else {
            if (m_image != null) {
                g.drawImage(m_image, 0, 0, m_w, m_h, null);

                if (m_drawBox) {
                    // Rectangle de zoom en rouge
                    g.setColor(Color.red);
                    // min and abs keep the width and height positive when the drag goes up or left
                    // of the press point.
                    g.drawRect(Math.min(m_posX, m_cX), Math.min(m_posY, m_cY),
                            Math.abs(m_posX - m_cX), Math.abs(m_posY - m_cY));
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            } else {
                // No image, as after a failed load: the message box alone says why.
                Graphics2D g2d = (Graphics2D) g.create();
                drawLoadingBox(g2d, getMessage());
                g2d.dispose();
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    // Dessin de la boîte d'attente
    public void drawLoadingBox(Graphics2D g2d, String message) {
        Rectangle2D rect = g2d.getFontMetrics().getStringBounds(message, g2d);

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        g2d.setColor(Color.white);
        // The box is the text width plus 20, centred horizontally. Its top is at m_h - textHeight
        // - 40 and its height is textHeight + 10, so its bottom sits 30 pixels above the applet
        // bottom. For example, text 100 wide in a 400-wide applet gives a box from x 140 to x 260.
        g2d.fillRect((int) ((m_w - rect.getWidth()) / 2) - 10, (int) (m_h - rect.getHeight()) - 40, (int) rect.getWidth() + 20, (int) rect.getHeight() + 10);
        g2d.setPaint(new GradientPaint((float) ((m_w - rect.getWidth()) / 2) - 10.0f, 0.0f, Color.white, (float) ((m_w + rect.getWidth()) / 2) + 10.0f, 0.0f, new Color(65, 65, 200)));
        // The gradient fill covers m_lm.getProgress() times the box width, so a progress of 0.5
        // fills half of it.
        g2d.fillRect((int) ((m_w - rect.getWidth()) / 2) - 10, (int) (m_h - rect.getHeight()) - 40, (int) (m_lm.getProgress() * (rect.getWidth() + 20)), (int) rect.getHeight() + 10);
        g2d.setPaint(Color.black);
        g2d.drawRect((int) ((m_w - rect.getWidth()) / 2) - 10, (int) (m_h - rect.getHeight()) - 40, (int) rect.getWidth() + 20, (int) rect.getHeight() + 10);

        // The text is drawn with the alpha that the animation thread changes, which makes it fade
        // in repeatedly.
        g2d.setComposite(m_ac);
        g2d.drawString(message, (int) ((m_w - rect.getWidth()) / 2), m_h - 35 - g2d.getFontMetrics().getDescent());
    }

    // setter m_strMessage
    public void setMessage(String message) {
        synchronized (this) {
            m_strMessage = message;
        }
    }

    // getter m_strMessage
    public String getMessage() {
        String msg;
        synchronized (this) {
            msg = m_strMessage;
        }
        return msg;
    }

    // setter Extends
    public void setExtends(Box b) {
        synchronized (m_extends) {
            m_extends = b;
        }
    }

    // getter Extends
    public Box getExtends() {
        Box box;
        synchronized (m_extends) {
            box = m_extends;
        }
        return box;
    }

    // getter Extends
    public String getExtendsAsString() {
        String sBox;
        synchronized (m_extends) {
            sBox = "" + m_extends.m_xMin + "," + m_extends.m_yMin + "," + m_extends.m_xMax + "," + m_extends.m_yMax;
        }
        return sBox;
    }

    // getter Layers to display
    public String getLayersAsString() {
        String buffer;
        synchronized (m_vLayers) {
            StringBuffer sb = new StringBuffer("");
            // true means nothing has been written yet, so every id except the first gets a leading
            // comma. For example, visible ids 3 and 7 give "3,7". The result is an empty string
            // when no layer is visible.
            boolean smthgVisible = true;    // On ajoute une , avant si necessaire
            for (int i = 0; i < m_vLayers.size(); i++) {
                Layer clq = (Layer) m_vLayers.elementAt(i);
                if (clq.isVisible()) {   // Seulement les calques visibles
                    if (smthgVisible) {
                        sb.append(clq.getId());
                        smthgVisible = false;
                    } else {
                        sb.append("," + clq.getId());
                    }
                }
            }
            buffer = sb.toString();
        }
        return buffer;

    } // Fin de la methode getLayersAsString()


    // i == index du calque dans la liste
    public boolean layerIsVisible(int i) {
        boolean visible;
        synchronized (m_vLayers) {
            // i is a position in m_vLayers, which setLayerOrder may have reordered, not a layer
            // id.
            visible = ((Layer) m_vLayers.elementAt(i)).isVisible();
        }
        return visible;
    }

    // Getter Themes list
    public String getThemeListAsString() {
        // This early return is needed because deleteCharAt below would get index -1 on an empty
        // buffer.
        if (m_themes.size() == 0) {
            return "";
        } // Rien  n'est a retourner
        StringBuffer sb = new StringBuffer(20);
        for (int i = 0; i < m_themes.size(); i++) {
            Theme theme = (Theme) m_themes.elementAt(i);
            String themename = theme.getName();
            sb.append(themename + ",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public boolean themeLayerIsVisible(String themeName, int layerOrder) {
        boolean visible = false;
        for (int i = 0; i < m_themes.size(); i++) {
            Theme theme = (Theme) m_themes.elementAt(i);
            if (theme.getName().equals(themeName)) {
                int[] visiblelist = theme.getVisibleLayer();
                for (int j = 0; j < visiblelist.length; j++) {
                    if (layerOrder == visiblelist[j]) {
                        return true;
                    }
                }
                // Setting i to the size ends the loop at the first theme with that name.
                i = m_themes.size();    // Le theme est trouve, inutile de continuer
            }
        }
        return visible;
    }

    // Getter Theme layer list
    public String getThemeLayersAsString(String themeName) {
        if (m_themes.size() == 0) {
            return "";
        } // Rien  n'est a retourner
        StringBuffer sb = new StringBuffer(20);
        for (int i = 0; i < m_themes.size(); i++) {
            Theme theme = (Theme) m_themes.elementAt(i);
            // Recherche du theme demande
            if (theme.getName().equals(themeName)) {
                int[] visiblelist = theme.getVisibleLayer();
                for (int j = 0; j < visiblelist.length; j++) {
                    sb.append(visiblelist[j] + ",");
                }
                i = m_themes.size();    // Le theme est trouve, inutile de continuer
            }
        }
        // The buffer stays empty when no theme matches or the theme has no visible layers.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    // Mets tous les calques à non visible
    public void clearLayersToDisplay() {
        synchronized (m_vLayers) {
            for (int i = 0; i < m_vLayers.size(); i++) {
                ((Layer) m_vLayers.elementAt(i)).setVisible(false);
            }
        }
    }

    // Mets tous les calques des themes à non visible
    public void clearThemesLayersToDisplay() {
        synchronized (m_themes) {
            for (int i = 0; i < m_themes.size(); i++) {
                ((Theme) m_themes.elementAt(i)).setAllLayerVisibility(false);
            }
        }
    }

    // Mets tous les calques à visible
    public void setLayersToDisplay() {
        synchronized (m_vLayers) {
            for (int i = 0; i < m_vLayers.size(); i++) {
                ((Layer) m_vLayers.elementAt(i)).setVisible(true);
            }
        }
    }

    // Rend un calque visible ou non par
    // checkbox layer
    public void setVisibilityLayer(int layerorder, boolean visibility) {
        setLayerVisibility(layerorder, visibility);
    }

    // Mise à jour
    public void setLayerVisibility(int layerorder, boolean visibility) {
        // Layers are matched by id, not by list position, and only the first match is changed.
        for (int i = 0; i < m_vLayers.size(); i++) {
            Layer clq = (Layer) m_vLayers.elementAt(i);
            if (layerorder == clq.getId()) {
                clq.setVisible(visibility);
                i = m_vLayers.size(); // inutile de continuer
            }
        }
    }
    //l'ordre des layers ne correspond pas forcement a l'ordre des IDs des calques
    public void setLayerVisibility(String layerorderList, boolean visibility) {
        StringTokenizer st = new StringTokenizer(layerorderList, ",");
        while (st.hasMoreTokens()) {  // Enumeration sur les calques
            int layerorder = Integer.parseInt(st.nextToken());

            for (int i = 0; i < m_vLayers.size(); i++) {
                Layer clq = (Layer) m_vLayers.elementAt(i);
                if (layerorder == clq.getId()) {
                    clq.setVisible(visibility);
                    i = m_vLayers.size(); // inutile de continuer
                }
            }
        }
    }

    // idem theme layers
    public void setThemeLayerVisibility(String themeName, int layerorder, boolean visibility) {
        for (int i = 0; i < m_themes.size(); i++) {
            Theme theme = (Theme) m_themes.elementAt(i);
            if (theme.getName().equals(themeName)) {   // le theme correspond

                theme.setVisibleLayerList(layerorder, visibility);
                i = m_themes.size();    // inutile de continuer
            }
        }
    }
    // idem theme layers
    // pour la checkbox de la toc, selection du theme

    public void setThemeLayerVisibility(String themeName, String layerorderList, boolean visibility) {
        for (int i = 0; i < m_themes.size(); i++) {
            Theme theme = (Theme) m_themes.elementAt(i);
            if (theme.getName().equals(themeName)) {   // le theme correspond

                StringTokenizer st = new StringTokenizer(layerorderList, ",");
                while (st.hasMoreTokens()) {  // Enumeration sur les calques
                    int layerorder = Integer.parseInt(st.nextToken());
                    theme.setVisibleLayerList(layerorder, visibility);
                }
                i = m_themes.size();    // inutile de continuer
            }
        }
    }

    // set theme visibility
    public void setThemeVisibility(String themeName, boolean visibility) {
        for (int i = 0; i < m_themes.size(); i++) {
            Theme theme = (Theme) m_themes.elementAt(i);
            if (theme.getName().equals(themeName)) {   // le theme correspond
                theme.setVisibility(visibility);
                i = m_themes.size();    // inutile de continuer
            }
        }
    }

    // set theme property
    public void setThemeAddPropertie(String themeName, String property, String value) {
        for (int i = 0; i < m_themes.size(); i++) {
            Theme theme = (Theme) m_themes.elementAt(i);
            if (theme.getName().equals(themeName)) {   // le theme correspond
                // The property name gets a "_" prefix before it is passed to the theme.
                property = "_" + property;
                theme.setParam(property, value);
                i = m_themes.size();    // inutile de continuer
            }
        }
    }

    // set theme property
    public void setThemeProperties(String themeName, Properties props) {
        for (int i = 0; i < m_themes.size(); i++) {
            Theme theme = (Theme) m_themes.elementAt(i);
            if (theme.getName().equals(themeName)) {   // le theme correspond
                theme.setProperties(props);
                i = m_themes.size();    // inutile de continuer
            }
        }
    }

    /**
     * Methode pour lancer l'affichage d'un theme
     * @param theme - le theme à afficher
     * @param order - l'ordre des calques
     */
    public void addTheme(String theme, String order) {
        addTheme(theme, order, "");
    }

    public void addTheme(String theme, String order, String visibles) {
        addThemeInternal(theme, order, visibles);
    }

    // enlever un theme de la pile des themes
    public void removeTheme(String themeName) {
        Theme theme = getTheme(themeName);
        if (theme != null) {
            m_themes.remove(theme);
        }
    }

    public void removeAllTheme() {
        m_themes.removeAllElements();
    }

    /**
     * Methode obsolete, utiliser addTheme
     */
    public void setNewTheme(String theme, String order) {
        System.out.println("Deprecated Method - Please use addTheme instead.");
        addTheme(theme, order, "");
    }

    /**
     * Methode obsolete, utiliser addTheme
     */
    public void setNewTheme(String theme, String order, String visibles) {
        System.out.println("Deprecated Method - Please use addTheme instead.");
        addTheme(theme, order, visibles);
    }

    // ajout d'un theme a l'affichage du theme en cours
    private void addThemeInternal(String theme, String order, String visibles) {
        // A chaque theme son propre ordre de loading et son layers visible
        if (theme != null) {
            // Several themes can be given, separated by ";", and they all share the same order
            // string. A visibles token is taken only when a theme is actually added, so a skipped
            // or duplicate theme does not use up a token.
            StringTokenizer st = new StringTokenizer(theme, ";");
            StringTokenizer stVisibles = new StringTokenizer(visibles == null ? "" : visibles, ";");
            while (st.hasMoreTokens()) {  // Enumeration sur les themes
                String themename = st.nextToken();  // Nouveau theme

                boolean hasToBeSet = true;  // Use to verify syntax
                if (themename == null || themename.equals("")) {
                    hasToBeSet = false;
                }
                if (order == null || order.equals("")) {
                    hasToBeSet = false;
                }

                // An existing theme of the same name is kept unchanged. Its order and visible
                // layers are not replaced.
                if (hasToBeSet && getTheme(themename) == null) {
                    // Il la syntaxe est bonne et le theme est inconnu,
                    Theme thm = new Theme();
                    thm.setName(themename);
                    thm.setLayerOrder(order);
                    String layers = null;
                    if (stVisibles.hasMoreTokens()) {
                        layers = stVisibles.nextToken();
                    }
                    if (layers != null) {
                        thm.setVisibleLayerList(layers, true);
                    }
                    m_themes.addElement(thm);
                }
            }
        }
    }

    // return the first theme with that name
    private Theme getTheme(String name) {
        Theme theme = null;
        Enumeration enu = m_themes.elements();
        while (enu.hasMoreElements() && theme == null) {
            Theme th = (Theme) enu.nextElement();
            if (th.getName().equals(name)) {
                theme = th;
            }
        }
        return theme;
    }

    /**
     * Retourne l'URL correspondant a la visualisation
     */
    public String getUrl() {
        return m_loader.getUrlImageIDsig(m_extends, m_vLayers, m_w, m_h,
                m_lm, m_SysCoord, m_themes, true);
    }

    /**
     * Retourne l'identifiant de la map utilisee par l'applet
     */
    public int getMapId() {
        return m_iMap;
    }

    /**
     * Reinitialise tous les modes utilisateur
     */
    public void resetMode() {
        m_zoombox = false;
        m_drawBox = false;
        m_zoomin = false;
        m_zoomout = false;
        m_info = false;
    }

    /**
     * Affichage de l'etendue par defaut (home)
     */
    public void goHome() {
        if (m_loading) {
            return;
        }
        if (m_home != null) {
            // The home values are copied into m_extends coordinate by coordinate, so later
            // in-place moves and zooms on m_extends leave m_home unchanged.
            m_extends.setBox(m_home.m_xMin, m_home.m_yMin, m_home.m_xMax, m_home.m_yMax);
            reload();

            // Met l'affichable du panneau à jour
            if (AppletManager.getMap(m_contextApplet) != null) {
                AppletManager.getMap(m_contextApplet).repaint();
            }
        }
    }

    /**
     * Pour activer le mode d'interrogation
     */
    public void showInfo() {
        if (m_loading) {
            return;
        }
        // Info mode is refused when no selection servlet is configured, since a click would have
        // nowhere to send its result.
        if (m_selectionServlet == null) {
            return;
        }
        resetMode();
        m_info = true;
    }

    /**
     * defilement vers le nord (up)
     */
    public void moveNorth(double percent) {
        if (m_loading) {
            return;
        }
        // A percent of zero or less falls back to 0.5, half the current extent.
        move("N", (percent > 0.0 ? percent : 0.5));
    }

    /**
     * defilement vers le sud (down)
     */
    public void moveSouth(double percent) {
        if (m_loading) {
            return;
        }
        move("S", (percent > 0.0 ? percent : 0.5));
    }

    /**
     * defilement vers l'Est (right)
     */
    public void moveEast(double percent) {
        if (m_loading) {
            return;
        }
        move("E", (percent > 0.0 ? percent : 0.5));
    }

    /**
     * defilement vers l'Ouest (left)
     */
    public void moveWest(double percent) {
        if (m_loading) {
            return;
        }
        move("W", (percent > 0.0 ? percent : 0.5));
    }

    /**
     * defilement vers le Nord-Est
     */
    public void moveNorthEast(double percent) {
        if (m_loading) {
            return;
        }
        move("NE", (percent > 0.0 ? percent : 0.5));
    }

    /**
     * defilement vers le Nord-Ouest
     */
    public void moveNorthWest(double percent) {
        if (m_loading) {
            return;
        }
        move("NW", (percent > 0.0 ? percent : 0.5));
    }

    /**
     * defilement vers le Sud-Est
     */
    public void moveSouthEast(double percent) {
        if (m_loading) {
            return;
        }
        move("SE", (percent > 0.0 ? percent : 0.5));
    }

    /**
     * defilement vers le Sud-Ouest
     */
    public void moveSouthWest(double percent) {
        if (m_loading) {
            return;
        }
        move("SW", (percent > 0.0 ? percent : 0.5));
    }

    /**
     * Zoom par zone
     */
    public void zoomBox() {
        if (m_loading) {
            return;
        }
        resetMode();
        m_zoombox = true;
    }

    /**
     * Zoom avant
     */
    public void zoomIn(double factor) {
        if (m_loading) {
            return;
        }
        // A factor of zero or less falls back to 2.0. The factor is read only on the next click in
        // zoom mode.
        m_zoomFactor = (factor > 0.0 ? factor : 2.0);
        resetMode();
        m_zoomin = true;
    }

    /**
     * Zoom arriere
     */
    public void zoomOut(double factor) {
        if (m_loading) {
            return;
        }
        m_zoomFactor = (factor > 0.0 ? factor : 2.0);
        resetMode();
        m_zoomout = true;
    }

    /**
     *
     * methode de rechargement de l'affichage
     *
     */
    public void reload() {
        if (m_loading) {
            return;
        }
        resetMode();
        reloadArea();
    }

    /**
     * methode de rechargement de la zone d'affichage
     *
     */
    public void reloadArea() {
        if (m_loading) {
            return;
        }

        // The flag is set before any thread starts, so a second reloadArea call, or any move or
        // zoom, returns early until this load ends.
        m_loading = true;
        m_lm.reset();
        if (m_strServlet == null) {
            if (messages != null) {
                setMessage(messages.getString("servletError"));
            } else {
                setMessage("");
            }
            repaint();

        } else {
            // The image is loaded off the event thread. Every user action returns early while
            // m_loading is true, so this thread is the only place that clears it.
            Thread tLoad = new Thread() {
                public void run() {
                    if (messages != null) {
                        setMessage(messages.getString("loading"));
                    } else {
                        setMessage("");
                    }
                    try {
                        // Chargement de l'image
                        m_image = m_loader.loadImageIDsig(m_extends, m_vLayers, m_w, m_h, m_lm, m_SysCoord, m_themes, true);
                        // null when the server answered a message instead of an image: a failed
                        // load too
                        if (m_image == null) {
                            throw new LoaderException("No map image");
                        }
                    } catch (Exception e) {
                        if (messages != null) {
                            setMessage(messages.getString("loadError"));
                        } else {
                            setMessage("");
                        }
                        // With no image, paint draws the loadError message alone when not loading.
                        m_image = null;
                    } finally {
                        // This is in finally so that a failed load still ends loading mode.
                        // Otherwise every navigation method would keep returning early.
                        m_loading = false;
                    }
                }
            };

            // Animation du message pendant le chargement
            Thread tAnim = new Thread() {
                public void run() {
                    int i = 0;
                    while (tLoad.isAlive()) {
                        // This animates the text alpha while the image loads. i grows by 5 every
                        // 50 ms, so i % 100 / 100 steps through 0.0, 0.05, ... 0.95 and then
                        // wraps. One fade-in takes 20 steps, about one second.
                        m_ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) ((i % 100) / 100.0));
                        repaint();
                        i += 5;
                        try {
                            sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Once the load ends, the text goes back to full opacity, and a last repaint
                    // lets paint take the branch for m_loading false.
                    m_ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
                    repaint();
                }
            };

            tLoad.start();
            // tLoad must be started before tAnim, because tAnim loops only while
            // tLoad.isAlive(). If tAnim started first, the loop could see a thread that has
            // not started yet, end at once and skip the animation.
            tAnim.start();
        }
    }

    /**
     * Decalage de l'etendue en fonction d'un rectangle, Nord (up) Sud (down) Est
     * (right) Ouest (left), + percent % de l'amplitude de l'ecran
     */
    public void move(String position, double percent) {
        if (m_loading) {
            return;
        }

        double x = 0.0, y = 0.0;
        // startsWith and endsWith let "NE", "SW" and so on combine both shifts. For example, "NE"
        // with 0.5 on a 1000x800 extent moves it +500 in x and +400 in y.
        if (position.startsWith("N")) {
            y = (m_extends.getHeight() * percent);
        }
        if (position.startsWith("S")) {
            y = (-m_extends.getHeight() * percent);
        }
        if (position.endsWith("E")) {
            x = (m_extends.getWidth() * percent);
        }
        if (position.endsWith("W")) {
            x = (-m_extends.getWidth() * percent);
        }

        // An unknown direction gives no shift and returns without a reload.
        if (x == 0.0 && y == 0.0) {
            return;
        } // Evite un rechargement inutile

        m_extends.translate(x, y);

        reloadArea();

        // Met l'affichable du panneau à jour
        if (AppletManager.getMap(m_contextApplet) != null) {
            AppletManager.getMap(m_contextApplet).repaint();
        }
    }

    /**
     * Zoom sur une localisation N, identifiee par son index dans la liste
     */
    public void setLocalisationArea(int i) {
        synchronized (m_vPropsLocalisations) {
            // An index past the end of the list, or a call during a load, does nothing.
            if (!m_loading && i < m_vPropsLocalisations.size()) {
                // Loading de la ieme localisation dans la liste
                try {
                    // Traduit cette localisation en Box
                    Properties prop = (Properties) m_vPropsLocalisations.get(i);
                    m_extends = Tools.setBoxArea(prop.getProperty("area"), m_w, m_h);
                    reloadArea();
                    // Met l'affichable du panneau à jour
                    if (AppletManager.getMap(m_contextApplet) != null) {
                        AppletManager.getMap(m_contextApplet).repaint();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * setter du ordre des layers
     */
    public void setLayerOrder(String order) {
        // Each listed id is moved to the next front slot in the list order. Listed layers end up
        // first in the given order, and unlisted layers keep their relative order after them. The
        // slot advances only when a layer has that id. Tokens must be integers, or parseInt
        // throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(order, ",");
        int minimumIndex = 0;

        while (st.hasMoreTokens()) {
            int layerorder = Integer.parseInt(st.nextToken());

            for (int i = 0; i < m_vLayers.size(); i++) {
                Layer clq = (Layer) m_vLayers.elementAt(i);
                if (layerorder == clq.getId()) {
                    m_vLayers.remove(clq);
                    m_vLayers.insertElementAt(clq, minimumIndex++);
                    i = m_vLayers.size(); // inutile de continuer
                }
            }
        }
    }

    /**
     * setter de la Box en ecran
     */
    private void setLocalisationArea(double xmin, double ymin, double xmax, double ymax) {
        m_extends = Tools.setBoxArea(xmin, ymin, xmax, ymax, m_w, m_h);
    }

    /**
     * setter du systeme de coordonnees, delegation des calculs hors IDsig
     */
    public void setSysCoord(String sys_coord) {
        // An empty string is treated as null, meaning no coordinate system is delegated.
        if (sys_coord != null && sys_coord.equals("")) {
            sys_coord = null;
        }
        synchronized (this) {
            m_SysCoord = sys_coord;
            reloadArea();
        }
    }

    /**
     * setter de la Box en ecran
     */
    public void setArea(String sArea) {
        // The string must hold four numbers, xmin,ymin,xmax,ymax, separated by commas. Fewer
        // tokens throw NoSuchElementException, and non-numbers throw NumberFormatException.
        StringTokenizer st = new StringTokenizer(sArea, ",");
        setArea(Double.parseDouble(st.nextToken()),
                Double.parseDouble(st.nextToken()),
                Double.parseDouble(st.nextToken()),
                Double.parseDouble(st.nextToken()));
    }

    /**
     * setter
     */
    public void setArea(double xmin, double ymin, double xmax, double ymax) {
        if (m_loading) {
            return;
        }
        m_extends = Tools.setBoxArea(xmin, ymin, xmax, ymax, m_w, m_h);
        reloadArea();
        // Met l'affichable du panneau à jour
        if (AppletManager.getMap(m_contextApplet) != null) {
            AppletManager.getMap(m_contextApplet).repaint();
        }
    }

    /**
     * setter de la taille de la selection
     */
    public void setSelectionSize(int size) {
        m_dSelectionSize = size;
    }

    /**
     * setter de la liste des calques selectionnables
     */
    public void setSelectionLayers(String layerlist) {
        // The list is always replaced. A null argument gives an empty list, and non-numeric tokens
        // are skipped.
        m_selectionLayer = new Vector();
        if (layerlist != null) {
            StringTokenizer st = new StringTokenizer(layerlist, ",");
            while (st.hasMoreTokens()) {
                try {
                    m_selectionLayer.addElement(new Integer(st.nextToken()));
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /*
     * methode de mise en forme du servlet avec le codebase
     */
    protected String formatServlet(String urlServlet) {
        int port = getCodeBase().getPort();

        // Servlet par defaut
        if (urlServlet == null) {
            urlServlet = "/servlet/ImageEngineServlet";
        }
        if (!urlServlet.startsWith("http://") && !urlServlet.startsWith("https://")) {
            if (port == -1) {
                urlServlet = "http://" + getCodeBase().getHost() + urlServlet;
            } else {
                urlServlet = "http://" + getCodeBase().getHost() + ":" + port + urlServlet;
            }
        }
        return urlServlet;
    }

    /**
     * Appel un objet en mode URL
     */
    void callURL(URL url) {
        // init sets the target to "_blank" when the target parameter is missing, so the null
        // branch is reached only if the field is cleared later.
        if (m_servletTarget == null) {
            getAppletContext().showDocument(url);
        } else {
            getAppletContext().showDocument(url, m_servletTarget);
        }
    }

    /**
     * Selection d'un objet
     */
    void selectObject(String values[]) {
        try {
            if (m_selectionServlet == null) {
                return;
            }
            String url = m_selectionServlet;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (url.startsWith("/")) {
                    StringTokenizer st = new StringTokenizer(getDocumentBase().toString(), "/");
                    String scheme = new String();
                    scheme = st.nextToken();
                    // the scheme, then the host and port of the document base
                    url = scheme + "//" + st.nextToken() + url;
                } else if (url.indexOf(':') == -1) {
                    // A relative name with no scheme is appended to the document base as is.
                    url = getDocumentBase() + url;
                }
            }
            // The separator depends on whether the URL already has a query string.
            if (url.indexOf('?') == -1) {
                url = url.concat("?");
            } else {
                url = url.concat("&");
            }

            for (int i = 0; i < values.length; i++) {
                // Empty values are left out. The parameter name "index" is repeated once for each
                // value.
                if (!values[i].equals("")) {
                    url = url.concat("index=" + URLEncoder.encode(values[i], "UTF-8") + "&");
                }
            }
            // This drops the last character: the trailing "&", or the "?" or "&" added above when
            // no value was appended.
            url = url.substring(0, url.length() - 1);
            callURL(new URL(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getter des infos applet
     */
    public String getAppletInfo() {
        return INFO;
    }

    /**
     * getter des parametres applet parametres applet
     */
    public String[][] getParameterInfo() {
        String pinfo[][] = {
            {"context", "string", "context of the applet."},
            {"theme", "string", "Name of the theme."},
            {"orderThemeLayer", "string", "Order of theme layers."},
            {"startThemeLayer", "string", "List of accessible theme layers."},
            {"splash", "string", "The splash screen."},
            {"target", "string", "Target for selection display."},
            {"info", "string", "Debug info."},
            {"startLayer", "string", "List of accessible layers. * for all layers."},
            {"orderLayer", "string", "Order of layer."},
            {"selectionServlet", "string", "Servlet to call when selection."},
            {"selectionLayer", "string", "layer of selection."},
            {"startArea", "string", "First localisation."}
        };
        return pinfo;
    }

    /**
     * A static nested class that keeps an explicit reference to the applet and reads its fields
     * directly.
     */
    private static class ClicListener extends MouseAdapter {

        private final WebApplet applet;

        private ClicListener(WebApplet applet) {
            this.applet = applet;
        }

        public void mouseClicked(MouseEvent e) {
            if (applet.m_loading) {
                return;
            }

            double xBox, yBox;
            int xClic = e.getX();
            int yClic = e.getY();
            // ratio is pixels per map unit. The screen y axis grows downward, so y is measured
            // down from m_yMax. For example, with m_w 400 and an extent width of 2000, the ratio
            // is 0.2, so a click at x 100 gives m_xMin + 500.
            double ratioX = applet.m_w / applet.m_extends.getWidth();
            double ratioY = applet.m_h / applet.m_extends.getHeight();
            double xCoord = applet.m_extends.m_xMin + xClic / ratioX;
            double yCoord = applet.m_extends.m_yMax - yClic / ratioY;

            // Mode Zoom-in
            if (applet.m_zoomin) {
                // This builds a new box centred on the clicked point, with its width and height
                // divided by m_zoomFactor. With a width of 2000 and a factor of 2, it spans 500
                // units on each side of the click.
                xBox = xCoord - 0.5 * (applet.m_extends.getWidth() / (applet.m_zoomFactor));
                xCoord = xCoord + 0.5 * (applet.m_extends.getWidth() / (applet.m_zoomFactor));
                yBox = yCoord - 0.5 * (applet.m_extends.getHeight() / (applet.m_zoomFactor));
                yCoord = yCoord + 0.5 * (applet.m_extends.getHeight() / (applet.m_zoomFactor));
                applet.m_extends.setBox(xBox, yBox, xCoord, yCoord);
            // Mode Zoom-out
            } else if (applet.m_zoomout) {
                // Zooming out multiplies instead. With a width of 2000 and a factor of 2, the new
                // box spans 2000 units on each side of the click.
                xBox = xCoord - 0.5 * (applet.m_extends.getWidth() * (applet.m_zoomFactor));
                xCoord = xCoord + 0.5 * (applet.m_extends.getWidth() * (applet.m_zoomFactor));
                yBox = yCoord - 0.5 * (applet.m_extends.getHeight() * (applet.m_zoomFactor));
                yCoord = yCoord + 0.5 * (applet.m_extends.getHeight() * (applet.m_zoomFactor));
                applet.m_extends.setBox(xBox, yBox, xCoord, yCoord);
            // Mode Informations
            } else if (applet.m_info) {
                if (applet.m_selectionServlet != null) {
                    Point2D.Float p = new Point2D.Float((float) (xCoord), (float) (yCoord));
                    // m_dSelectionSize is in pixels. Dividing by ratioX turns it into map units,
                    // so 2.0 pixels at a ratio of 0.2 gives a tolerance of 10 units.
                    Vector result = applet.m_loader.select(p, applet.m_selectionLayer, applet.m_dSelectionSize / ratioX);

                    if (result.size() > 0) {
                        String[] refIdent = new String[result.size()];
                        for (int i = 0; i < result.size(); i++) {
                            IDsigCartoElement elem = (IDsigCartoElement) (result.get(i));
                            // Identifiant de l'objet et de son calque
                            refIdent[i] = new String(elem.getIdent() + "|" + elem.getLayer());
                        }
                        applet.selectObject(refIdent);
                    }
                }
            }

            // The zoom mode stays set after the click, so each later click zooms again until
            // another mode is chosen.
            if (applet.m_zoomin || applet.m_zoomout) {
                applet.m_main.reloadArea();
                // Met l'affichable du panneau Main à jour
                if (AppletManager.getMap(applet.m_contextApplet) != null) {
                    AppletManager.getMap(applet.m_contextApplet).repaint();
                }

            }
        }

        public void mousePressed(MouseEvent e) {
            if (applet.m_loading) {
                return;
            }

            // Mode Zoombox
            if (applet.m_zoombox) {
                // The press point is the fixed corner of the zoom rectangle. The drag listener
                // moves the opposite corner.
                applet.m_cX = e.getX();
                applet.m_cY = e.getY();
                applet.m_drawBox = true;
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (applet.m_loading) {
                return;
            }

            // Mode Zoombox
            if (applet.m_zoombox) {

                // Clearing this before the reload removes the red rectangle from the next paint.
                applet.m_drawBox = false;
                int xClic = e.getX();
                int yClic = e.getY();

                // Both coordinates must differ from the press point. A plain click, or a drag that
                // is purely horizontal or vertical, would give a box with zero width or height, so
                // it is ignored.
                if (xClic != applet.m_cX && yClic != applet.m_cY) {
                    double ratioX = applet.m_w / applet.m_extends.getWidth();
                    double ratioY = applet.m_h / applet.m_extends.getHeight();
                    double xMin = applet.m_extends.m_xMin + applet.m_cX / ratioX;
                    double yMin = applet.m_extends.m_yMax - applet.m_cY / ratioY;
                    double xMax = applet.m_extends.m_xMin + xClic / ratioX;
                    double yMax = applet.m_extends.m_yMax - yClic / ratioY;
                    // min and max make the box valid whatever direction the drag went.
                    applet.m_extends.setBox(Math.min(xMin, xMax), Math.min(yMin, yMax), Math.max(xMin, xMax), Math.max(yMin, yMax));
                    // calcul du ratio
                    ratioX = applet.m_w / applet.m_extends.getWidth();
                    ratioY = applet.m_h / applet.m_extends.getHeight();
                    // The box is widened along one axis to match the m_w:m_h shape, keeping its
                    // centre, so the dragged area is never cut off. For example, an applet of
                    // 400x200 and a box of 100x100 give ratioX 4 > ratioY 2, so the width becomes
                    // 100 * 2 = 200 and the height stays 100.
                    if (ratioX > ratioY) {
                        xMax = applet.m_extends.getHeight() * ((double) applet.m_w / (double) applet.m_h);
                        yMax = applet.m_extends.getHeight();
                    } else {
                        xMax = applet.m_extends.getWidth();
                        yMax = applet.m_extends.getWidth() * ((double) applet.m_h / (double) applet.m_w);
                    }
                    applet.m_extends.setBox(applet.m_extends.getCenterX() - xMax / 2.0, applet.m_extends.getCenterY() - yMax / 2.0,
                            applet.m_extends.getCenterX() + xMax / 2.0, applet.m_extends.getCenterY() + yMax / 2.0);

                    applet.m_main.reloadArea();
                    // Met l'affichable du panneau Main à jour
                    if (AppletManager.getMap(applet.m_contextApplet) != null) {
                        AppletManager.getMap(applet.m_contextApplet).repaint();
                    }
                }
            }
        }

    }

    /**
     * This listener acts only in zoom-box mode.
     */
    private static class DragListener extends MouseMotionAdapter {

        private final WebApplet applet;

        private DragListener(WebApplet applet) {
            this.applet = applet;
        }

        public void mouseDragged(MouseEvent e) {
            if (applet.m_loading) {
                return;
            }

            // Mode zoom box
            if (applet.m_zoombox) {
                // This updates the moving corner and repaints, so the red rectangle follows the
                // mouse.
                applet.m_posX = e.getX();
                applet.m_posY = e.getY();
                applet.m_main.repaint();
            }
        }
    }

}
