/*
 * One value bin from minV to maxV with an optional RangeElement; bins sort by upperBound alone.
 */
package com.obbelio.map.loader.ranged;

import com.obbelio.map.om.RangeElement;

public class BinRange implements Comparable
{
  double minV;
  double  maxV;
  double upperBound;
  RangeElement range;

  public int compareTo (Object o)
  {
    BinRange br = (BinRange)o;
    if (upperBound < br.upperBound)
    {
      return -1;
    }
    else if (upperBound > br.upperBound)
      return 1;
    return 0;
  }
}
