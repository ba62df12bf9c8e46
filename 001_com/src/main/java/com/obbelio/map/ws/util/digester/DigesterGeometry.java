package com.obbelio.map.ws.util.digester;

import com.zalberio.dp.Geometry;

import java.util.LinkedList;

/**
 * helps to store geometry information
 *
 */
public class DigesterGeometry {
	LinkedList points = new LinkedList(); //list of all the points that define this geometry
	/**
	 * Stays 0 until one of the setGeometry methods is called.
	 */
	int type = 0; //needed to know the type of geometry : 1=point, 2=line, 3=region.

	public void addPoint( DigesterPoint point ) {
		points.add( point );
	}
	
	public void setGeometryRegion() {
		type = Geometry.TYPE_REGION;
	}
	public void setGeometryLine() {
		type = Geometry.TYPE_LINE;
	}
	public void setGeometryPoint() {
		type = Geometry.TYPE_POINT;
	}
	
	public int size() {
		return points.size();
	}

	/**
	 * @return the coordinates as x0, y0, x1, y1, ...
	 */
	public double[] getPoints() {
		// Two slots per point, x before y; for example 3 points give a 6-element array laid out as
		// x0, y0, x1, y1, x2, y2.
		double pts[] = new double[points.size()*2];
		
		for( int i=0; i<points.size(); i++ ) {
			pts[i*2] = ((DigesterPoint)points.get(i)).getX();
			pts[i*2+1] = ((DigesterPoint)points.get(i)).getY();
		}
		return pts;
	}

	public int getType() {
		return type;
	}
	
}
