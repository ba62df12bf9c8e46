/*
 * Presents a single PostGIS Polygon as a region geometry, handing out one point list per ring in
 * the polygon's own order, transformed through coordTransform.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.dp.PointList;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.LinearRing;
import org.postgis.Polygon;

public class PolygonWrapper extends AbstractVectorGeometry {

    private static Log log = LogFactory.getLog(PolygonWrapper.class);

    /**
     * Created on first use; rewind clears it so the rings are walked again from the start.
     */
    private Iterator it;

    public PointList getNextPointList() throws Exception {

        if (it == null) {
            it = ((Polygon)super.getPGgeometry()).iterator();
        }

        if (it.hasNext()) {
            LinearRing lr = (LinearRing) it.next();
            return new PointListImpl(lr, super.coordTransform);
        }

        // null marks the end of the rings.
        return null;

    }

    public int getPointListCount() throws Exception {
        Polygon polygon = (Polygon) super.getPGgeometry();
        // The ring total, whatever the current iteration position.
        return polygon.numRings();
    }

    public int getType() {
        return TYPE_REGION;
    }

    public void rewind() throws Exception {
        it = null;
    }
}
