/* Stand-in for the mapping engine: the AWT paint of a RadialGradient over given bounds (the JDK's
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

public class RadialGradientPaint implements Paint
{
	private final Paint m_paint;

	public RadialGradientPaint(Rectangle2D bounds, RadialGradient gradient)
	{
		Point2D center = new Point2D.Double(bounds.getX() + gradient.getCx() * bounds.getWidth(),
			bounds.getY() + gradient.getCy() * bounds.getHeight());
		float radius = (float) Math.max(gradient.getR() * Math.max(bounds.getWidth(), bounds.getHeight()), 1.0);
		m_paint = new java.awt.RadialGradientPaint(center, radius, gradient.getFractions(), gradient.getColors());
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
