/*
 * Presents a PostGIS MultiLineString as a line geometry, handing out one point list per member
 * LineString through an iterator that rewind restarts.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.dp.PointList;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.LineString;
import org.postgis.MultiLineString;

public class MultiLineStringWrapper extends AbstractVectorGeometry {

    private static Log log = LogFactory.getLog(MultiLineStringWrapper.class);

    /**
     * Created on first use; null means the next call starts again from the first line.
     */
    private Iterator it;

    public int getType() {
        return TYPE_LINE;
    }

    public int getPointListCount() throws Exception {
        MultiLineString multiLineString = (MultiLineString) super.getPGgeometry();
        // This is the total number of lines, whatever the current iteration position.
        return multiLineString.numLines();
    }

    public PointList getNextPointList() throws Exception {
        MultiLineString multiLineString = (MultiLineString) super.getPGgeometry();

        if (it == null) {
            it = multiLineString.iterator();
        }

        if (it.hasNext()) {
            LineString ls = (LineString) it.next();
            return new PointListImpl(ls, super.coordTransform);
        }

        // null marks the end of the lines.
        return null;

    }

    public void rewind() throws Exception {
        it = null;
    }


}
