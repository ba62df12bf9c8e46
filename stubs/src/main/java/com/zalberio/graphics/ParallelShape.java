/* Stand-in for the mapping engine: the outline of a shape moved sideways by an offset (positive to
 * the right of the direction of travel), its corners mitred up to a limit, else bevelled. */
package com.zalberio.graphics;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class ParallelShape implements Shape
{
	private final Path2D m_path = new Path2D.Double();

	public ParallelShape(Shape shape, float offset, float miterLimit)
	{
		List<double[]> points = new ArrayList<double[]>();
		boolean closed = false;
		double[] c = new double[6];
		for (PathIterator it = shape.getPathIterator(null, 0.5); !it.isDone(); it.next())
		{
			switch (it.currentSegment(c))
			{
				case PathIterator.SEG_MOVETO:
					addPart(points, closed, offset, miterLimit);
					points.clear();
					closed = false;
					points.add(new double[] {c[0], c[1]});
					break;
				case PathIterator.SEG_LINETO:
					double[] last = points.isEmpty() ? null : points.get(points.size() - 1);
					if (last == null || last[0] != c[0] || last[1] != c[1])
						points.add(new double[] {c[0], c[1]});
					break;
				case PathIterator.SEG_CLOSE:
					closed = true;
					break;
				default:
					break;
			}
		}
		addPart(points, closed, offset, miterLimit);
	}

	private void addPart(List<double[]> pts, boolean closed, double offset, double miterLimit)
	{
		if (closed && pts.size() > 1)
		{
			double[] first = pts.get(0), last = pts.get(pts.size() - 1);
			if (first[0] == last[0] && first[1] == last[1])
				pts.remove(pts.size() - 1);
		}
		int n = pts.size();
		if (n < 2)
			return;
		boolean started = false;
		for (int i = 0; i < n; ++i)
		{
			boolean hasIn = closed || i > 0;
			boolean hasOut = closed || i < n - 1;
			double[] p = pts.get(i);
			double[] nIn = hasIn ? normal(pts.get((i - 1 + n) % n), p) : null;
			double[] nOut = hasOut ? normal(p, pts.get((i + 1) % n)) : null;
			if (nIn == null)
				started = emit(p[0] + nOut[0] * offset, p[1] + nOut[1] * offset, started);
			else if (nOut == null)
				started = emit(p[0] + nIn[0] * offset, p[1] + nIn[1] * offset, started);
			else
			{
				double mx = nIn[0] + nOut[0], my = nIn[1] + nOut[1];
				double dot = mx * nOut[0] + my * nOut[1];
				double scale = dot == 0 ? Double.POSITIVE_INFINITY : 1.0 / dot;
				if (Math.abs(scale * Math.hypot(mx, my)) <= Math.max(miterLimit, 1.0))
					started = emit(p[0] + mx * scale * offset, p[1] + my * scale * offset, started);
				else
				{
					started = emit(p[0] + nIn[0] * offset, p[1] + nIn[1] * offset, started);
					started = emit(p[0] + nOut[0] * offset, p[1] + nOut[1] * offset, started);
				}
			}
		}
		if (closed)
			m_path.closePath();
	}

	private boolean emit(double x, double y, boolean started)
	{
		if (started)
			m_path.lineTo(x, y);
		else
			m_path.moveTo(x, y);
		return true;
	}

	/** The unit normal to the right of the segment from a to b, in y-down device space. */
	private static double[] normal(double[] a, double[] b)
	{
		double dx = b[0] - a[0], dy = b[1] - a[1];
		double len = Math.hypot(dx, dy);
		return new double[] {-dy / len, dx / len};
	}

	public Rectangle getBounds() { return m_path.getBounds(); }

	public Rectangle2D getBounds2D() { return m_path.getBounds2D(); }

	public boolean contains(double x, double y) { return m_path.contains(x, y); }

	public boolean contains(Point2D p) { return m_path.contains(p); }

	public boolean intersects(double x, double y, double w, double h) { return m_path.intersects(x, y, w, h); }

	public boolean intersects(Rectangle2D r) { return m_path.intersects(r); }

	public boolean contains(double x, double y, double w, double h) { return m_path.contains(x, y, w, h); }

	public boolean contains(Rectangle2D r) { return m_path.contains(r); }

	public PathIterator getPathIterator(AffineTransform at) { return m_path.getPathIterator(at); }

	public PathIterator getPathIterator(AffineTransform at, double flatness) { return m_path.getPathIterator(at, flatness); }
}
