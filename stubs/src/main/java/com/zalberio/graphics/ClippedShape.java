/* Stand-in for the mapping engine: a geometry in device space, its parts held as int x and y
 * arrays kept within a guard range around the device, with the bounds of the whole geometry. */
package com.zalberio.graphics;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class ClippedShape implements Shape
{
	private static final double GUARD = 1 << 24;

	private final Object[] m_coords;
	private final Rectangle2D m_geometryBounds;
	private final Path2D m_path = new Path2D.Double(Path2D.WIND_EVEN_ODD);

	/**
	 * @param parts each part as x, y pairs in device space
	 * @param closed whether each part is a ring
	 */
	public ClippedShape(List<double[]> parts, boolean closed)
	{
		m_coords = new Object[parts.size() * 2];
		Rectangle2D bounds = null;
		for (int p = 0; p < parts.size(); ++p)
		{
			double[] xy = parts.get(p);
			int n = xy.length / 2;
			int[] xs = new int[n];
			int[] ys = new int[n];
			for (int i = 0; i < n; ++i)
			{
				double x = xy[2 * i], y = xy[2 * i + 1];
				xs[i] = (int) Math.round(Math.max(-GUARD, Math.min(GUARD, x)));
				ys[i] = (int) Math.round(Math.max(-GUARD, Math.min(GUARD, y)));
				if (bounds == null)
					bounds = new Rectangle2D.Double(x, y, 0, 0);
				else
					bounds.add(x, y);
				if (i == 0)
					m_path.moveTo(xs[i], ys[i]);
				else
					m_path.lineTo(xs[i], ys[i]);
			}
			if (closed && n > 0)
				m_path.closePath();
			m_coords[2 * p] = xs;
			m_coords[2 * p + 1] = ys;
		}
		m_geometryBounds = bounds == null ? new Rectangle2D.Double() : bounds;
	}

	/** The parts as x array, y array, x array, ... */
	public Object[] getIntArray()
	{
		return m_coords;
	}

	/** Hands back arrays from getIntArray; they are plain arrays here, so nothing is kept. */
	public void releaseIntArray(Object[] coords)
	{
	}

	/** The number of used entries of an array from getIntArray. */
	public static int computeRealIntArrayArraySize(Object[] coords)
	{
		int n = 0;
		while (n < coords.length && coords[n] != null)
			++n;
		return n;
	}

	/** The number of used entries of one x or y array. */
	public static int computeRealIntArraySize(int[] coords)
	{
		return coords.length;
	}

	/** The bounds of the whole geometry in device space, before rounding. */
	public Rectangle2D getGeometryBounds()
	{
		return m_geometryBounds;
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
