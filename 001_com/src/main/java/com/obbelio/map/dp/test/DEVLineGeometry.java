/*
 * Line geometry made from a list of lines, each line being a list of DoublePoints. Each line is
 * wrapped in a DEVPointList and added to the inherited pointList, and pointIterator then walks
 * over these lines. A null list is replaced by two fixed lines of four points each.
 */
package com.obbelio.map.dp.test;

import com.zalberio.util.DoublePoint;

import java.util.LinkedList;
import java.util.List;

public class DEVLineGeometry extends DEVVectorGeometry
{
   public DEVLineGeometry() {}

   public DEVLineGeometry(List pList) 
   {
      if(pList == null) pList = buildPointList();          
      // Every element of pList must itself be a List, and the lines keep their input order.
      for(int i = 0; i < pList.size(); i++)
         super.pointList.add(new DEVPointList((List)pList.get(i)));
      // The iterator is created only after every line has been added, so it covers all of them.
      this.pointIterator = super.pointList.iterator(); 
   }

   public int getType() 
   {
      return TYPE_LINE;
   }

   private List buildPointList() 
   {
      // Despite its name, pointList holds the points of one line, while list collects the lines
      // and is what gets returned.
      List pointList = new LinkedList();
      
      // Build point list for first line.
      List list = new LinkedList();
      pointList.add(new DoublePoint(250,75));
      pointList.add(new DoublePoint(250,100));
      pointList.add(new DoublePoint(250,150));
      pointList.add(new DoublePoint(250,200));
      list.add(pointList);
      
      // Build point list for second line.
      pointList = new LinkedList();
      pointList.add(new DoublePoint(100,75));
      pointList.add(new DoublePoint(100,100));
      pointList.add(new DoublePoint(100,150));
      pointList.add(new DoublePoint(150,200));
      list.add(pointList);
      
      // Return multi line point list.
      return list;
   }
}
