package com.meldator.gis.applet;

import com.meldator.gis.common.Box;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Gère les objets sélectionnés
 *
 */

public class SelectResponseHandlerImpl implements SelectResponseHandler {

  public static final boolean DEBUG = false;

  /**
   * Created by start_elements and null until then. getResult returns it as it is.
   */
  private Vector m_vResult;
  private IDsigCartoElement m_element = null;

  /**
   * Début de traitement d'un objet sélectionné
   *
   * @param attrs Attributs relatifs à l'objet
   *
   */
  public void start_element (Attributes attrs) throws SAXException {
    // Added to the result at once. Later envelope, attribute and geometry callbacks change this
    // same object, so they must come after start_element.
    m_element = new IDsigCartoElement ();

    String strIdent = attrs.getValue("ident");
    String strType = attrs.getValue("type");
    String strLayer = attrs.getValue("layer");

    m_element.setIdent( strIdent );
    m_element.setType( strType );
    m_element.setLayer ( strLayer );
    m_vResult.addElement( m_element );
  }

  /**
   * Fin de traitement de l'objet
   *
   */
  public void end_element () throws SAXException {
  }

  /**
   * Initialisation de la gestion des attributs
   *
   */
  public void start_attributes (Attributes attrs) throws SAXException {
  }

  /**
   * Fin de la gestion des attributs
   *
   */
  public void end_attributes () throws SAXException {
  }

  /**
   * Initialisation de la gestion de l'enveloppe
   *
   */
  public void handle_envelope (Attributes attrs) throws SAXException {
    // All four attributes are required. A missing or non-numeric one throws from parseDouble and
    // stops the parse.
    double xmin = Double.parseDouble(attrs.getValue("xmin"));
    double ymin = Double.parseDouble(attrs.getValue("ymin"));
    double xmax = Double.parseDouble(attrs.getValue("xmax"));
    double ymax = Double.parseDouble(attrs.getValue("ymax"));

    m_element.setBox( new Box( xmin, ymin, xmax, ymax ) );
  }

  /**
   * Traitement d'un attribut
   *
   * @param attrs Attributs relatifs à l'attribut
   */
  public void handle_attribute (Attributes attrs) throws SAXException {
    String strKey = attrs.getValue("key");
    String strValue = attrs.getValue("value");

    m_element.addAttribute( strKey, strValue );
  }

  /**
   * Initialisation de la gestion des objets
   *
   */
  public void start_elements (Attributes attrs) throws SAXException {
    // Replaces any earlier result, so a handler reused across responses keeps only the last one.
    m_vResult = new Vector();
  }

  /**
   * Fin de la gestion des objets
   *
   */
  public void end_elements () throws SAXException {
  }

  /**
   * Mettre à jour la géométrie de l'objet
   *
   * @param sGeometry Code WKT relatif à la géométrie de l'objet
   * @param attrs Attributs relatifs à la géométrie
   */
  public void handle_geometry (String sGeometry, Attributes attrs) throws SAXException {
    // WKT is stored trimmed and in upper case. A null geometry leaves the element unchanged.
    if( sGeometry != null )  m_element.setGeometryWKT( sGeometry.trim().toUpperCase() );
  }

  Vector getResult(){
    return m_vResult;
  }

}
