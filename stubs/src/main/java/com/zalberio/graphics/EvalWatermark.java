/* Stand-in for the mapping engine: the evaluation watermark drawn on maps of an unregistered
 * engine. The registration (a licence of the engine's maker) can't be had: isRegistered always
 * answers false, so the watermark is always drawn. */
package com.zalberio.graphics;

import java.awt.Font;

public final class EvalWatermark
{
	private static final Font DEFAULT_FONT = new Font("SansSerif", Font.BOLD, 12);

	private EvalWatermark()
	{
	}

	public static boolean isRegistered()
	{
		return false;
	}

	public static String getEvalMessage()
	{
		return "Evaluation";
	}

	public static Font getDefaultFont()
	{
		return DEFAULT_FONT;
	}

	/** The default font scaled by the given ratio. */
	public static Font getFont(double ratio)
	{
		return DEFAULT_FONT.deriveFont((float) (DEFAULT_FONT.getSize2D() * ratio));
	}
}
