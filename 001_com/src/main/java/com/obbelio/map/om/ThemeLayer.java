/*
 * Defines a thematic layer attached to a parent layer. It carries one or more theme columns, a
 * theme name that can be resolved per locale and workspace, an opaque theme object and a window
 * string. It also defines short codes for theme kinds, spread modes and label positions.
 */
package com.obbelio.map.om;

import java.util.Enumeration;
import java.util.Locale;

public interface ThemeLayer extends LayerInterface {

  /**
   * Theme kind codes run from 0 to 6, and "none" is 9 rather than 7.
   */
  public static final short miThemeRanged = 0;
  public static final short miThemeBarChart = 1;
  public static final short miThemePieChart = 2;
  public static final short miThemeGradSymbol = 3;
  public static final short miThemeDotDensity = 4;
  public static final short miThemeIndividualValue = 5;
  public static final short miThemeAuto = 6;
  public static final short miThemeNone = 9;

  /**
   * Spread modes run from 0 to 3, and 3 covers both color and size.
   */
  public static final short miSpreadByNone = 0;
  public static final short miSpreadByColor = 1;
  public static final short miSpreadBySize = 2;
  public static final short miSpreadByAll = 3;

  /**
   * Position codes run from 0 to 8, starting with centre-centre at 0. After that come top, middle
   * and bottom rows, each ordered left to right.
   */
  public static final short miPositionCC = 0;
  public static final short miPositionTL = 1;
  public static final short miPositionTC = 2;
  public static final short miPositionTR = 3;
  public static final short miPositionCL = 4;
  public static final short miPositionCR = 5;
  public static final short miPositionBL = 6;
  public static final short miPositionBC = 7;
  public static final short miPositionBR = 8;
  /**
   * This shares value 0 with miThemeRanged and miPositionCC, so the number alone does not say
   * which set it belongs to.
   */
  public static final short miCustomRange = 0;

  public int getThemeColumnCount();

  public void addThemeColumn(String column);

  public void removeThemeColumn(String column);

  public String getThemeName();
  
  public String getThemeName(Locale locale);

  public String getThemeName(Locale locale, Workspace workspace);

  public LayerInterface getParent();

  public void setParent(LayerInterface parent);

  public void setThemeName(String name);

  public String getThemeColumn();

  public void setThemeColumn(String column);

  public Enumeration getThemeColumns();

  public boolean getNoZero();

  public void setNoZero(boolean noZero);

  public Object getTheme();

  public void setTheme(Object object);
  
  public String getWindow();

  public void setWindow(String string);

  String getName(Locale locale);

}
