/* Stand-in for the mapping engine: a text split into lines and measured in a font. */
package com.zalberio.graphics.text;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

public class MultiLineText
{
	private final String[] m_lines;
	private final double[] m_widths;
	private final double m_width;
	private final Font m_font;
	private final LineMetrics m_metrics;

	public MultiLineText(String text, Font font, FontRenderContext frc)
	{
		m_font = font;
		m_lines = text.split("\r?\n");
		m_widths = new double[m_lines.length];
		double width = 0;
		for (int i = 0; i < m_lines.length; ++i)
		{
			m_widths[i] = font.getStringBounds(m_lines[i], frc).getWidth();
			width = Math.max(width, m_widths[i]);
		}
		m_width = width;
		m_metrics = font.getLineMetrics(text, frc);
	}

	public String[] getTextLines() { return m_lines; }

	public double[] getWidths() { return m_widths; }

	/** The width of the widest line. */
	public double getWidth() { return m_width; }

	public double getAscent() { return m_metrics.getAscent(); }

	public double getDescent() { return m_metrics.getDescent(); }

	public double getLeading() { return m_metrics.getLeading(); }

	public Font getFont() { return m_font; }
}
