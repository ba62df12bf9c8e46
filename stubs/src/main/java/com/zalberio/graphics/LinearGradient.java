/* Stand-in for the mapping engine: a linear gradient from (x1, y1) to (x2, y2), fractions of the
 * bounds. */
package com.zalberio.graphics;

import java.awt.Color;

public class LinearGradient extends Gradient
{
	private final double m_x1, m_y1, m_x2, m_y2;

	public LinearGradient(double x1, double y1, double x2, double y2, float[] fractions, Color[] colors)
	{
		super(fractions, colors);
		m_x1 = x1;
		m_y1 = y1;
		m_x2 = x2;
		m_y2 = y2;
	}

	public Type getType()
	{
		return Type.LINEAR;
	}

	public double getX1() { return m_x1; }

	public double getY1() { return m_y1; }

	public double getX2() { return m_x2; }

	public double getY2() { return m_y2; }
}
