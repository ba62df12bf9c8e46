package com.obbelio.map.db.imprt;

/**
 *
 * Contient les valeurs des types d'incorporation de données.
 *
 */
public interface IncorporationDataType {
  public static final int KEY = 0;
  public static final int SUM = 1;
  public static final int AVERAGE = 2;
  public static final int VALUE = 3;
  public static final int MIN = 4;
  public static final int MAX = 5;
  public static final int BLANK = 6;
}
