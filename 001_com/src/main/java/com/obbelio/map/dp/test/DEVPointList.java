/*
 * Wraps a list of DoublePoints as a PointList. The constructor stores the given list without
 * copying it, so later changes to that list show here.
 */
package com.obbelio.map.dp.test;

import com.zalberio.dp.PointList;
import com.zalberio.util.DoublePoint;

import java.util.LinkedList;
import java.util.List;

public class DEVPointList implements PointList{

   private List pointList = new LinkedList();
   
   public DEVPointList() {}

   public DEVPointList(List pointList) {
      this.pointList = pointList;
   }

   /**
    * Writes pointCount points as x,y pairs into points starting at index 0, reading list entries
    * from destOffset on. With offset 0 and count 2, points[0..3] holds x0,y0,x1,y1.
    */
   public void getNextPoints(double[] points, int destOffset, int pointCount) throws Exception 
   {
      for(int i = destOffset; i < (destOffset+pointCount); i++)
      {
         int index = i-destOffset;
         DoublePoint dp = (DoublePoint)this.pointList.get(i);
         points[index*2] = dp.x;
         points[index*2+1] = dp.y;
      }
   }

   public int getPointCount() throws Exception {
      return this.pointList.size();
   }

   
   
}
