/*
 * Geocodes an address against geometry tables read over JDBC, with geometry bytes decoded by
 * GeoMediaTools. search first looks for the house-number point in voirie_filaire_numero, then
 * falls back to the middle of the street line in voirie_filaire_voie. When both coordinate-system
 * properties were given to init, the point is then converted with CoordinatesTransform. The
 * request's street and number are kept in fields that the getters return unchanged, and init must
 * supply the connection and the SQL upper-case function before search runs.
 */
package com.meldator.geocodage;

import com.agelid.gis.geometry.IGeometry;
import com.agelid.gis.geometry.ILineString;
import com.agelid.gis.geometry.IPoint;
import com.agelid.gis.geometry.IText;
import com.agelid.util.DbToolkit;
import com.meldator.gis.common.BytesReader;
import com.meldator.gis.common.sysCoord.CoordinatesTransform;
import com.meldator.gis.common.sysCoord.SysCoord;
import com.meldator.gis.webServer.drivers.GeoMediaTools;

import java.awt.geom.Point2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class FrAdresseGeoMedia implements Adresse{
    Connection m_con;
    private String m_numStreet;
    private String m_streetName = "";
  /**
   * If init fails before this is set, it stays empty and the queries just wrap the column in
   * parentheses, so the comparison is no longer upper-cased on the database side.
   */
  private String m_upperCaseFn="";
    /**
     * Both names must be non-null for search to convert coordinates; otherwise points stay in the
     * tables' own system.
     */
    private String m_sysCoordSource ;
    private String m_sysCoordResultat;
    public void init(Properties p) throws Exception {
        try {
            // Reads the connection from the Connection.class key; an exception stops init at that
            // step, leaving the later fields at their defaults.
            m_con = (Connection) p.get(Connection.class);
            m_sysCoordSource= p.getProperty("sysCoordSource");
            m_sysCoordResultat= p.getProperty("sysCoordResultat");
            // 1: upper-case SQL function of the database
            m_upperCaseFn=DbToolkit.getSqlFunction(m_con,1);
        } catch (Exception ex) {
            System.err.println("FrAdresseGeoMedia " + ex);
        }
    } 
    public Point2D search(Properties p) throws Exception {
        Point2D location=null;
        try {                        
            // Stored as given, so streetName and getNumStreet echo the request rather than a
            // database label.
            m_streetName = p.getProperty("street") ;
            m_numStreet = p.getProperty("number") ;
            // The street-line fallback runs only when the numbered lookup yields no point, whether
            // because nothing matched, the geometry type was unhandled or an error occurred.
            location = searchNumeroVoie() ;
            if ( location==null) location=searchInVoie();
            if ( location != null && m_sysCoordSource!=null && m_sysCoordResultat!=null ){ 
                CoordinatesTransform ct=CoordinatesTransform. getInstance(SysCoord.getInstance(m_sysCoordSource),
                                                                          SysCoord.getInstance(m_sysCoordResultat));
                // CoordinatesTransform works through its public m_x and m_y: these are loaded,
                // apply converts them in place, and the result is written back into the same
                // location object.
                ct.m_x=location.getX();
                ct.m_y=location.getY();
                ct.apply();
                location.setLocation(ct.m_x,ct.m_y);
            }
        } catch (Exception ex) {
            System.err.println("FrAdresseGeoMedia.search" + ex);
            // no point rather than one left in the source system
            location = null;
        } 
        return location ;
    }
    private java.awt.geom.Point2D.Double searchNumeroVoie(){
            java.awt.geom.Point2D.Double location=null ;
            PreparedStatement ps = null;
            ResultSet rs=null;
        try {
            // getNumeroRepetition splits the number text; element 0 must parse as an int, and
            // element 1, when not null, adds a third placeholder for the repetition index. A
            // missing or non-numeric number throws here, so null is returned and search falls back
            // to searchInVoie.
            String szStreetNumber[] = ToolGeocodage.getNumeroRepetition(m_numStreet);
            int iNumero = Integer.parseInt(szStreetNumber[0]);
            String szIndiceRepetition = szStreetNumber[1];

            // The column is upper-cased by the database function and the parameter in Java, and
            // LIKE is used, so any % or _ in the street text acts as a wildcard.
            String szSqlRequest = "select numero_id,TextGeometry from voirie_filaire_numero where "+m_upperCaseFn+"(numero_libelle_voie) like ? "+" and numero_valeur=?";
            if (szIndiceRepetition!=null) szSqlRequest+=" and "+m_upperCaseFn+"(numero_indice_repetition) like ? ";
            ps = m_con.prepareStatement(szSqlRequest);
            ps.setString(1,m_streetName.toUpperCase());
            ps.setInt(2,iNumero) ;
            if (szIndiceRepetition!=null) ps.setString(3,szIndiceRepetition );
            rs=ps.executeQuery();
            GeoMediaTools gmTools = new GeoMediaTools();
            // Only the first matching row is decoded; any other geometry type prints a message and
            // leaves location null, which sends search to the fallback.
            if ( rs.next() ) {
                IGeometry geoRs = gmTools.getElement(new BytesReader(rs.getBytes("TextGeometry"))).getGeometry();
                switch(geoRs.getType() ){
                        case 3: // point
                           IPoint pt=(IPoint)geoRs;
                           location=new java.awt.geom.Point2D.Double(pt.getX(),pt.getY());
                           break;
                        case 7: // text
                           IText text=(IText)geoRs;
                           location=new java.awt.geom.Point2D.Double(text.getPosition().getX(),text.getPosition().getY());
                           break;
                        default:System.out.println("FrAdresseGeoMedia.searchNumeroVoie() NON GERE");
                }
            }
            rs.close();ps.close();
        } catch (SQLException sqe) {
            System.err.println("FrAdresseGeoMedia.searchNumeroVoie SQL " + sqe);
            sqe.printStackTrace();
        } catch (Exception ex) {
            System.err.println("FrAdresseGeoMedia.searchNumeroVoie" + ex);
            ex.printStackTrace();
        } finally{
            try{
                if(ps!=null)ps.close();
                if(rs!=null)rs.close();
            }catch(SQLException sqle){
                sqle.printStackTrace();
            }
        }
        return location;

    }
    
    private java.awt.geom.Point2D.Double searchInVoie(){
        java.awt.geom.Point2D.Double location=null ;        
        PreparedStatement ps = null;
            ResultSet rs=null;
        try {
            // Same upper-cased LIKE match as the numbered lookup, taking only the first street
            // row; a geometry that is not a line string yields null.
            String szSqlRequest = "select Geometry from voirie_filaire_voie where "+m_upperCaseFn+"(voie_libelle) like ? ";
            ps = m_con.prepareStatement(szSqlRequest);
            ps.setString(1,m_streetName.toUpperCase());
            rs=ps.executeQuery();
            GeoMediaTools gmTools = new GeoMediaTools();
            if ( rs.next() ) {
                IGeometry geoRs = gmTools.getElement(new BytesReader(rs.getBytes("Geometry"))).getGeometry();
                // 2: line string, take its middle point
                if ( geoRs.getType() == 2 ){
                  ILineString lineString=(ILineString)geoRs;
                  IPoint pt= lineString.getPointAtLength(lineString.getLength()/2);
                  location=new java.awt.geom.Point2D.Double(pt.getX(),pt.getY());
                }
            }
            rs.close();ps.close();
        } catch (SQLException sqe) {
            System.err.println("FrAdresseGeoMedia.searchInVoie SQL " + sqe);
            sqe.printStackTrace();
        } catch (Exception ex) {
            System.err.println("FrAdresseGeoMedia.searchInVoie" + ex);
            ex.printStackTrace();
        }finally{
            try{
                if(ps!=null)ps.close();
                if(rs!=null)rs.close();
            }catch(SQLException sqle){
                sqle.printStackTrace();
            }
        }
        return location;        
    }
    
    /**
     * Returns the raw number text of the last request, not a database key.
     */
    public String getNumStreet() throws Exception {
        return m_numStreet ;
    }
    
    
    
    public String streetName() throws Exception {
        return m_streetName ;
    }
    
    /**
     * Returns an unconfigured instance; init must be called on it before search.
     */
    public Adresse getNew()throws Exception{
            return new FrAdresseGeoMedia() ;
    }
}
