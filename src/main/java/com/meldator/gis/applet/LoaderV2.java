package com.meldator.gis.applet;

import com.meldator.gis.common.Box;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provide Client access to IDsig GIS
 */
public class LoaderV2 {

    /** Debugging flag */
    private static boolean DEBUG = true;

    /** IDsig servlet's URL */
    private String m_strURL = "";

    /** IDsig response parser */
    private static String DTD_SELECT = "resources/selectResponse.dtd";

    /**
     * Constructor
     * @param strURL Servlet's URL .
     */
    public LoaderV2(String strURL) {
        // Kept for the instance services, which append their query strings to this base URL. The
        // static loaders take their URL on each call instead.
        m_strURL = strURL;
    }

    /**
     * @param strURL Servlet's URL .
     * @throws LoaderException Error in ID server connection
     * @return The ID of the map or -1 if don't exists .
     */
    public static int loadMapId(String strURL) throws LoaderException {

        // If URL null
        if (strURL == null) {
            // A null URL gives -1 rather than an exception, so callers must test the result.
            return -1;
        }

        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;

        try {
            URLConnection uc = connect(strURL);

            // Each binary request follows the same order: the ObjectOutputStream header, a UTF
            // command word, its arguments, a flush, and only then the input stream. The server
            // must answer with its own object stream header, because the ObjectInputStream
            // constructor blocks until it has read one.
            oos =
                new ObjectOutputStream((new BufferedOutputStream(uc.getOutputStream())));
            oos.writeUTF("MAP");
            // The request body must be complete before getInputStream is called, since that is
            // when the HTTP request is sent and the response awaited.
            oos.flush();

            ois = new ObjectInputStream(new BufferedInputStream(uc.getInputStream()));

            return ois.readInt();
        } catch (IOException e) {
            System.err.println("IOException: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            // Every failure, including runtime ones taken by the catch below, reaches the caller
            // as a LoaderException that carries the cause.
            throw new LoaderException("Erreur IO loadMapId ", e);
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur loadMapId", e);
        } finally {
            // Runs after success and after failure. close only logs its own errors, so it never
            // replaces the exception being thrown.
            close(oos, ois);
        }
    }

    /**
     * @param strURL Servlet's URL .
     * @throws LoaderException Error in ID server connection
     * @return Vector of Layer.
     */
    public static Vector loadLayers(String strURL) throws LoaderException {

        // If URL null
        if (strURL == null) {
            // Null, not an empty Vector, signals a missing URL. An empty Vector means the server
            // reported no layers.
            return null;
        }

        Vector vLayers = new Vector();
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;

        try {
            URLConnection uc = connect(strURL);

            oos =
                new ObjectOutputStream((new BufferedOutputStream(uc.getOutputStream())));
            oos.writeUTF("LAYERS");
            oos.flush();

            ois = new ObjectInputStream(new BufferedInputStream(uc.getInputStream()));

            // The count comes first, then for each layer an int id, a UTF name and a boolean
            // selectable flag. The reads must match the server's write order exactly. A count of
            // zero or less yields an empty Vector.
            int nbLayer = ois.readInt();
            int layerId;
            String layerName;
            boolean bSelectable;
            Layer layer;

            for (int i = 0; i < nbLayer; i++) {
                layerId = ois.readInt();
                layerName = ois.readUTF();
                bSelectable = ois.readBoolean();

                layer = new Layer(layerId, layerName);
                layer.setSelectable(bSelectable);
                vLayers.add(layer);
            }
        } catch (IOException e) {
            System.err.println("IOException loadLayers: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur IO loadLayers ", e);
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur loadLayers ", e);
        } finally {
            close(oos, ois);
        }

        return vLayers;
    }

    /**
     * @param strURL Servlet's URL .
     * @throws LoaderException Error in ID server connection
     * @return Vector of Properties (keys "name" and "area").
     */
    public static Vector loadLocalisations(String strURL)
        throws LoaderException {

        // If URL not initialized
        if (strURL == null) {
            return null;
        }

        Vector vLocalisations = new Vector();
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;

        try {
            URLConnection uc = connect(strURL);

            oos =
                new ObjectOutputStream((new BufferedOutputStream(uc.getOutputStream())));
            oos.writeUTF("LOCA");
            oos.flush();

            ois = new ObjectInputStream(new BufferedInputStream(uc.getInputStream()));

            // Pairs of UTF strings follow the count, name then area. Each pair goes into its own
            // Properties under "name" and "area".
            int nbLoc = ois.readInt();
            String strLoc;
            String strArea;

            for (int i = 0; i < nbLoc; i++) {
                strLoc = ois.readUTF();
                strArea = ois.readUTF();

                Properties locProp = new Properties();
                locProp.put("name", strLoc);
                locProp.put("area", strArea);

                vLocalisations.add(locProp);
            }
        } catch (IOException e) {
            System.err.println("IOException: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur IO loadLocalisations ", e);
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur loadLocalisations", e);
        } finally {
            close(oos, ois);
        }

        return vLocalisations;
    }

    /**
     * @param strURL Servlet's URL .
     * @throws LoaderException Error in ID server connection
     * @return New box.
     */
    public static Box loadExtends(String strURL, Box oRequestBox,
        String layerIds, String themeProp)
        throws LoaderException {

        // If URL null
        if (strURL == null) {
            return null;
        }

        Box oBoxRes = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;

        try {
            // Created before connecting, but only returned once readObject has filled it; any
            // failure throws instead.
            oBoxRes = new Box();

            URLConnection uc = connect(strURL);

            oos =
                new ObjectOutputStream((new BufferedOutputStream(uc.getOutputStream())));
            // Request layout: the command, then the box through its own writeObject, then layer
            // ids and theme properties as UTF strings. A null request box ends as a
            // LoaderException through the generic catch.
            oos.writeUTF("EXTMODIF");

            // Write request box
            oRequestBox.writeObject(oos);
            // writeUTF throws NullPointerException on null, so absent values are sent as empty
            // strings to keep the field count the server reads.
            layerIds = (layerIds == null) ? "" : layerIds;
            oos.writeUTF(layerIds);
            themeProp = (themeProp == null) ? "" : themeProp;
            oos.writeUTF(themeProp);
            oos.flush();

            ois = new ObjectInputStream(new BufferedInputStream(uc.getInputStream()));

            // Read response box
            oBoxRes.readObject(ois);
        } catch (IOException e) {
            System.err.println("IOException: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur IO loadExtends ", e);
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur loadExtends", e);
        } finally {
            close(oos, ois);
        }

        return oBoxRes;
    }

    /**
     * @param strURL Servlet's URL .
     * @param iLayerID LayerID
     * @throws LoaderException Error in ID server connection
     * @return New box
     */
    public static Box loadLayerExtends(String strURL, int iLayerID)
        throws LoaderException {

        // If URL null
        if (strURL == null) {
            return null;
        }

        Box oBoxRes = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;

        try {
            oBoxRes = new Box();

            URLConnection uc = connect(strURL);

            oos =
                new ObjectOutputStream((new BufferedOutputStream(uc.getOutputStream())));
            // The layer id follows the command as a four-byte int.
            oos.writeUTF("EXT");
            oos.writeInt(iLayerID);
            oos.flush();

            ois = new ObjectInputStream(new BufferedInputStream(uc.getInputStream()));

            // Read response box
            oBoxRes.readObject(ois);
        } catch (IOException e) {
            System.err.println("IOException: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur IO loadLayersExtends ", e);
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur loadLayerExtends", e);
        } finally {
            close(oos, ois);
        }

        return oBoxRes;
    }

    /**
     * @param strURL Servlet's URL .
     * @throws LoaderException Error in ID server connection
     * @return Decoded JPEG image.
     */
    public static BufferedImage loadImage(String strURL, String strType,
        String strID)
        throws LoaderException {

        // If URL null
        if (strURL == null) {
            // Unlike the other static loaders, a null URL here is an error rather than a null
            // result.
            throw (new LoaderException("Error: Unknown server"));
        }

        BufferedImage oImage = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;

        try {
            URLConnection uc = connect(strURL);

            oos =
                new ObjectOutputStream((new BufferedOutputStream(uc.getOutputStream())));
            // The caller chooses the command word. Both strings go through writeUTF, so a null in
            // either ends as a LoaderException.
            oos.writeUTF(strType);
            oos.writeUTF(strID);
            oos.flush();

            ois = new ObjectInputStream(new BufferedInputStream(uc.getInputStream()));

            // Read stream
            InputStream is = new BufferedInputStream(ois);

            // Decode Jpeg image and put it in a BufferedImage
            JPEGImageDecoder oDecoder = JPEGCodec.createJPEGDecoder(is);
            // The JPEG bytes are read through the ObjectInputStream, after the stream header its
            // constructor consumed.
            oImage = oDecoder.decodeAsBufferedImage();
        } catch (IOException e) {
            System.err.println("IOException: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur IO loadImage ", e);
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur loadImage", e);
        } finally {
            close(oos, ois);
        }

        return oImage;
    }

    /**
     * Récupère une image depuis le serveur IDsig
     *
     * <p> Le contenu du flux renvoyé est testé afin de vérifier si l'on
     * a affaire à un message d'erreur ou à du binaire.
     *
     * @param strURL URL
     * @return Image
     * @throws LoaderException Erreur du serveur
     */
    public BufferedImage loadImageIDsig(String strURL)
        throws LoaderException {

        // Plain HTTP GET with all parameters in the URL, unlike the object-stream protocol of the
        // static loaders.
        BufferedImage oImage = null;
        InputStream is = null;

        try {
            URLConnection uc = getConnection(strURL);

            // Read stream
            is = uc.getInputStream();

            // A text/plain reply carries a server message. It is echoed to the console and null is
            // returned instead of an exception, so callers must test for null. Any other content
            // type is decoded as JPEG.
            if (uc.getContentType().startsWith("text/plain")) {
                System.out.println(strURL);
                System.out.println(uc.getContent());
                System.out.print("__");

                int c;

                // print error
                while ((c = is.read()) != -1) {
                    System.out.print((char) c);
                }

                System.out.println("");
            }
            // Else
            else {
                // Decode Jpeg image and put it in a BufferedImage
                JPEGImageDecoder oDecoder = JPEGCodec.createJPEGDecoder(is);
                oImage = oDecoder.decodeAsBufferedImage();
            }
        } catch (IOException e) {
            System.err.println("IOException: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur IO loadImageIDsig ", e);
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());

            if (DEBUG) {
                System.out.println(e);
            }

            throw new LoaderException("Erreur loadImageIDsig", e);
        } finally {

            // Close stream
            try {
                if (is != null) {
                    // Only the input stream is opened here, so it is the only thing to close. A
                    // close failure is printed, not rethrown.
                    is.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return oImage;
    }

    /**
     * Load image with IDsig server (action=image)
     *
     * @param box Bounds of draw area request
     * @param vVisibleLayer List of visible layer (Layer)
     * @param iBoxWidth Width in pixel
     * @param iBoxHeight Height in pixel
     * @param oLoadMon Screen loading monitoring
     * @param strSysCoord Box cood system (SRID)
     * @param vVisibleTheme List of visible theme (Theme)
     * @return Map image or text message error.
     * @throws LoaderException Server error
     */
    public BufferedImage loadImageIDsig(Box box, Vector vVisibleLayer,
        int iBoxWidth, int iBoxHeight,
        LoadMonitor oLoadMon,
        String strSysCoord,
        Vector vVisibleTheme, boolean bDisplayBasedOnScale)
        throws LoaderException {

        BufferedImage oImage = null;

        // Builds the request with getUrlImageIDsig and fetches it. A null image means the server
        // answered with a text message.
        oImage =
            loadImageIDsig(getUrlImageIDsig(box, vVisibleLayer, iBoxWidth,
                iBoxHeight, oLoadMon, strSysCoord,
                vVisibleTheme, bDisplayBasedOnScale));

        return oImage;
    }

    /**
     * Get URL service LoadImageIDsig
     *
     * @param box Bounds of draw area request
     * @param vVisibleLayer List of visible layer (Layer)
     * @param iBoxWidth Width in pixels
     * @param iBoxHeight Height in pixels
     * @param oLoadMon Screen loading monitor
     * @param strSysCoord Coordinate system
     * @param vVisibleTheme List of visible theme (Theme)
     * @return URL of service LoadImageIDsig
     */
    public String getUrlImageIDsig(Box box, Vector vVisibleLayer,
        int iBoxWidth, int iBoxHeight,
        LoadMonitor oLoadMon,
        String strSysCoord,
        Vector vVisibleTheme,
        boolean bDisplayBasedOnScale) {
        // Build URL
        String strURL = m_strURL;
        // Parameter order is fixed: action, size, box, output format and quality, then optional
        // range, coordinate system, layers and themes.
        strURL += "?action=image";
        // Width then height, comma separated: a 400 by 300 view gives "size=400,300". The box
        // follows as xMin,yMin,xMax,yMax.
        strURL += "&size=" + iBoxWidth + "," + iBoxHeight;
        strURL += "&box=" + box.m_xMin + "," + box.m_yMin + "," + box.m_xMax
                  + "," + box.m_yMax;
        strURL += "&output=jpg";
        strURL += "&output_quality=100";

        // If Drawing overrides visibility range
        if (!bDisplayBasedOnScale) {
            // Sent only when scale-based display is off. When it is on, the parameter is omitted.
            strURL += "&visibilityRange=off";
        }

        // Coordinate system
        if (strSysCoord != null) {
            strURL += "&sysCoord=" + strSysCoord;
        }

        // Visible layer
        Layer layerTmp;
        String strLayer = "";

        // vVisibleLayer must not be null and must hold Layer objects. Hidden layers are skipped;
        // if none is visible, no layer parameter is sent.
        for (int i = 0; i < vVisibleLayer.size(); i++) {
            layerTmp = (Layer) vVisibleLayer.elementAt(i);

            // If layer visible
            if (layerTmp.isVisible()) {
                strLayer += layerTmp.getId() + ",";
            }
        }

        if (!strLayer.equals("")) {
            // Drops the trailing comma the loop leaves: layers 3 and 7 visible give "3,7," and
            // then "layer=3,7".
            strLayer = strLayer.substring(0, strLayer.length() - 1);
            strURL += "&layer=" + strLayer;
        }

        // Visible theme
        if (vVisibleTheme != null) {
            Theme themeTmp;
            String strTheme = "";
            String strThemeProp = "";
            String strThemeLayer = ""; // Visible layer associated to theme

            // Only themes whose isShow() is true contribute their name, their properties and their
            // associated layers.
            for (int i = 0; i < vVisibleTheme.size(); i++) {
                themeTmp = (Theme) vVisibleTheme.elementAt(i);

                // If theme visible
                if (themeTmp.isShow()) {
                    strTheme += themeTmp.getName() + ",";

                    Properties pProp = themeTmp.getProperties();
                    Enumeration it = pProp.keys();

                    while (it.hasMoreElements()) {
                        String strParam = (String) it.nextElement();

                        // A key already added by an earlier theme is skipped, so the first shown
                        // theme's value wins for a shared key. Keys come from a Hashtable
                        // enumeration, so their order in the URL is not fixed.
                        if (pProp.getProperty(strParam) != null) {
                            // Parameter dont already exists
                            if (strThemeProp.indexOf("&" + strParam + "=") < 0) {
                                try {
                                    // Values are URL-encoded as UTF-8. Keys and theme names are
                                    // appended as they are.
                                    strThemeProp += "&" + strParam + "=" +
                                            URLEncoder.encode(pProp.getProperty(
                                                    strParam), "UTF-8");
                                } catch (UnsupportedEncodingException ex) {
                                    // UTF-8 is always supported
                                }
                            }
                        }
                    }

                    // Visible layer associated to theme
                    int[] layer = themeTmp.getVisibleLayer();
                    String strAssoLayer = "";

                    for (int j = 0; j < layer.length; j++) {
                        strAssoLayer += layer[j] + ",";
                    }

                    if (!strAssoLayer.equals("")) {
                        // Each shown theme with associated layers adds its own parameter: theme
                        // "pop" with layers 2 and 4 gives "&_layer_pop=2,4".
                        strThemeLayer += "&_layer_" + themeTmp.getName() + "=" +
                                strAssoLayer.substring(0,
                                strAssoLayer.length() - 1);
                    }
                }
            }

            if (!strTheme.equals("")) {
                strTheme = strTheme.substring(0, strTheme.length() - 1);
                // Properties and per-theme layer parameters are sent only when at least one theme
                // is shown, for example "&theme=pop,roads&density=high&_layer_pop=2,4".
                strURL += "&theme=" + strTheme + strThemeProp + strThemeLayer;
            }
        }

        return strURL;
    }

    /**
     * Simulater of click
     *
     * @param p Position to the click
     * @param layer Layer on which the click is made
     * @param dTolerance Tolerance to the click
     * @return Vector of IDsigCartoEllement.
     */
    public Vector select(Point2D.Float p, Vector layer, double dTolerance) {
        // Vector to array conversion
        int[] iLayer = new int[layer.size()];

        // Elements must be Integer layer ids; anything else throws ClassCastException.
        for (int i = 0; i < layer.size(); i++) {
            iLayer[i] = ((Integer) layer.elementAt(i)).intValue();
        }

        // Turns the click into a square of side 2*dTolerance centred on p. p=(10,20) with
        // tolerance 2 gives the box (8,18)-(12,22). No theme is queried.
        Vector vReturn = select(new Box((p.getX() - dTolerance),
                (p.getY() - dTolerance),
                (p.getX() + dTolerance), (p.getY() + dTolerance)), iLayer, null);

        return (vReturn);
    }

    /**
     * Simulater of click
     *
     * @param p Position to the click
     * @param layer Layer on which the click is made
     * @param theme Theme on which the click is made
     * @param dTolerance Tolerance to the click
     * @return Vector of IDsigCartoEllement.
     */
    public Vector select(Point2D.Float p, Vector layer, Vector theme,
        double dTolerance) {
        // Vector to array conversion (layer)
        int[] iLayer = new int[layer.size()];

        for (int i = 0; i < layer.size(); i++) {
            iLayer[i] = ((Integer) layer.elementAt(i)).intValue();
        }

        // Vector to array conversion (theme)
        Theme[] aTheme = new Theme[theme.size()];

        for (int i = 0; i < theme.size(); i++) {
            aTheme[i] = (Theme) theme.elementAt(i);
        }

        // The same square as the three-argument form, with each given theme also queried in its
        // own request.
        return select(new Box((p.getX() - dTolerance),
                (p.getY() - dTolerance),
                (p.getX() + dTolerance),
                (p.getY() + dTolerance)), iLayer, aTheme);
    }

    /**
     * Service select
     *
     * @param box Selected box
     * @param vVisibleLayer  List of visible layer (Layer)
     * @return Vector of IDsigCartoEllement.
     */
    public Vector selectBox(Box box, Vector vVisibleLayer) {
        // Vector to array conversion (layer)
        int[] iLayer = new int[vVisibleLayer.size()];

        // Elements must be Integer layer ids; any other element type throws ClassCastException.
        for (int i = 0; i < vVisibleLayer.size(); i++) {
            iLayer[i] = ((Integer) vVisibleLayer.elementAt(i)).intValue();
        }

        return select(box, iLayer, null);
    }

    /**
     * Service select
     *
     * @param box  Selected box
     * @param vVisibleLayer List of visible layer (Layer)
     * @param vVisibleTheme List of visible theme (Theme)
     * @return Vector of IDsigCartoEllement.
     */
    public Vector selectBox(Box box, Vector vVisibleLayer, Vector vVisibleTheme) {
        // Vector to array conversion (layer)
        int[] iLayer = new int[vVisibleLayer.size()];

        for (int i = 0; i < vVisibleLayer.size(); i++) {
            iLayer[i] = ((Integer) vVisibleLayer.elementAt(i)).intValue();
        }

        // Vector to array conversion (theme)
        Theme[] aTheme = new Theme[vVisibleTheme.size()];

        for (int i = 0; i < vVisibleTheme.size(); i++) {
            aTheme[i] = (Theme) vVisibleTheme.elementAt(i);
        }

        return select(box, iLayer, aTheme);
    }

    /**
     * Select box
     *
     * @param box Selected box
     * @param iLayer List of selected layer ids
     * @param aTheme Array of selected themes
     * @return Vector of IDsigCartoEllement.
     */
    Vector select(Box box, int[] iLayer, Theme[] aTheme) {
        // One request covers all layer ids together, then one request per theme. Results are
        // appended in that order and duplicates are kept. A null argument skips its part.
        Vector vReturn = new Vector();

        if (iLayer != null) {
            vReturn.addAll(runSelect(box, iLayer, null));
        }

        if (aTheme != null) {
            for (int i = 0; i < aTheme.length; i++) {
                vReturn.addAll(runSelect(box, null, aTheme[i]));
            }
        }

        return vReturn;
    }

    /**
     * Service select
     *
     * @param box Selected box
     * @param iLayer List of selected layer ids
     * @param oTheme Selected theme
     * @return Vector of IDsigCartoEllement.
     */
    Vector runSelect(Box box, int[] iLayer, Theme oTheme) {
        // Errors never leave this method: any failure is printed and the Vector collected so far,
        // normally empty, is returned.
        InputStream is = null;
        Vector vReturn = new Vector();

        try {
            // Build request
            String strURL = m_strURL;
            // The box is sent as a closed WKT ring of five corners, the first repeated last, with
            // %20 for spaces. Box (8,18)-(12,22) gives POLYGON ((8 18,12 18,12 22,8 22,8 18)),
            // each number in its Box field's string form.
            strURL += "?action=select&type=spatial&relation=intersect";

            // Geometry
            strURL += "&geometry=POLYGON%20((" + box.m_xMin + "%20" +
                    box.m_yMin + "," + box.m_xMax + "%20" + box.m_yMin + "," +
                    box.m_xMax + "%20" + box.m_yMax + "," + box.m_xMin +
                    "%20" + box.m_yMax + "," + box.m_xMin + "%20" + box.m_yMin +
                    "))";

            // Layer
            boolean bSelService = false;

            String strLayerId = "";

            // bSelService records whether any layer or theme was given. An empty layer array with
            // no theme sends no request at all.
            if (iLayer != null) {
                for (int i = 0; i < iLayer.length; i++) {
                    bSelService = true;
                    strLayerId += iLayer[i] + ",";
                }
            }

            if (!strLayerId.equals("")) {
                strLayerId = strLayerId.substring(0, strLayerId.length() - 1);
                strURL += "&layer=" + strLayerId;
            }

            // Theme
            if (oTheme != null) {
                // Theme spec format: the name, then "#key:value" per property, then
                // "#_layer_name:ids", and the whole string is URL-encoded as one parameter.
                // Example: "pop#density:high#_layer_pop:2,4".
                String strTheme = oTheme.getName();

                Properties pProp = oTheme.getProperties();

                // Without properties only the name is sent, and the associated layers are left out
                // too.
                if (pProp != null) {
                    Enumeration it = pProp.keys();

                    while (it.hasMoreElements()) {
                        String strParam = (String) it.nextElement();
                        String strValue = pProp.getProperty(strParam);
                        strTheme += "#" + strParam + ":" + strValue;
                    }

                    // Visible layer associated to theme
                    int[] iVisibleLayer = oTheme.getVisibleLayer();
                    String strAssoLayer = "";

                    for (int i = 0; i < iVisibleLayer.length; i++) {
                        strAssoLayer += iVisibleLayer[i] + ",";
                    }

                    if (!strAssoLayer.equals("")) {
                        strTheme += "#_layer_" + oTheme.getName() + ":" +
                                strAssoLayer.substring(0,
                                strAssoLayer.length() - 1);
                    }
                }

                // An empty theme name with no properties sends no theme parameter.
                if (!strTheme.equals("")) {
                    bSelService = true;
                    strURL += "&theme=" + URLEncoder.encode(strTheme, "UTF-8");
                }
            }

            // Content
            strURL += "&content=attr,geom";

            if (bSelService) {
                // Plain GET; the response content type decides how the reply is read.
                URLConnection uc = getConnection(strURL);

                // Read stream
                is = uc.getInputStream();

                // With no content type the reply is ignored and an empty Vector is returned.
                if (uc.getContentType() != null) {
                    // Debug
                    if (uc.getContentType().startsWith("text/plain")) {
                        System.out.println(strURL);
                        System.out.println(uc.getContent());
                        System.out.print("__");

                        int c;

                        // print error
                        while ((c = is.read()) != -1) {
                            System.out.print((char) c);
                        }

                        System.out.println("");
                    }

                    // XML Response (successful)
                    else if (uc.getContentType().startsWith("text/xml")) {
                        // The DTD resource is looked up relative to this class's package. If it is
                        // missing, the select stops through the outer catch with an empty result.
                        java.net.URL oURL = getClass().getResource(DTD_SELECT);

                        if (oURL == null) {
                            throw new FileNotFoundException("File " +
                                    DTD_SELECT + " not found");
                        }

                        // Use of SAX parser
                        SelectResponseHandlerImpl oHandler = new SelectResponseHandlerImpl();
                        // The handler collects the result. It must receive start_elements before
                        // any element, or its Vector is never created.
                        SelectResponseParser oParser = new SelectResponseParser(oHandler,
                                null);

                        try {
                            oParser.parse(new InputSource(is));
                            // Assigned only after a complete parse, so a SAXException leaves the
                            // empty Vector in place.
                            vReturn = oHandler.getResult();
                        } catch (SAXException e) {
                            System.out.println("Error during file parsing");
                            // Print exception
                            System.out.println(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            e.printStackTrace();

            if (DEBUG) {
                System.out.println(e);
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
        }

        return vReturn;
    }

    /**
     * Returns an URLConnection to the URL
     * @param strUrl URL
     * @throws LoaderException Incorrect URL or IO error
     * @return URLConnection to use to the URL
     */
    private URLConnection getConnection(String strUrl)
        throws LoaderException {

        // Used for GET requests: there is no body, and caches are off so repeated queries for the
        // same URL reach the server.
        URL oUrlSql = null;
        URLConnection oUrlConnection = null;

        try {
            oUrlSql = new URL(strUrl);

            oUrlConnection = oUrlSql.openConnection();
            oUrlConnection.setDefaultUseCaches(false);
            oUrlConnection.setUseCaches(false);
        } catch (MalformedURLException e) {
            throw (new LoaderException("Incorrect URL " + strUrl, e));
        } catch (IOException e) {
            throw (new LoaderException("Erreur IO ", e));
        }

        return oUrlConnection;
    }

    /**
     * Open the connection to the servlet
     * @throws LoaderException Incorrect URL or IO error
     * @return UrlConnection
     */
    private static URLConnection connect(String strUrl)
        throws LoaderException {

        URL oUrlSql = null;
        URLConnection oUrlConnection = null;

        try {
            oUrlSql = new URL(strUrl);

            oUrlConnection = oUrlSql.openConnection();
            // setDoOutput(true) makes an HTTP connection send a POST, whose octet-stream body is
            // the object stream written by the caller. Caches are off so each request reaches the
            // servlet.
            oUrlConnection.setRequestProperty("Content-type", "application/octet-stream");
            oUrlConnection.setDefaultUseCaches(false);
            oUrlConnection.setUseCaches(false);
            oUrlConnection.setDoInput(true);
            oUrlConnection.setDoOutput(true);
        } catch (MalformedURLException e) {
            throw (new LoaderException("Incorrect URL " + strUrl, e));
        } catch (IOException e) {
            throw (new LoaderException("Erreur IO ", e));
        }

        return oUrlConnection;
    }

    /**
     * Close IO stream
     * @param oos ObjectOutputStream
     * @param ois ObjectInputStream
     */
    private static void close(ObjectOutputStream oos, ObjectInputStream ois) {
        try {
            // Errors are only logged, never rethrown, so calling this from finally never replaces
            // the exception in flight.
            if (oos != null) {
                oos.close();
            }

            if (ois != null) {
                ois.close();
            }
        }
        catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace();
                System.out.println(e);
            }
        }
    }
}
