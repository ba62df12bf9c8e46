/* Stand-in for the mapping engine: a radial gradient around (cx, cy) with radius r, fractions of
 * the bounds. */
package com.zalberio.graphics;

import java.awt.Color;

public class RadialGradient extends Gradient
{
	private final double m_cx, m_cy, m_r;

	public RadialGradient(double cx, double cy, double r, float[] fractions, Color[] colors)
	{
		super(fractions, colors);
		m_cx = cx;
		m_cy = cy;
		m_r = r;
	}

	public Type getType()
	{
		return Type.RADIAL;
	}

	public double getCx() { return m_cx; }

	public double getCy() { return m_cy; }

	public double getR() { return m_r; }
}
