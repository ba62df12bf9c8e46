/*
 * Presents a single PostGIS LineString as a line geometry with exactly one point list, handing it
 * out once until rewind.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.dp.PointList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.LineString;

public class LineStringWrapper extends AbstractVectorGeometry {

    private static Log log = LogFactory.getLog(LineStringWrapper.class);

    /**
     * Counts the point lists handed out since the last rewind.
     */
    private int c;

    public int getType() {
        return TYPE_LINE;
    }

    public int getPointListCount() throws Exception {
        return 1;
    }

    public PointList getNextPointList() throws Exception {
        // A second call returns null until rewind sets c back to 0.
        if (c > 0) {
            return null;
        }
        c++;
        LineString linestring = (LineString) super.getPGgeometry();
        return new PointListImpl(linestring, super.coordTransform);
    }

    public void rewind() throws Exception {
        c = 0;
    }

}
