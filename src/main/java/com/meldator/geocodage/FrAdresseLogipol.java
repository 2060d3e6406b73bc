/*
 * Geocodes a street address against street, segment and sub-segment tables reached through a JDBC
 * connection that init takes from the properties. search finds the street with a LIKE query on its
 * labels, or by phonetic scoring in foundStreet when no label matches. getPoint then places the
 * house number along the segment whose numbering range holds it, using getPos for the geometry, or
 * falls back to getCenter for the street's midpoint. The connection and the two SQL fragments set
 * by init are used by every query, so init must run before search. search also leaves the street
 * id and label in fields that getNumStreet and streetName read afterwards.
 */
package com.meldator.geocodage;

import com.agelid.util.DbToolkit;

import java.awt.geom.Point2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Classe d'accès à la base Logipol
 *
 */
public class FrAdresseLogipol implements Adresse {

  /**
   * Set only by init; every query in this class runs on it.
   */
  Connection m_con;
  /**
   * Street id used by the last search that reached the query, "-99" when no street matched or the
   * query failed.
   */
  private String m_numStreet;
  /**
   * Label of the street found; a search that finds no street leaves the previous label in place.
   */
  private String m_streetName  = "";
  /**
   * SQL function fragments from DbToolkit, indexes 1 and 0: the first wraps both label columns in
   * the queries, the second goes to ToolGeocodage to build the LIKE pattern.
   */
  private String m_upperCaseFn = "";
  private String m_jkLike      = "";

  public void init(Properties props) throws Exception {
    try {
      // Properties is a Hashtable of objects, so the connection can be stored under the Connection
      // class itself as key. Failures here are only printed, leaving the fields at their defaults.
      m_con        = (Connection)props.get(Connection.class);
      m_upperCaseFn = DbToolkit.getSqlFunction(m_con, 1);
      m_jkLike = DbToolkit.getSqlFunction(m_con, 0);
    } catch (Exception ex) {
      System.err.println("FrAdresseLogipol " + ex);
    }
  }

  public Point2D search(Properties props) throws Exception {
    Point2D pos = null;
    int number = 0;
    try {
      String street = ToolGeocodage.normalyzeStringWithLike(props.getProperty("street"),m_jkLike);
      // A missing or non-numeric number throws and lands in the outer catch, which returns null;
      // zero means no number was given.
      number = Integer.parseInt(props.getProperty("number"));
      boolean ville = false;
      String idv = null;
      if (props.getProperty("ville") != null) {
        ville = true;
        idv = props.getProperty("ville");
      }
      PreparedStatement pst = null;
      ResultSet rs = null;
      try {
        String id_rue = "0";

        // With no number, a leading run of digits in the street text becomes the number. Example:
        // if the normalized text is "12 bis rue x", number becomes 12 and street "rue x", since
        // "bis" or "ter" right after the digits is dropped.
        if (number == 0) {
          StringBuffer sub = new StringBuffer();
          for (int i = 0; i < street.length(); i++) {
            if (street.charAt(i) == '0' ||
                street.charAt(i) == '1' ||
                street.charAt(i) == '2' ||
                street.charAt(i) == '3' ||
                street.charAt(i) == '4' ||
                street.charAt(i) == '5' ||
                street.charAt(i) == '6' ||
                street.charAt(i) == '7' ||
                street.charAt(i) == '8' ||
                street.charAt(i) == '9') {
              sub.append(street.charAt(i));
            }
            else {
              // c'est fini
              if (sub.length() == 0) {
                // il n'y a pas de numéro
                number = 0;
              }
              else {
                street = street.substring(i, street.length()).trim();
                number = Integer.parseInt(String.valueOf(sub));
                if (street.startsWith("bis")) {
                  street = street.substring(3, street.length()).trim();
                }
                else if (street.startsWith("ter")) {
                  street = street.substring(3, street.length()).trim();
                }
              }
              // Ends the loop at the first non-digit, so only leading digits are ever read.
              i = street.length();
            }
          }
        }
        String sql = "";
        // The city filter is added only when a "ville" property is present, and its value is bound
        // as the third parameter.
        if (ville) {
          sql = "select ID_RUE,LIBELLE_CLAIR from RUE where (" +
              m_upperCaseFn +
              "(LIBELLE_CLAIR) like ? OR "+m_upperCaseFn+
              "(LIBELLE_STANDARD) like ?)" +
              " and ID_VILLE=?";
        }
        else {
          sql = "select ID_RUE,LIBELLE_CLAIR from RUE where (" +
              m_upperCaseFn +
              "(LIBELLE_CLAIR) like ? OR "+m_upperCaseFn+
              "(LIBELLE_STANDARD) like ?)";
        }
        pst = m_con.prepareStatement(sql);
        // The same uppercased pattern is bound for both labels, so a match on either the clear or
        // the standard label selects the row.
        pst.setString(1, street.trim().toUpperCase());
        pst.setString(2, street.trim().toUpperCase());
        if (ville) {
          pst.setString(3, idv);
        }
        rs = pst.executeQuery();

        // Only the first matching row is used. With no match, foundStreet scores streets
        // phonetically and returns "-99" when none scores well enough, which getPoint turns into a
        // null position.
        if (rs.next()) {
          id_rue = rs.getString("ID_RUE");
          pos = getPoint(id_rue, number);
          m_streetName = rs.getString("LIBELLE_CLAIR");
        }
        else {
          id_rue = foundStreet(street, idv);
          pos = getPoint(id_rue, number);
        }
        // Recorded even when it is "-99", so callers can tell a missing street from a found street
        // without a position.
        m_numStreet = id_rue;
        return pos;
      }
      catch (SQLException e) {
        // Falls through to return null, with m_numStreet at "-99" as for a street not found.
        System.err.println("search: " + e);
        m_numStreet = "-99";
      }
      finally {
        close(pst, rs);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      System.err.println(e);
      return null;
    }
    return null;
  }

  public String getNumStreet() {
    return m_numStreet;
  }

  public String streetName() throws Exception {
    return m_streetName;
  }

  /**
   * A number of zero returns the street centre. Otherwise the first segment whose left or right
   * numbering range holds the number yields a percentage along its sub-segments; with no such
   * segment the centre is used again.
   */
  private Point2D getPoint(String idRue, int number) {
    if (idRue.equals("-99")) {
      return null;
    }
    if (number == 0) {
      return getCenter(idRue);
    }

    int nombre = 0;
    int position = 0;
    PreparedStatement pst = null;
    ResultSet rs = null;
    // on selectionne les segments a partir de l'id_rue
    String index_sous_segment = "-99";

    try {
      pst = m_con.prepareStatement("select XMIN," +
                                   "YMIN," +
                                   "DEBUTCOTEGAUCHE," +
                                   "DEBUTCOTEDROIT," +
                                   "FINCOTEGAUCHE," +
                                   "FINCOTEDROIT," +
                                   "ID_SEGMENT from SEGMENT where ID_RUE=?");
      pst.setString(1, idRue);
      rs = pst.executeQuery();
      double x = 0;
      double y = 0;
      // on recupere les segments
      while (rs.next() && index_sous_segment.equals("-99")) {
        int cgd = rs.getInt("DEBUTCOTEGAUCHE");
        int cdd = rs.getInt("DEBUTCOTEDROIT");
        int cgf = rs.getInt("FINCOTEGAUCHE");
        int cdf = rs.getInt("FINCOTEDROIT");
        x = rs.getDouble("XMIN");
        y = rs.getDouble("YMIN");
        String id_seg = rs.getString("ID_SEGMENT");
        boolean cg = true;
        boolean cd = true;
        // A start number of 9999 marks that side as unusable, so it is skipped even if the range
        // test accepts the number.
        if (cgd == 9999) {
          cg = false;
        }
        if (cdd == 9999) {
          cd = false;
        }

        if (ToolGeocodage.contain(number, cgd, cgf) && cg) {
          // Houses on one side step by two. Example: left side from 1 to 21 and number 11 gives
          // nombre = 20/2+1 = 11 and position = (11-1)/2 = 5; a range running downward counts from
          // its start the other way.
          nombre = Math.abs(cgf - cgd) / 2 + 1;
          if (cgf >= cgd) {
            position = (number - cgd) / 2;
          }
          else {
            position = (cgd - number) / 2;
          }
          index_sous_segment = id_seg;
        }
        else if (ToolGeocodage.contain(number, cdd, cdf) && cd) {
          nombre = Math.abs(cdf - cdd) / 2 + 1;
          if (cdf >= cdd) {
            position = (number - cdd) / 2;
          }
          else {
            position = (cdd - number) / 2;
          }
          index_sous_segment = id_seg;
        }
      }
      Point2D pos = null;
      if (!index_sous_segment.equals("-99")) {
        // Integer division: with the numbers above, 100*5/11 gives 45 percent.
        pos = getPos(index_sous_segment, 100 * position / nombre,
                     new Point2D.Double(x, y));
      }
      else {
        pos = getCenter(idRue);
      }
      return pos;
    }
    catch (SQLException e) {
      System.err.println("getPoint: " + e);
      return null;
    }
    catch (Exception e) {
      System.err.println("getPoint: " + e);
      return null;
    }
    finally {
      close(pst, rs);
    }
  }

//=================================================================

  /**
   * Renvoie la position sur la droite correspondant au pourcentage demande
   *
   */
  private Point2D getPos(String id_seg, double pourcentage,
                         Point2D.Double firstpoint) {
    // The start point passed by getPoint is set first, then each sub-segment of the segment is
    // added as the rows come, and Street.getPos turns the percentage into a point along them.
    PreparedStatement pst = null;
    ResultSet rs = null;
    // on selectionne les sous segments a partir de l'id segment
    try {
      pst = m_con.prepareStatement(
          "select XMIN ,YMIN,XMAX,YMAX from SOUSSEGMENT where ID_SEGMENT =?");
      pst.setString(1, id_seg);
      rs = pst.executeQuery();
      //calcul de la droite
      Street street = new Street();
      street.setfirstPoint(firstpoint);
      //pour chaque sous segment on l'ajoute a la droite
      while (rs.next()) {
        street.add(rs.getDouble("XMIN"), rs.getDouble("YMIN"), rs.getDouble("XMAX"),
                   rs.getDouble("YMAX"));
      }
      return street.getPos(pourcentage);
    }
    catch (SQLException e) {
      System.err.println("getPos: " + e);
      return null;
    }
    finally {
      close(pst, rs);
    }
  }

//================================================================================

  /**
   * Calcul le point median de la droite s'il y a des segments
   *
   */
  private Point2D getCenter(String idrue) {
    PreparedStatement pst = null;
    ResultSet rs = null;
    // on selectionne les sous segments a partir de l'id_rue
    try {
      pst = m_con.prepareStatement(
          "select SOUSSEGMENT.ID_SOUS_SEGMENT," +
          "SOUSSEGMENT." +
          "XMIN as XMIN ," +
          "SOUSSEGMENT." +
          "YMIN as YMIN," +
          "SOUSSEGMENT." +
          "XMAX as XMAX," +
          "SOUSSEGMENT." +
          "YMAX as YMAX from SEGMENT,SOUSSEGMENT " +
          "where SEGMENT." +
          "ID_RUE =? " +
          "and SEGMENT.ID_SEGMENT=SOUSSEGMENT.ID_SEGMENT");
      pst.setString(1, idrue);
      rs = pst.executeQuery();
      //calcul de la droite
      Street street = new Street();
      boolean hasSubSegment = false;
      //pour chaque sous segment on l'ajoute a la droite
      while (rs.next()) {
        street.add(rs.getDouble("XMIN"), rs.getDouble("YMIN"),
                   rs.getDouble("XMAX"), rs.getDouble("YMAX"));
        hasSubSegment = true;
      }
      if (hasSubSegment) {
        return street.getPos(50);
      }
      return null;
    }
    catch (SQLException e) {
      System.err.println("getCenter: " + e);
      return null;
    }
    finally {
      close(pst, rs);
    }
  }

//==========================================================

  /**
   * Recherche la rue dont le libelle ressemble le plus au libelle
   * passe en parametre
   *
   */
  private String foundStreet(String request, String idv) {
    String idr = "-99";
    String rue = "";
    Vector vq;
    String sous;
    // Text in parentheses is moved to the front and abbreviations are expanded before the last
    // word is taken and the words are turned into soundex codes.
    request = GeoTools_fr.remplaceAbreviation(GeoTools_fr.SuppParenthese(request));
    StringTokenizer str = new StringTokenizer(request);
    String last = null;
    while (str.hasMoreTokens()) {
      last = str.nextToken();
    }
    vq = transform(request);
    double max = 0;
    PreparedStatement pst = null;
    ResultSet rs = null;
    Statement stm = null;
    String sql = "";
    try {
      // With a city id only that city's streets are scanned; without it every row of RUE is.
      if (idv != null) {
        sql = "select ID_RUE,SOUNDEX,LIBELLE_CLAIR from RUE where ID_VILLE=?";
        pst = m_con.prepareStatement(sql);
        pst.setString(1, idv);
        rs = pst.executeQuery();
      }
      else {
        sql = "select ID_RUE,SOUNDEX,LIBELLE_CLAIR from RUE";
        stm = m_con.createStatement();
        rs = stm.executeQuery(sql);
      }
      String streetName = "";
      while (rs.next()) {
        String id = rs.getString("ID_RUE");
        sous = rs.getString("SOUNDEX");
        String street = rs.getString("LIBELLE_CLAIR");
        streetName = street;
        StringTokenizer str2 = new StringTokenizer(street == null ? "" : street);
        String s2 = null;
        while (str2.hasMoreTokens()) {
          s2 = str2.nextToken();
        }
        Vector vb = new Vector();
        if (sous != null) {
          str2 = new StringTokenizer(sous);
          while (str2.hasMoreTokens()) {
            vb.add(str2.nextToken());
          }
        }
        // Score is the soundex comparison plus one when the last word of the clear label equals
        // the last word of the request. Only a strictly higher score replaces the best, so on a
        // tie the first row read wins.
        double q = compareVector(vq, vb);
        if (s2 != null && s2.equals(last)) {
          q++;
        }
        if (q > max) {
          idr = id;
          max = q;
          rue = streetName;
        }
      }
      // A best score under 2.9 rejects the match. Example: a one-word request whose code equals
      // the row's only code scores 6, or 7 with the same last word; three of five matching
      // positions score 3, just enough.
      if (max < 2.9) {
        idr = "-99";
      }
      else {
        m_streetName = rue;
      }
    }
    catch (SQLException e) {
      System.err.println(e);
    }
    finally {
      // stm is null when a city was given and pst is null otherwise, so these two calls close
      // whichever statement was used, and the result set once.
      close(stm, rs);
      close(pst, null);
    }
    return idr;
  }

//================================================================================

  /**
   * Convertit en codes soundex les mots de plus de deux lettres
   *
   */
  private Vector transform(String rue) {
    Vector vq = new Vector();
    String s;
    StringTokenizer str = new StringTokenizer(rue);
    while (str.hasMoreTokens()) {
      s = str.nextToken();
      if (s.length() > 2) {
        vq.add(GeoTools_fr.soundex(s));
      }
    }
    return vq;
  }

//================================================================================

  /**
   * compare les vecteurs
   *
   */
  private double compareVector(Vector v1, Vector v2) {
    double r = -99;
    double q = 0;
    double cpt;
    if (v1.size() == v2.size()) {
      cpt = v1.size();
      for (int i = 0; i < cpt; i++) {
        q += compareString(String.valueOf(v1.elementAt(i)),
                           String.valueOf(v2.elementAt(i)));
      }
      r = q / cpt;
    }
    else if (v1.size() == 1 && v2.size() > 0) {
      double c = 0;
      c += compareString(String.valueOf(v1.elementAt(0)),
                         String.valueOf(v2.lastElement()));
      r = q + c;
    }
    else if (v1.size() > 0 && v2.size() > 0) {
      double c = 0;
      c += compareString(String.valueOf(v1.elementAt(0)),
                         String.valueOf(v2.elementAt(0)));
      c += compareString(String.valueOf(v1.elementAt(v1.size() - 1)),
                         String.valueOf(v2.elementAt(v2.size() - 1)));
      r = (q + c) / 2;
    }
    return r;
  }

//================================================================================

  /**
   * compare v1 et v2
   *
   */
  private int compareString(String v1, String v2) {
    int r = 0;
    double n = 0;
    double cpt = 0;
    int rc = 0;
    if (v1.equals(v2)) {
      r = 6;
    }
    else {
      if (v1.length() < 5) {
        rc = v1.length();
        for (int i = rc; i < 5; i++) {
          v1 += "*";
        }
      }
      if (v2.length() < 5) {
        rc = v2.length();
        for (int i = rc; i < 5; i++) {
          v2 += "*";
        }
      }
      for (int i = 0; i < 5; i++) {
        if (v1.charAt(i) != '#') {
          if (v1.charAt(i) == v2.charAt(i)) {
            n++;
          }
        }
        cpt++;
      }
      r = (int) (n / cpt * 5);
      if (r < 3) {
        r = 0;
      }
    }
    return r;
  }

  /**
   * Errors on close are ignored; either argument may be null.
   */
  private void close(Statement stmt, ResultSet rs) {
    try {
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
      }
    }
    catch (SQLException ex) {}
  }

  /**
   * The new instance has no connection until init is called on it.
   */
  public Adresse getNew() throws Exception {
    return new FrAdresseLogipol();
  }
}
