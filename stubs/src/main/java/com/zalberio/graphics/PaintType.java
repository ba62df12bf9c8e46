/* Stand-in for the mapping engine: the kinds of value a fill, stroke or symbol colour may hold. */
package com.zalberio.graphics;

import java.awt.Color;

public enum PaintType
{
	COLOR, RENDITION, GRADIENT;

	/** The kind of the given paint value, or null for any other value. */
	public static PaintType getPaintType(Object paint)
	{
		if (paint instanceof Color)
			return COLOR;
		if (paint instanceof Rendition)
			return RENDITION;
		if (paint instanceof Gradient)
			return GRADIENT;
		return null;
	}
}
