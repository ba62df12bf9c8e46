/* Stand-in for the mapping engine: text measuring. */
package com.zalberio.graphics.text;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public final class TextUtil
{
	private TextUtil()
	{
	}

	/** The bounds of the string drawn at the origin (its top at minus the ascent). */
	public static Rectangle2D getStringBounds(Font font, Graphics2D graphics, String text)
	{
		if (text == null || text.length() == 0)
			return new Rectangle2D.Double();
		return font.getStringBounds(text, graphics.getFontRenderContext());
	}
}
