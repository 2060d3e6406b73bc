/*
 * Contract for address geocoders: init configures from Properties, search returns a point, and the
 * getters report the street last searched.
 */
package com.meldator.geocodage;

import java.awt.geom.Point2D;
import java.util.Properties;

public interface Adresse {    
    public void init(Properties p) throws Exception ;
    public Adresse getNew()throws Exception ;    
    public Point2D search(Properties p) throws Exception ;
    public String getNumStreet() throws Exception ;
    public String streetName()throws Exception ;
}
