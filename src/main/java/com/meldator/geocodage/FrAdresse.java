/*
 * Geocodes a French street address against the STREET, SEGMENT and SOUSSEGMENT tables, using a
 * JDBC connection that init pulls from the Properties. search first looks for an exact match on
 * the normalized label, narrowed by postcode, commune id or INSEE code. When that fails it falls
 * back to foundStreet, which scores candidates by comparing soundex codes word by word. The street
 * key found goes to getPoint, which finds the numbered side of a segment and has getPos
 * interpolate along its sub-segments, or uses getCenter when no number or segment fits. search
 * records the key and label in fields that the getters read afterwards, so init must run before
 * search on each instance.
 */
package com.meldator.geocodage;

import java.awt.geom.Point2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class FrAdresse implements Adresse{
    /**
     * Set only by init; the query methods use it without a null check, so a search before init
     * ends in a NullPointerException that search's outer catch turns into a null result.
     */
    Connection m_con;
    /**
     * Key of the street used by the last search, -99 when neither lookup found one, and 0 before
     * any search.
     */
    private int m_numStreet;
    /**
     * Printed label of the matched street; a search that matches nothing leaves the previous value
     * in place.
     */
    private String m_streetName = "";
    
    /**
     * Expects the Connection stored as an object under the Connection.class key, not as a string
     * property; a missing key leaves m_con null, and a value of another type is only logged.
     */
    public void init(Properties p) throws Exception {
        try {
            m_con = (Connection) p.get(Connection.class);
        } catch (Exception ex) {
            System.err.println("FrAdresse " + ex);
        }
    }   

    /**
     * Needs the street and number properties; if either is missing, or the number is not an
     * integer, the exception is logged by the outer catch and null is returned. Null is also
     * returned when no street matches or a query fails.
     */
    public Point2D search(Properties p) throws Exception {
        try {            
            String street = ToolGeocodage.normalyzeString(p.getProperty("street").toLowerCase()) ;
            int number = Integer.parseInt(p.getProperty("number")) ;
            PreparedStatement ps = null;
            ResultSet rs = null;
            // -99 is the not-found key shared with foundStreet and getPoint.
            int streetNumero = -99 ;
            String sql ;
            boolean hasCP = false ;
            String cp = "" ;
            boolean hasCommune = false ;
            // -99 makes foundStreet's commune > -1 test skip the commune filter when no ville is
            // given.
            int ville = -99 ;
            boolean hasCodeInsee = false ;
            String code_insee = "" ;
            if ( p.getProperty("cp") != null){
                hasCP = true ;
                cp = p.getProperty("cp") ;
            }
            if ( p.getProperty("ville") != null){
                hasCommune = true ;
                ville = Integer.parseInt(p.getProperty("ville"));
            }
            if ( p.getProperty("code_insee") != null){
                hasCodeInsee = true ;
                code_insee = p.getProperty("code_insee") ;
            }
            try{
                // without a number, try to read a leading number (and bis/ter) from the street label
                if ( number == 0 ){
                    // For street 12 bis rue x, the digits 1 and 2 are collected and the space ends
                    // the scan, so street becomes bis rue x and number 12, then bis is dropped,
                    // leaving rue x. A label that starts with a non-digit, or is all digits,
                    // leaves number at 0 and street unchanged.
                    StringBuffer streetTmp = new StringBuffer();
                    for (int i = 0; i < street.length(); i++) {
                        if ( street.charAt(i) != '0' &&
                             street.charAt(i) != '1' &&
                             street.charAt(i) != '2' &&
                             street.charAt(i) != '3' &&
                             street.charAt(i) != '4' &&
                             street.charAt(i) != '5' &&
                             street.charAt(i) != '6' &&
                             street.charAt(i) != '7' &&
                             street.charAt(i) != '8' &&
                             street.charAt(i) != '9'){
                            if ( streetTmp.length() == 0){
                                number = 0 ;
                            }
                            else{
                                street = street.substring(i,street.length()).trim() ;
                                number = Integer.parseInt(String.valueOf(streetTmp));
                                if ( street.startsWith("bis"))
                                    street=street.substring(3,street.length()).trim() ;
                                else if ( street.startsWith("ter"))
                                    street=street.substring(3,street.length()).trim() ;
                            }
                            // Setting i to the current length ends the loop at the first
                            // non-digit, whether or not street was shortened.
                            i = street.length();
                            
                        }
                        else
                            streetTmp.append(street.charAt(i)) ;
                    }
                }
                // The filters are exclusive and tried in the same order foundStreet uses: postcode
                // in either postcode column, then commune id, then INSEE code, then the label
                // alone.
                if ( hasCP )
                    sql = "select " + P_NUMERO + "," + P_LIBELLE_IMPRESSION + " from " + STREET + " where " + LIBELLE_MODIFIE + "=? and (" + L_CODE_POSTAL + "=? or " + R_CODE_POSTAL + "=?)";
                else  if ( hasCommune )
                    sql = "select " + P_NUMERO + "," + P_LIBELLE_IMPRESSION + " from " + STREET + " where " + LIBELLE_MODIFIE + "=? and " + ID_COMMUNE + "=?";
                else if ( hasCodeInsee )
                    sql = "select " + P_NUMERO + "," + P_LIBELLE_IMPRESSION + " from " + STREET + " where " + LIBELLE_MODIFIE + "=? and " + CODE_INSEE + "=?" ;
                else
                    sql = "select " + P_NUMERO + "," + P_LIBELLE_IMPRESSION + " from " + STREET + " where " + LIBELLE_MODIFIE + "=?";
                
                // Parameters are bound in the same branch order as the SQL choice, so the
                // placeholder count always matches the chosen statement.
                ps = m_con.prepareStatement(sql);
                ps.setString(1,street);
                if ( hasCP ){
                    ps.setString(2,cp);
                    ps.setString(3,cp) ;
                }
                else if ( hasCommune )
                    ps.setInt(2,ville) ;
                else if ( hasCodeInsee )
                    ps.setString(2,code_insee) ;
                
                rs =  ps.executeQuery();
                
                java.awt.geom.Point2D pt_found = null;
                // Only the first matching row is used; if several streets share the label and
                // filter, the one that wins depends on the row order the database returns.
                if ( rs.next() ){
                    streetNumero = rs.getInt(P_NUMERO) ;
                    pt_found = getPoint(streetNumero,number);
                    m_streetName = rs.getString(P_LIBELLE_IMPRESSION) ;
                }
                else{
                    // The fallback gets the same filters, with cp empty and ville -99 when absent,
                    // so it applies the same priority; on success it sets m_streetName itself.
                    streetNumero = foundStreet(street,ville,cp,code_insee) ;
                    pt_found = getPoint(streetNumero,number) ;
                }
                // Stored even when it is -99, so getNumStreet reports the failed lookup.
                m_numStreet = streetNumero ;
                // The finally block still closes ps and rs before this value is returned.
                return pt_found ;
            } catch (SQLException sqe) {
                System.err.println("search: " + sqe);
            } finally {
                close(ps,rs) ;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println(ex);
        }
        // Reached after any logged exception, including SQL failures caught by the inner handler.
        return null;
    }

    public String getNumStreet() {
        return Integer.toString(m_numStreet) ;
    }
    public String streetName() throws Exception {
        return m_streetName ;
    }

    /**
     * Table and column names spliced into the SQL; NUMERO is the key column in the STREET and
     * SEGMENT queries, and getCenter writes it literally for the join.
     */
    private static final String P_NUMERO = "NUMERO" ;
    private static final String P_LIBELLE_IMPRESSION = "LIBELLE_IMPRESSION" ;
    private static final String P_DEBUTCOTE_GAUCHE = "DEBUTCOTEGAUCHE" ;
    private static final String P_DEBUTCOTE_DROIT = "DEBUTCOTEDROIT" ;
    private static final String P_FINCOTE_GAUCHE = "FINCOTEGAUCHE" ;
    private static final String P_FINCOTE_DROIT = "FINCOTEDROIT" ;

    private static final String STREET = "STREET" ;
    private static final String CODE_INSEE = "CODE_INSEE" ;
    private static final String L_CODE_POSTAL = "L_POSTCODE" ;
    private static final String R_CODE_POSTAL = "R_POSTCODE" ;
    private static final String ID_COMMUNE = "ID_COMMUNE" ;
    
    private static final String SEGMENT = "SEGMENT" ;
    
    private static final String SOUSSEGMENT = "SOUSSEGMENT" ;
    
    private static final String LIBELLE_MODIFIE = "LIBELLEMODIFIE" ;
    private static final String X_MIN = "XMIN" ;
    private static final String Y_MIN = "YMIN" ;
    private static final String X_MAX = "XMAX" ;
    private static final String Y_MAX = "YMAX" ;
    private static final String CLEF_STREET = "CLEFSTREET" ;
    private static final String CLEF_SEGMENT = "CLEFSEGMENT" ;
    private static final String CODE_SOUNDEX =  "CODE_SOUNDEX";

    /****** FONCTIONS PRIVEES ******/
    
    private java.awt.geom.Point2D getPoint(int numStreet, int number){
        // Returns null for the not-found key, the street centre for number 0, and otherwise a
        // point interpolated on the first segment whose left or right numbering range holds the
        // number.
        if ( numStreet == -99)
            return null;
        java.awt.geom.Point2D pt;
        if ( number == 0){
            pt = getCenter(numStreet);
        }
        else{
            // lmax counts the addresses on the matched side and dist is the number's index from
            // the side's start, both assuming numbers step by 2.
            int lmax = 0 ;
            int dist = 0 ;
            PreparedStatement ps = null;
            ResultSet rs = null;
            int num = -99 ;
            String sql ;
            try {
                sql = "select " + X_MIN + "," + Y_MIN + "," + P_DEBUTCOTE_GAUCHE + "," + P_DEBUTCOTE_DROIT + ","+ P_FINCOTE_GAUCHE + "," + P_FINCOTE_DROIT + "," + P_NUMERO + " from " + SEGMENT + " where " + CLEF_STREET + "=?";
                ps = m_con.prepareStatement(sql);
                ps.setInt(1,numStreet);
                rs =  ps.executeQuery();
                double xmin = 0 ;
                double ymin = 0 ;
                // Rows are read until one segment matches; xmin and ymin keep that segment's start
                // corner, because the loop test stops before another row's values are read into
                // them.
                while (rs.next() && num == -99){
                    int iDebutCoteGauche = rs.getInt(P_DEBUTCOTE_GAUCHE);
                    int iDebutCoteDroit = rs.getInt(P_DEBUTCOTE_DROIT);
                    int iFinCoteGauche = rs.getInt(P_FINCOTE_GAUCHE);
                    int iFinCoteDroit = rs.getInt(P_FINCOTE_DROIT);
                    xmin = rs.getDouble(X_MIN);
                    ymin = rs.getDouble(Y_MIN);
                    int iNum =  rs.getInt(P_NUMERO);
                    // 9999 marks a side without numbers
                    boolean gauche = ( iDebutCoteGauche != 9999 ) ;
                    boolean droit = ( iDebutCoteDroit != 9999 );
                    // The left side is tested first, so when both sides' ranges contain the
                    // number, the left one is used.
                    if ( ToolGeocodage.contain(number, iDebutCoteGauche,iFinCoteGauche) && gauche){
                        // Range 1 to 21 gives lmax 20/2 + 1 = 11, and number 11 gives dist (11 -
                        // 1)/2 = 5; for a descending range, dist is still counted from the start
                        // value.
                        lmax = Math.abs(iFinCoteGauche-iDebutCoteGauche) / 2 + 1;
                        if ( iFinCoteGauche >= iDebutCoteGauche)
                            dist = (number-iDebutCoteGauche) / 2 ;
                        else
                            dist = (iDebutCoteGauche-number) / 2;
                        num= iNum ;
                    }
                    else if ( ToolGeocodage.contain(number, iDebutCoteDroit,iFinCoteDroit) && droit ) {
                        lmax = Math.abs(iFinCoteDroit-iDebutCoteDroit) / 2 + 1;
                        if ( iFinCoteDroit >= iDebutCoteDroit)
                            dist =(number-iDebutCoteDroit)/2 ;
                        else
                            dist = (iDebutCoteDroit-number)/2 ;
                        num = iNum ;
                    }
                }
                if ( num != -99){
                    // 100 * dist / lmax is integer division, so the example gives 500/11 = 45, a
                    // whole percentage passed to getPos with the segment's XMIN,YMIN as the start
                    // point.
                    pt = getPos(num ,100 * dist / lmax,new java.awt.geom.Point2D.Double(xmin,ymin));
                }
                else{
                    // No segment holds the number, so the street's middle is returned instead of
                    // null.
                    pt = getCenter(numStreet);
                }
            } catch (SQLException sqe) {
                System.err.println("getPoint: " + sqe);
                return null ;
            }
            catch (Exception e) {
                System.err.println("getPoint: " + e);
                return null ;
            }
            finally {
                close(ps,rs) ;
            }
        }
        return pt ;
    }
    
    /**
     * Builds a Street from the segment's sub-segment boxes, seeded with the segment's start point
     * and added in the order the query returns them, then hands dist to Street.getPos; dist is the
     * percentage from getPoint, the same scale on which getCenter asks for 50.
     */
    private java.awt.geom.Point2D getPos(int numSegment,double dist , Point2D.Double ptStart){
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql;
        try {
            sql = "select " + X_MIN + " ," + Y_MIN + "," + X_MAX + "," + Y_MAX + " from " +  SOUSSEGMENT + " where "+ CLEF_SEGMENT + " =?";
            ps = m_con.prepareStatement(sql);
            ps.setInt(1, numSegment);
            rs = ps.executeQuery();
            Street street = new Street() ;
            street.setfirstPoint(ptStart);
            while (rs.next()) {
                double xmin = rs.getDouble(X_MIN);
                double ymin = rs.getDouble(Y_MIN);
                double xmax = rs.getDouble(X_MAX);
                double ymax = rs.getDouble(Y_MAX);
                street.add(xmin,ymin,xmax,ymax);
            }
            return street.getPos(dist);
        } catch (SQLException sqe) {
            System.err.println("getPos: " + sqe);
            return null ;
        } finally {
            close(ps,rs) ;
        }
        
    }
    /**
     * Gathers every sub-segment of every segment of the street through a join and asks Street for
     * position 50; unlike getPos, it sets no first point.
     */
    private java.awt.geom.Point2D getCenter(int numStreet){
        PreparedStatement ps = null ;
        ResultSet rs = null ;
        try {
            // The columns are aliased to plain names so the getDouble calls below find them in the
            // joined result.
            String sql = "select " + SOUSSEGMENT + ".NUMERO,"+ SOUSSEGMENT + "." + X_MIN + " as XMIN " + "," + SOUSSEGMENT + "." +Y_MIN +" as YMIN" +   "," + SOUSSEGMENT + "." +X_MAX +" as XMAX" + "," + SOUSSEGMENT + "." +Y_MAX + " as YMAX"+
                " from " + SEGMENT+ "," + SOUSSEGMENT +
                " where " + SEGMENT + "."+ CLEF_STREET + " =? and " + SEGMENT+".NUMERO=" + SOUSSEGMENT+"."+CLEF_SEGMENT ;
            ps = m_con.prepareStatement(sql);
            ps.setInt(1, numStreet);
            rs = ps.executeQuery();
            Street street = new Street();
            while (rs.next()) {
                double xmin = rs.getDouble("XMIN");
                double ymin = rs.getDouble("YMIN");
                double xmax = rs.getDouble("XMAX");
                double ymax = rs.getDouble("YMAX");
                street.add(xmin,ymin,xmax,ymax);
            }
            return street.getPos(50);
        } catch (SQLException sqe) {
            System.err.println("getCenter: " + sqe);
            return null ;
        }finally {
            close(ps,rs) ;
        }
    }
    
    /**
     * Fuzzy fallback: returns the best-scoring street key among the candidates, or -99 when the
     * best score is under 3.5, and sets m_streetName only on success.
     */
    private int foundStreet(String street, int commune , String cp ,String insee){
        String libUtil = GeoTools_fr.SuppParenthese(street) ;
        libUtil =  GeoTools_fr.remplaceAbreviation(libUtil) ;
        StringTokenizer strtStreet = new StringTokenizer(libUtil);
        String itemLib = null ;
        
        // Keeps only the last word of the cleaned label; it is compared with each candidate's last
        // word for a one-point bonus.
        while (strtStreet.hasMoreTokens()){
            itemLib =strtStreet.nextToken();
        }
        // vect1 holds the query's soundex codes in word order, built once and reused against every
        // candidate.
        Vector vect1 = transform(libUtil) ;
        int numStreet = -99 ;
        double maxScore=0;
        String streetName = "" ;
        Statement stmt = null ;
        String sql ;
        ResultSet rs = null ;
        try {
            // Same filter priority as search; an empty cp and a commune of -99 mean that search
            // had no such filter.
            if ( !cp.equals("") ){
                PreparedStatement ps = m_con.prepareStatement("select " + P_NUMERO + "," + CODE_SOUNDEX + "," + LIBELLE_MODIFIE + "," + P_LIBELLE_IMPRESSION + " from " + STREET + " where (" + L_CODE_POSTAL+"=? or " + R_CODE_POSTAL + "=?)");
                stmt = ps; // closed in finally
                ps.setString(1,cp);
                ps.setString(2,cp);
                rs = ps.executeQuery();
            }
            else if ( commune>-1 ){
                PreparedStatement ps = m_con.prepareStatement("select " + P_NUMERO + "," + CODE_SOUNDEX + "," + LIBELLE_MODIFIE + "," + P_LIBELLE_IMPRESSION + " from " + STREET + " where " + ID_COMMUNE + "=?");
                stmt = ps; // closed in finally
                ps.setInt(1,commune);
                rs = ps.executeQuery();
            }
            else if ( !insee.equals("") ){
                PreparedStatement ps = m_con.prepareStatement("select " + P_NUMERO + "," + CODE_SOUNDEX +"," + LIBELLE_MODIFIE + "," + P_LIBELLE_IMPRESSION +  " from " + STREET + " where " + CODE_INSEE + "=?");
                stmt = ps; // closed in finally
                ps.setString(1,insee);
                rs = ps.executeQuery();
            }
            else{
                sql = "select " + P_NUMERO + "," + CODE_SOUNDEX +"," + LIBELLE_MODIFIE + "," + P_LIBELLE_IMPRESSION + " from " + STREET ;
                stmt = m_con.createStatement();
                rs = stmt.executeQuery(sql);
            }
            while (rs.next()){
                int selectStreet = rs.getInt(P_NUMERO);
                String codeSel = rs.getString(CODE_SOUNDEX);
                String libSel = rs.getString(LIBELLE_MODIFIE);
                String libImpression = rs.getString(P_LIBELLE_IMPRESSION);
                // A null label counts as having no words, so it can never earn the bonus.
                StringTokenizer strtCom = new StringTokenizer(libSel == null ? "" : libSel) ;
                String itemCodeCommune = null;
                while (strtCom.hasMoreTokens()) {
                    itemCodeCommune = strtCom.nextToken();
                }
                Vector vect2 = new Vector() ;
                
                // CODE_SOUNDEX holds the candidate's stored codes separated by whitespace, which
                // are matched position by position against vect1.
                if ( codeSel != null){
                    StringTokenizer strtCodeSound = new StringTokenizer(codeSel);
                    while (strtCodeSound.hasMoreTokens())
                        vect2.add(strtCodeSound.nextToken());
                }
                double score = compareVector(vect1,vect2);
                // bonus when the last words of both labels match
                if ( itemCodeCommune != null && itemCodeCommune.equals(itemLib))
                    score+=1 ;
                // Strictly greater, so the first candidate to reach a score keeps it over later
                // ties, and a score of 0 or less never wins because maxScore starts at 0.
                if (score > maxScore) {
                    numStreet = selectStreet;
                    maxScore = score;
                    streetName = libImpression ;
                }
            }
            // A one-word label with an identical code scores 6 and passes; three matching
            // positions score 3, which passes only with the last-word bonus, at 4.
            if ( maxScore < 3.5 ){
                numStreet = -99 ;
            }
            else
                m_streetName = streetName ;
        } catch (SQLException e) {
            System.err.println(e);
        } finally {
            close(stmt,rs) ;
        }
        return numStreet;
    }

    /**
     * Turns each word longer than two characters into its GeoTools_fr.soundex code, in order, so
     * words of one or two letters play no part in matching.
     */
    private Vector transform(String libelle){
        Vector vect = new Vector() ;
        StringTokenizer stTokenizer = new StringTokenizer(libelle);
        while (stTokenizer.hasMoreTokens()) {
            String item = stTokenizer.nextToken();
            if ( item.length() > 2){
                vect.add(GeoTools_fr.soundex(item));
            }
        }
        return vect ;
        
    }
    
    /**
     * With equal lengths the result is the mean of the position-wise scores; a one-code query is
     * compared with the candidate's last code; other non-empty pairs average first-to-first and
     * last-to-last. If one list is empty and the other is not, the result is -99; two empty lists
     * give 0/0, which is NaN and never beats maxScore.
     */
    private double compareVector(Vector vect1,Vector vect2) {
        double res= -99 ;
        double sum = 0;
        if ( vect1.size() == vect2.size()){
            double modulo = vect1.size() ;
            for (int i=0 ; i < modulo ; i++) {
                sum += compareString(String.valueOf(vect1.elementAt(i)),String.valueOf(vect2.elementAt(i)));
            }
            res = sum / modulo ;
        }
        else if ( vect1.size() == 1 && vect2.size() > 0) {
            res = sum + compareString(String.valueOf(vect1.elementAt(0)),String.valueOf(vect2.lastElement()));
        }
        else if ( vect1.size() > 0 && vect2.size() > 0) {
            res = (sum+compareString(String.valueOf(vect1.elementAt(0)),String.valueOf(vect2.elementAt(0)))+compareString(String.valueOf(vect1.elementAt(vect1.size()-1)),String.valueOf(vect2.elementAt(vect2.size()-1))))/2;
        }
        return res ;
    }

    /**
     * Identical codes score 6. Otherwise both codes are padded with * to five characters, only the
     * first five positions are compared, and a position counts when the characters are equal and
     * s2's is not #. moduloScore / 5 * 5 equals the match count, and counts under 3 drop to 0, so
     * results are 0, 3, 4, 5 or 6; for example, abcd and abce pad to abcd* and abce*, giving four
     * matches and a score of 4.
     */
    private int compareString(String s1, String s2){
        int score = -99 ;
        if (s1.equals(s2))
            score=6 ;
        else{
            //chaine de 5 charactere
            if ( s1.length() < 5 ){
                for (int i=s1.length(); i < 5 ; i++)
                    s1 += "*";
            }
            if ( s2.length() < 5){
                for (int i=s2.length(); i < 5 ; i++)
                    s2 += "*";
            }
            double moduloScore = 0 ;
            double maxModulo = 0 ;
            for (int i=0 ; i < 5 ; i++) {
                if ((s2.charAt(i) != '#' ) && ( s1.charAt(i) == s2.charAt(i)))
                    moduloScore++;
                maxModulo++;
            }
            score = (int) (moduloScore / maxModulo * 5) ;
            if ( score < 3)
                score=0 ;
            
        }
        return score ;
    }

    /**
     * Closes the result set before its statement and ignores close failures, so cleanup never
     * replaces the caller's result.
     */
    private void close(Statement stmt, ResultSet rs) {
        try {
            if ( rs != null )
            rs.close() ;
            if ( stmt != null )
            stmt.close() ;
        }
        catch(SQLException se){
        }
    }
    /**
     * Returns an unconnected instance with its own search state; init must be called on it before
     * search.
     */
    public Adresse getNew()throws Exception{
        return new FrAdresse() ;
    }
}
