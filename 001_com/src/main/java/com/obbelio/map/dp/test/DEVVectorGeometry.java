/*
 * Shared base for the test line and region geometries. Subclasses fill pointList with PointList
 * parts, set pointIterator, and supply getType. getBounds reads every part's points through the
 * PointList interface and merges them into one rectangle. getNextPointList advances the single
 * shared iterator, so each part is handed out once. getCopy, getLabelPoint and rewind throw.
 */
package com.obbelio.map.dp.test;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class DEVVectorGeometry implements VectorGeometry{

   protected List        pointList = new LinkedList();
   protected Iterator    pointIterator = null;
   
   public DEVVectorGeometry() {}

   /**
    * Merges every vertex of every part into a rectangle reset by initBounds. For example, parts
    * (10,250),(100,150) and (75,75),(150,150),(350,350) span x from 10 to 350 and y from 75 to
    * 350.
    */
   public DoubleRect getBounds() throws Exception 
   {
      DoubleRect dRect = new DoubleRect();
      dRect.initBounds();
      for(int i = 0; i < this.pointList.size(); i++)
      {
         PointList pl = (PointList)this.pointList.get(i);
         Iterator it  = buildDoublePointList(pl);
         while(it.hasNext())
            dRect.merge((DoublePoint)it.next());
      }
      return dRect;
   }

   public CoordSys getCoordSys() {
      return null;
   }

   public Geometry getCopy() throws Exception {
      throw new RuntimeException("DEVLineGeometry.getCopy() : Not implemented.");
   }

   public DoublePoint getLabelPoint(DoublePoint copyToPoint) throws Exception {
      throw new RuntimeException("DEVLineGeometry.getLabelPoint() : Not implemented.");
   }

   /**
    * Valid at most getPointListCount times per geometry, since the iterator is never reset and
    * rewind throws.
    */
   public PointList getNextPointList() throws Exception {
      return (PointList)this.pointIterator.next();
   }

   public int getPointListCount() throws Exception {
      return this.pointList.size();
   }

   public abstract int getType();

   public void rewind() throws Exception {
      throw new RuntimeException("DEVLineGeometry.rewind() : Not implemented.");
   }
   
   /**
    * Copies all points of a part into a flat array of x,y pairs, twice the point count long,
    * through getNextPoints at offset 0. It then rebuilds a DoublePoint from each pair. It leaves
    * pointIterator untouched, so getBounds can run before or after the parts are iterated.
    */
   private Iterator buildDoublePointList(PointList pl) throws Exception
   {
      List list = new LinkedList();
      double[] pnts = null; 
      final int offset = 0;
      int numPts = pl.getPointCount();
      pnts = new double[numPts*2];
      pl.getNextPoints(pnts, offset, numPts);
      for(int i = 0; i < pnts.length; i+=2)
         list.add(new DoublePoint(pnts[i], pnts[i+1]));
      return list.iterator();
   }

   
}
