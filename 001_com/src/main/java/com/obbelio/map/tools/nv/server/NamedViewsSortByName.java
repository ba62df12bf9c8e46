/*
 * Orders named views by name, comparing names as numbers when both parse as doubles, so "2" sorts
 * before "10" even though plain string order would put "10" first.
 */
package com.obbelio.map.tools.nv.server;

import com.obbelio.map.tools.nv.NamedView;

import java.util.Comparator;

public class NamedViewsSortByName implements Comparator<NamedView>
  {

  public int compare (NamedView nm1, NamedView nm2) {
    try {
      if (Double.valueOf(nm1.getName()).doubleValue() > Double.valueOf(nm2.getName()).doubleValue())
        return 1;
      else if (Double.valueOf(nm1.getName()).doubleValue() < Double.valueOf(nm2.getName()).doubleValue())
        return -1;
      else
        return 0;
    }
    catch (NumberFormatException ex) {
      // If either name is not numeric, numeric names come first; two non-numeric names use plain String order.
      boolean num1 = isNumeric(nm1.getName());
      boolean num2 = isNumeric(nm2.getName());
      if (num1 != num2)
        return num1 ? -1 : 1;
      return nm1.getName().compareTo(nm2.getName());
    }
  }

  /**
   * True when Double.valueOf accepts the name; used to place numeric names before non-numeric
   * ones, e.g. "5" before "abc".
   */
  private static boolean isNumeric (String name) {
    try {
      Double.valueOf(name);
      return true;
    }
    catch (NumberFormatException ex) {
      return false;
    }
  }
}
