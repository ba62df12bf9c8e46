/* Stand-in for the mapping engine: imaging operations, done with java.awt.image and handed back as
 * javax.media.jai results. */
package com.zalberio.graphics.image;

import java.awt.image.BufferedImage;

import javax.media.jai.RenderedOp;

public final class JaiUtils
{
	private JaiUtils()
	{
	}

	/**
	 * The image with red, green, blue and alpha bands; pixels of an image without alpha get the
	 * given alpha (an unsigned byte).
	 */
	public static RenderedOp addAlphaBand(BufferedImage image, byte alpha)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		boolean hasAlpha = image.getColorModel().hasAlpha();
		int alphaBits = (alpha & 0xFF) << 24;
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] row = new int[width];
		for (int y = 0; y < height; ++y)
		{
			image.getRGB(0, y, width, 1, row, 0, width);
			if (!hasAlpha)
			{
				for (int x = 0; x < width; ++x)
					row[x] = (row[x] & 0x00FFFFFF) | alphaBits;
			}
			result.setRGB(0, y, width, 1, row, 0, width);
		}
		return new RenderedOp(result);
	}
}
