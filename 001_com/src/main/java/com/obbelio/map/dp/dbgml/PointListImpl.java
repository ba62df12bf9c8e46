/*
 * Stores points as a flat array of alternating x and y values and copies ranges of them into
 * caller buffers.
 */
package com.obbelio.map.dp.dbgml;

import com.zalberio.dp.PointList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PointListImpl implements PointList {
    private static final Log log = LogFactory.getLog(PointListImpl.class);

    /**
     * x sits at even indexes and y at odd ones; a trailing odd value is never counted as a point.
     */
    private double[] points = new double[0];

    public PointListImpl() {
    }

    public PointListImpl(double [] points) {
        this.points = points;
    }


    @Override
    public void getNextPoints(double [] inoutpoints, int offset, int numPoints) throws Exception {
        try {
            int index = 0;
            for (int i=offset; i<offset+numPoints; i++) {
                inoutpoints[index*2] = points[i*2];
                inoutpoints[index*2+1] = points[i*2+1];
                index++;
            }
        } catch (Exception e) {
            log.error(e);
            throw e;
        }
    }


    @Override
    public int getPointCount() {
        return points.length/2;
    }
}
