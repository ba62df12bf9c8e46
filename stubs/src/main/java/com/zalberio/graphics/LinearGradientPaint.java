/* Stand-in for the mapping engine: the AWT paint of a LinearGradient over given bounds (the JDK's
 * gradient paint does the work). */
package com.zalberio.graphics;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class LinearGradientPaint implements Paint
{
	private final Paint m_paint;

	public LinearGradientPaint(Rectangle2D bounds, LinearGradient gradient)
	{
		Point2D start = new Point2D.Double(bounds.getX() + gradient.getX1() * bounds.getWidth(),
			bounds.getY() + gradient.getY1() * bounds.getHeight());
		Point2D end = new Point2D.Double(bounds.getX() + gradient.getX2() * bounds.getWidth(),
			bounds.getY() + gradient.getY2() * bounds.getHeight());
		if (start.equals(end))
			end = new Point2D.Double(end.getX() + 1, end.getY());
		m_paint = new java.awt.LinearGradientPaint(start, end, gradient.getFractions(), gradient.getColors());
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
		AffineTransform xform, RenderingHints hints)
	{
		return m_paint.createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency()
	{
		return m_paint.getTransparency();
	}
}
