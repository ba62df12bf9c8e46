/*
 * Holds a point's x and y coordinates plus a string value, filled through the setters or by one of
 * three constructors that copy the coordinates from a PointGeometry, a DoublePoint or a
 * web-service Point. JSONFeatureSet collects these beans into a JSON array.
 */
package com.obbelio.map.search.proximity;

import com.obbelio.map.ws.entity.Point;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JSONFeature {
    private static final Log log =
        LogFactory.getLog( JSONFeature.class );
    
    double x;
    double y;
    String value;
    
    public double getX () {
        return this.x;
    }

    public double getY () {
        return this.y;
    }

    public void setX (double inx) {
        this.x = inx;
    }

    public void setY (double iny) {
        this.y = iny;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String val) {
        this.value = val;
    }
    
    /**
     * Leaves x and y at 0.0 and value null until the setters are used.
     */
    public JSONFeature() {
    }
    
    public JSONFeature(String geomColName,String value,PointGeometry pointGeom)
        throws Exception {
        
        this.setValue(value);
        // Each coordinate comes from its own getPoint(null) call on the same geometry.
        this.setX(pointGeom.getPoint(null).x);
        this.setY(pointGeom.getPoint(null).y);
    }
    
    public JSONFeature(String geomColName,String value,DoublePoint pointGeom)
        throws Exception {
        
        this.setValue(value);
        this.setX(pointGeom.x);
        this.setY(pointGeom.y);
    }
    
    public JSONFeature(String geomColName,String value,Point pointGeom)
        throws Exception {
        
        this.setValue(value);
        this.setX(pointGeom.getX());
        this.setY(pointGeom.getY());
    }
}
