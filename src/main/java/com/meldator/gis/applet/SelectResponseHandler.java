package com.meldator.gis.applet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Les méthodes à implanter pour la gestion du select
 *
 */
public interface SelectResponseHandler {

    /**
     * Début de traitement d'un objet sélectionné
     *
     * @param attrs Attributs relatifs à l'objet
     */
    public void start_element (Attributes attrs) throws SAXException;

    /**
     * Fin de traitement de l'objet
     *
     */
    public void end_element () throws SAXException;

    /**
     * Initialisation de la gestion des attributs
     *
     */
    public void start_attributes (Attributes attrs) throws SAXException;

    /**
     * Fin de la gestion des attributs
     *
     */
    public void end_attributes () throws SAXException;

    /**
     * Initialisation de la gestion de l'enveloppe
     *
     */
    public void handle_envelope (Attributes attrs) throws SAXException;

    /**
     * Traitement d'un attribut
     *
     * @param attrs Attributs relatifs à l'attribut
     */
    public void handle_attribute (Attributes attrs) throws SAXException;

    /**
     * Initialisation de la gestion des objets
     *
     */
    public void start_elements (Attributes attrs) throws SAXException;

    /**
     * Fin de la gestion des objets
     *
     */
    public void end_elements () throws SAXException;

    /**
     * Mettre à jour la géométrie de l'objet
     *
     * @param sGeometry Code WKT relatif à la géométrie de l'objet
     * @param attrs Attributs relatifs à la géométrie
     */
    public void handle_geometry (String sGeometry, Attributes attrs) throws SAXException;

}
