/* Stand-in for the mapping engine: a colour gradient used as a paint; positions are fractions of
 * the painted shape's bounds. */
package com.zalberio.graphics;

import java.awt.Color;

public abstract class Gradient
{
	public enum Type { LINEAR, RADIAL }

	private final float[] m_fractions;
	private final Color[] m_colors;

	protected Gradient(float[] fractions, Color[] colors)
	{
		m_fractions = fractions;
		m_colors = colors;
	}

	public abstract Type getType();

	public float[] getFractions()
	{
		return m_fractions;
	}

	public Color[] getColors()
	{
		return m_colors;
	}
}
