/* Stand-in for the mapping engine: a line of text laid out along a path, here the straight
 * baseline of a TextLayout placed by a transform. */
package com.zalberio.graphics.text;

import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class TextPathLayout
{
	private final TextLayout m_layout;
	private final AffineTransform m_transform;

	public TextPathLayout(TextLayout layout, AffineTransform transform)
	{
		m_layout = layout;
		m_transform = transform == null ? new AffineTransform() : transform;
	}

	/** The outline of the glyphs. */
	public Shape getPath()
	{
		return m_layout.getOutline(m_transform);
	}

	/** The underline below the glyphs. */
	public Shape getUnderlineShape()
	{
		return m_transform.createTransformedShape(underline());
	}

	/** The box around the glyphs, with their underline when asked. */
	public Shape getBoundingBoxShape(boolean withUnderline)
	{
		Rectangle2D box = m_layout.getBounds();
		if (withUnderline)
			box.add(underline());
		return m_transform.createTransformedShape(box);
	}

	private Rectangle2D underline()
	{
		double thickness = Math.max(1.0, m_layout.getDescent() / 4);
		return new Rectangle2D.Double(0, m_layout.getDescent() / 2, m_layout.getAdvance(), thickness);
	}
}
