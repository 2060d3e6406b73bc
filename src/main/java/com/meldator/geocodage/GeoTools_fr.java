/*
 * Static text helpers for French street names: capitalizing labels around articles for display,
 * moving text in parentheses to the front, expanding abbreviations through two resource bundles,
 * and computing the five-character phonetic code that FrAdresseLogipol compares. soundex relies on
 * ToolGeocodage.normalyzeString, and remplaceAbreviation looks up the first word and the remaining
 * words in different bundles.
 */
package com.meldator.geocodage;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public abstract class GeoTools_fr {
  /**
   * Each word that isArticle does not accept gets its first letter uppercased, the rest kept as
   * is, and the city follows in parentheses. Example: ("Paris", "rue de la paix") gives "Rue de la
   * Paix (Paris)".
   */
  public static String formatAdresse (String ville,String rue) {
    StringBuffer ret = new StringBuffer(),
    	    sb = new StringBuffer();
    StringTokenizer str = new StringTokenizer(rue);
    while (str.hasMoreTokens()) {
      String tok = str.nextToken();
// Les articles
      if (isArticle(tok)) {
        sb.append(tok);
      }
      else {
        char c = tok.toUpperCase().charAt(0);
        String tk2 = tok.substring(1);
        sb.append(String.valueOf(c) + tk2);
      }
      sb.append(" ");
    }
    ret.append(sb.toString().trim()+" (" + ville + ")");
    return ret.toString();
  }

  /**
   * Same word capitalization as formatAdresse, with the city placed first: ("Paris", "rue de la
   * paix") gives "Paris Rue de la Paix".
   */
  public static String majAdresse (String ville,String rue) {
    StringBuffer ret = new StringBuffer(),
	    sb = new StringBuffer();
    StringTokenizer str = new StringTokenizer(rue);

    while (str.hasMoreTokens()) {
      String tok = str.nextToken();
// Les articles
      if (isArticle(tok)) {
        sb.append(tok);
      }
      else {
        char c = tok.toUpperCase().charAt(0);
        String tk2 = tok.substring(1);
        sb.append(String.valueOf(c) + tk2);
      }
      sb.append(" ");
    }
    ret.append(ville +" " + sb.toString().trim());
    return ret.toString();
  }

  /**
   * Case-insensitive match against a fixed list of French articles and prepositions, elided forms
   * included.
   */
  public static boolean isArticle (String tok) {
    boolean ret = false;
    if (tok.equalsIgnoreCase("l'")) {
      ret = true;
    }
    else if (tok.equalsIgnoreCase("le")) {
      ret = true;
    }
    else if (tok.equalsIgnoreCase("la")) {
      ret = true;
    }
    else if (tok.equalsIgnoreCase("les")) {
      ret = true;
    }
    else if (tok.equalsIgnoreCase("d'")) {
      ret = true;
    }
    else if (tok.equalsIgnoreCase("de")) {
      ret = true;
    }
    else if (tok.equalsIgnoreCase("du")) {
      ret = true;
    }
    else if (tok.equalsIgnoreCase("des")) {
      ret = true;
    }
    else if (tok.equalsIgnoreCase("\u00e0")) {
      ret = true;
    }
    return ret;
  }

// ===========================================================

  /**
   * Suppression des parenthèses dans le texte, le contenu entre
   * parenthèses est placé en tête
   *
   */
  public static String SuppParenthese (String tch) {
    // Each parenthesis is turned into a space before being copied, and replace changes every
    // parenthesis of that kind at once, so only the first '(' and first ')' switch between the two
    // buffers. Example: "Bois (allee du)" gives "allee du Bois"; text without parentheses comes
    // back with a leading space.
    StringBuffer s1 = new StringBuffer();
    StringBuffer s2 = new StringBuffer();
    int err = 0;
    for (int i = 0; i < tch.length(); i++) {
      if (tch.charAt(i)=='(') {
        tch = tch.replace('(',' ');
        err = 1;
      }
      if (tch.charAt(i)==')') {
        tch = tch.replace(')',' ');
        err = 0;
      }
      if (err==1) {
        s1.append(tch.charAt(i));
      }
      else {
        s2.append(tch.charAt(i));
      }
    }
    tch = s1.toString().trim()+" "+s2.toString().trim();
    return tch;
  }

// ====================================================

  public static String remplaceAbreviation(String rue) {
    // The first word is looked up in Abreviation and every later word in AbreviationNom; a word
    // with no key is kept. The result ends with a space and is empty for blank input.
    ResourceBundle myResourceBundle = ResourceBundle.getBundle("com.meldator.geocodage.resources.Abreviation");
    ResourceBundle myResourceBundleName = ResourceBundle.getBundle("com.meldator.geocodage.resources.AbreviationNom");
    StringTokenizer t = new StringTokenizer(rue);
    StringBuffer sb = new StringBuffer();
    String at;
    String val;
    if (t.hasMoreTokens()) {
      String s = t.nextToken();
      try {
        at = myResourceBundle.getString(s);
      }
      catch (MissingResourceException c) {
        at = s;
      }
      sb.append(at+" ");
      while (t.hasMoreTokens()) {
        String temp = t.nextToken();
        try {
          val = myResourceBundleName.getString(temp);
        }
        catch (MissingResourceException c) {
          val = temp;
        }
        sb.append(val+" ");
      }
    }
    return sb.toString();
  }

// ======================================================

  /**
   * Renvoie le code soundex du mot
   *
   */
  public static String soundex(String s) {
    // The word is lowercased and normalized first; a leading 'h' is skipped so the next letter
    // becomes the code's first character.
    s = ToolGeocodage.normalyzeString(s.trim().toLowerCase());
    StringBuffer s2 = new StringBuffer();
    StringBuffer s3 = new StringBuffer();
    int i = 1;
    if (s.charAt(0)!='h') {
      s2.append(s.charAt(0));
    }
    else {
      s2.append(s.charAt(1));
      i=2;
    }
    int j = 0;
    for (;i<s.length();i++) {
      // Vowels, y, h and w after the first letter are removed; any remaining character with no
      // digit in the mapping below is dropped there.
      if ((s.charAt(i)!='a')&&
          (s.charAt(i)!='e')&&
          (s.charAt(i)!='i')&&
          (s.charAt(i)!='o')&&
          (s.charAt(i)!='u')&&
          (s.charAt(i)!='y')&&
          (s.charAt(i)!='h')&&
          (s.charAt(i)!='w')) {
        s3.append(s.charAt(i));
      }
    }
    if (s3.length()>0) {
      String s4 = s3.toString();
      s3 = new StringBuffer();
      for (i=0;i<s4.length();i++) {
        char k = s4.charAt(i);
        if (k=='b') {
          s3.append("1");
        }
        if (k=='p') {
          s3.append("1");
        }
        if (k=='c') {
          s3.append("2");
        }
        if (k=='k') {
          s3.append("2");
        }
        if (k=='q') {
          s3.append("2");
        }
        if (k=='d') {
          s3.append("3");
        }
        if (k=='t') {
          s3.append("3");
        }
        if (k=='l') {
          s3.append("4");
        }
        if (k=='m') {
          s3.append("5");
        }
        if (k=='n') {
          s3.append("5");
        }
        if (k=='r') {
          s3.append("6");
        }
        if (k=='g') {
          s3.append("7");
        }
        if (k=='j') {
          s3.append("7");
        }
        if (k=='x') {
          s3.append("8");
        }
        if (k=='z') {
          s3.append("8");
        }
        if (k=='s') {
          s3.append("8");
        }
        if (k=='f') {
          s3.append("9");
        }
        if (k=='v') {
          s3.append("9");
        }
      }
      String s5 = s3.toString();
      int t = s5.length();
      // Repeated adjacent digits count once, at most four digits follow the letter, and '*' pads
      // the rest, so the code always has five characters. Example: "paris" keeps r and s, maps
      // them to 6 and 8 and gives "p68**".
      if (t!=0) {
        j=1;
        s2.append(s5.charAt(0));
        if (t>0) {
          for (i=1;i<s5.length();i++) {
            if (s5.charAt(i-1)!=s5.charAt(i)) {
              if (j<4) {
                j++;
                s2.append(s5.charAt(i));
              }
            }
          }
        }
      }
    }
    for (;j<4;j++) {
      s2.append("*");
    }
    return s2.toString();
  }
}
