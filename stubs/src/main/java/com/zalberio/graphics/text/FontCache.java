/* Stand-in for the mapping engine: fonts made from text attributes, kept for reuse. */
package com.zalberio.graphics.text;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

public final class FontCache
{
	private static final int MAX_SIZE = 200;
	private static final Map<Map, Font> CACHE = new HashMap<Map, Font>();

	private FontCache()
	{
	}

	public static Font getFont(Map attributes)
	{
		synchronized (CACHE)
		{
			Font font = CACHE.get(attributes);
			if (font == null)
			{
				font = Font.getFont(attributes);
				if (CACHE.size() >= MAX_SIZE)
					CACHE.clear();
				CACHE.put(new HashMap(attributes), font);
			}
			return font;
		}
	}
}
