/*
 * Region geometry made of one ring, chosen by number from two fixed rectangles, stored as a single
 * DEVPointList in the inherited pointList and walked by pointIterator.
 */
package com.obbelio.map.dp.test;

import com.zalberio.util.DoublePoint;

import java.util.LinkedList;
import java.util.List;

public class DEVRegionGeometry
    extends DEVVectorGeometry {

  public DEVRegionGeometry() {}

  public DEVRegionGeometry(int number) {
    // Exactly one ring is added even when number matches no case, and in that case the ring is
    // empty.
    super.pointList.add(new DEVPointList(buildPointList(number)));
    this.pointIterator = super.pointList.iterator();
  }

  public int getType() {
    return TYPE_REGION;
  }

  private List buildPointList(int number) {
    List pointList = new LinkedList();

    // Each ring repeats its first point at the end to close it. Number 1 gives a 250 by 50
    // rectangle, number 2 gives a 150 by 50 rectangle, and any other number gives an empty list.
    if (number == 1) {
      // Build point list for first region.
      pointList.add(new DoublePoint(50, 300));
      pointList.add(new DoublePoint(300, 300));
      pointList.add(new DoublePoint(300, 350));
      pointList.add(new DoublePoint(50, 350));
      pointList.add(new DoublePoint(50, 300));
    }
    else if (number == 2) {
      // Build point list for second region.
      pointList.add(new DoublePoint(100, 400));
      pointList.add(new DoublePoint(250, 400));
      pointList.add(new DoublePoint(250, 450));
      pointList.add(new DoublePoint(100, 450));
      pointList.add(new DoublePoint(100, 400));
    }

    return pointList;
  }
}
