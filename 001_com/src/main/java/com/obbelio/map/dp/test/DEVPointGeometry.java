/*
 * Point geometry holding a point, a coordinate system and a label point, each set through the
 * constructor or a setter. The bounds are derived from the point alone. The two getters either
 * copy into a point the caller passes in or hand back the stored instance.
 */
package com.obbelio.map.dp.test;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

public class DEVPointGeometry implements PointGeometry {

   private DoublePoint point      = null;
   private CoordSys    coordSys   = null;
   private DoublePoint labelPoint = null;
    
   public DEVPointGeometry() {}

   public DEVPointGeometry(DoublePoint point, CoordSys coordSys, DoublePoint labelPoint) {
      this.point      = point;
      this.coordSys   = coordSys;
      this.labelPoint = labelPoint;
   }

   public DoubleRect getBounds() throws Exception 
   {
      // Both corners are the same point, so for (5,7) the rectangle has zero size at (5,7). With
      // no point set, the result is null.
      if(point != null) return new DoubleRect(this.point, this.point);
      return null;
   }

   public CoordSys getCoordSys() {
      return this.coordSys;
   }

   public Geometry getCopy() throws Exception {
      throw new RuntimeException("DEVPointGeometry.getCopy() : Not implemented.");
   }

   /**
    * A caller-supplied point is overwritten with the label point and returned. Passing null
    * returns the stored object itself, so changing it changes this geometry.
    */
   public DoublePoint getLabelPoint(DoublePoint copyFrom) throws Exception {
      if(copyFrom != null) copyFrom.set(this.labelPoint);
      else copyFrom = this.labelPoint;
      return copyFrom;
   }

   public DoublePoint getPoint(DoublePoint dPoint) throws Exception {
      // Same pattern as getLabelPoint: either copy into dPoint, or return the stored point itself
      // when dPoint is null.
      if(dPoint != null) dPoint.set(this.point); 
      else dPoint = this.point;
      return dPoint;
   }

   public int getType() {
      return TYPE_POINT;
   }

   public void rewind() throws Exception {
      throw new RuntimeException("DEVPointGeometry.rewind() : Not implemented.");
   }

   public void setLabelPoint(DoublePoint labelPoint) {
      this.labelPoint = labelPoint;
   }

   public void setPoint(DoublePoint point) {
      this.point = point;
   }

   public void setCoordSys(CoordSys coordSys) {
      this.coordSys = coordSys;
   }
   
   
}
