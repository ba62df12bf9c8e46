/*
 * Turns RangeElement ranges plus a stream of data values into two parallel lists: break values and
 * the style for each break. build first scans the values once, collecting per-bin upper bounds,
 * the data maximum, and the values nearest zero and nearest below the lowest range. It then
 * appends breaks in ascending order: those below the ranges first, then one or more per sorted
 * bin, then a trailing break for data above the last bin. The lists are never cleared, so repeated
 * build calls append to them.
 */
package com.obbelio.map.loader.ranged;

import com.obbelio.map.om.RangeElement;
import com.zalberio.dp.Attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class BreaksBuilder
{
  /**
   * Every add to vBreak is paired with an add to vRend, so index i of vBreak (the Attribute break
   * value) and vRend (its BreakStyle) belong together.
   */
  private List vRend = new ArrayList();
  private List vBreak = new ArrayList();
  public void build(RangeElement[] range, Iterator it, int columnType, boolean ifZero) throws Exception
  {
    DataInfo dataInfo = extractInfoFromData(range,  columnType, it);
    build (ifZero, dataInfo );
  }

  private void build(boolean ifZero, DataInfo dataInfo) throws Exception
  {
    // Breaks for data below the first range: with ifZero and a non-negative value below it, zero
    // gets its own transparent break. For example, ranges [10,20] and [20,30] with values 5, -3
    // and 40 give breaks -3 (default), 0 (transparent) and 5 (default). Without ifZero, or when
    // every value below the range is negative, there is a single default break at the highest such
    // value, if one exists.
    if (dataInfo.highestSmallerThanLowestRange >=0 && ifZero)
     {
         if (dataInfo.biggestSmallerThanZeroValue < 0)
             {
            vBreak.add(getAttribute(dataInfo, dataInfo.biggestSmallerThanZeroValue));
            vRend.add(new DefaultStyle());
        }
        vBreak.add(getAttribute(dataInfo,0));
        vRend.add(new TransparentStyle());
        if (dataInfo.highestSmallerThanLowestRange > 0)
        {
           vBreak.add(getAttribute(dataInfo,dataInfo.highestSmallerThanLowestRange));
           vRend.add(new DefaultStyle());
       }
     }
    else if (dataInfo.highestSmallerThanLowestRange != Double.NEGATIVE_INFINITY)
          {
        vBreak.add(getAttribute(dataInfo,dataInfo.highestSmallerThanLowestRange));
        vRend.add(new DefaultStyle());
      }
    // For each bin, a break at its upperBound gets the bin's RangeStyle, or DefaultStyle for a gap
    // bin. In the example, this adds 10 with the first range, and then 30 with the second, since
    // the last bin is widened to its maxV. A trailing default break at 40 follows for the data
    // maximum.
    for ( int k=0; k< dataInfo.brs.length; k++)
    {
  BinRange bin = dataInfo.brs[k];
   // A bin spanning zero with ifZero set is split: first a break at the largest negative value
   // carrying the bin's style, then a transparent break at zero.
   if (ifZero && bin.maxV > 0 && bin.minV < 0 && dataInfo.biggestSmallerThanZeroValue != 0)
   {
       vBreak.add(getAttribute(dataInfo,dataInfo.biggestSmallerThanZeroValue));
    vRend.add(new RangeStyle(bin.range));
   }
   if (ifZero && bin.maxV > 0 && bin.minV <= 0)
   {
     vBreak.add(getAttribute(dataInfo,0));
     vRend.add(new TransparentStyle());
   }
    // The last bin's break is raised to its full maxV even when no data value reached it.
    if (k == dataInfo.brs.length -1)
     if (bin.maxV > bin.upperBound)
      bin.upperBound = bin.maxV;
    // With ifZero, a bin whose upperBound is exactly zero gets no break of its own, since zero is
    // already covered by a transparent break.
    if (!(ifZero && bin.upperBound == 0))
      {
      vBreak.add(getAttribute(dataInfo,bin.upperBound));
      if (bin.range == null)
    {
          vRend.add(new DefaultStyle());
    }
    else
       vRend.add(new RangeStyle(bin.range));
      }
    // Values above the last bin produce one extra default break at the data maximum; maxValue
    // starts at 0, so data that is entirely negative never triggers this.
    if (k == dataInfo.brs.length-1)
          if (dataInfo.maxValue > bin.upperBound)
    {
       vBreak.add(getAttribute(dataInfo,dataInfo.maxValue));
       vRend.add(new DefaultStyle());
    }
   }
  }
  /**
   * Single pass over the iterator: null entries are skipped, and every other entry must be a
   * Double. Each value raises the upperBound of at most one bin, the first in sorted order where
   * upperBound < value < maxV. As a result, a bin's upperBound ends at the largest value strictly
   * inside it, or stays at minV. range[0] is taken as the lowest range.
   */
  private static DataInfo extractInfoFromData(RangeElement[] range, int columnType,
                                                        Iterator it) throws Exception
  {
     DataInfo dataInfo = new DataInfo();
     dataInfo.brs = buildBaseBinRanges(range);
     dataInfo.columnType = columnType;
      while (it.hasNext())
      {
        Object obj = it.next();
        if (obj == null)
      continue;
        double value = ((Double)obj).doubleValue();

        if (value > dataInfo.maxValue)
          dataInfo.maxValue = value;
         for ( int k=0; k<dataInfo.brs.length; k++)
         {
            BinRange bin = dataInfo.brs[k];

            if (value > bin.upperBound)
            if (value < bin.maxV)
            {
                  bin.upperBound = value;
          break;
            }
          }
          if (value > dataInfo.highestSmallerThanLowestRange &&
              value < range[0].getMinimalValue())
          dataInfo.highestSmallerThanLowestRange = value;
          // Zero serves as the unset marker for both fields, so the first positive or negative
          // value always replaces it. For example, values -5 then -1 leave
          // biggestSmallerThanZeroValue at -1.
          if (value > 0 && (value < dataInfo.smallestBiggerThanZeroValue || dataInfo.smallestBiggerThanZeroValue == 0))
            dataInfo.smallestBiggerThanZeroValue = value;
          if (value <0 && (value > dataInfo.biggestSmallerThanZeroValue || dataInfo.biggestSmallerThanZeroValue == 0))
            dataInfo.biggestSmallerThanZeroValue = value;
        }


      return dataInfo;
  }
     private static BinRange createBinRange(RangeElement range) throws Exception
  {
    BinRange br = new BinRange();
    // upperBound starts at minV and serves as the sort key until data values raise it.
    br.upperBound = br.minV = range.getMinimalValue();
    br.maxV = range.getMaximalValue();
    br.range = range;
    return br;
   }

    /**
     * Adds a bin for each valid range, plus a gap bin from the previous range's maximum up to this
     * range's minimum, whenever that minimum is not some range's maximum. The TreeSet orders bins
     * by upperBound and drops any bin whose key equals one already present. For example, the first
     * range's gap bin [10,10] collides with bin [10,20] and is not added.
     */
    private static BinRange[] buildBaseBinRanges(RangeElement[] range)
                                               throws Exception
   {
    TreeSet treeSet = new TreeSet();

    for (int i = 0; i < range.length; i++)
    {
      if (validRange(range, i))
      {
        treeSet.add(createBinRange(range[i]));
        if (!isUpperBound(range, range[i].getMinimalValue()))
        {
          BinRange br = new BinRange();
          if (i == 0)
             br.upperBound = br.minV = range[i].getMinimalValue();
          else if (i == range.length)
            br.upperBound = br.minV = range[i].getMaximalValue();
          else
             br.upperBound = br.minV = range[i-1].getMaximalValue();
          br.maxV = range[i].getMinimalValue();
          treeSet.add(br);
        }
      }
    }
    return (BinRange[]) treeSet.toArray(new BinRange[0]);
  }
    private static boolean validRange(RangeElement[] range, int idx)
  {
    // A zero-width range is skipped unless it is the last element.
    if (idx == range.length - 1)
      return true;
    if (range[idx].getMinimalValue() == range[idx].getMaximalValue())
      return false;
    return true;
  }

    /**
     * Integer column types truncate toward zero through the int cast, so 5.9 becomes 5 and -3.7
     * becomes -3.
     */
    private static Attribute getAttribute(DataInfo dataInfo, double value)
  {
    if (dataInfo.isInteger())
    {
      return new Attribute((int)value);
    }
    else
      return new Attribute(value);
  }
  /**
   * Compares by exact double equality against every range's maximum.
   */
  private static boolean isUpperBound(RangeElement[] range, double value)
  {
    for (int i = 0; i < range.length; i++)
    {
      if (range[i].getMaximalValue() == value)
        return true;
    }
    return false;
  }

  public List getBreaks()
  {
    return vBreak;
  }

  public List getBreakStyles()
  {
    return vRend;
  }
}
