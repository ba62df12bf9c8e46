package com.obbelio.util;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

/**
 * Reduces an image to a palette of at most a given number of colours, for formats such as GIF: a
 * uniform colour cube, each pixel mapped to its nearest colour, plus one transparent entry for the
 * pixels that are mostly transparent.
 */
public class Quantizer {

	public static BufferedImage QuantizeImage(BufferedImage image, int maxColors) {
		int levels = (int) Math.floor(Math.cbrt(maxColors - 1) + 1e-9);
		int size = levels * levels * levels;
		byte[] r = new byte[size + 1];
		byte[] g = new byte[size + 1];
		byte[] b = new byte[size + 1];
		for (int i = 0; i < size; i++) {
			r[i] = (byte) (255 * (i / (levels * levels)) / Math.max(1, levels - 1));
			g[i] = (byte) (255 * ((i / levels) % levels) / Math.max(1, levels - 1));
			b[i] = (byte) (255 * (i % levels) / Math.max(1, levels - 1));
		}
		IndexColorModel model = new IndexColorModel(8, size + 1, r, g, b, size);
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
		WritableRaster raster = result.getRaster();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int argb = image.getRGB(x, y);
				int index;
				if ((argb >>> 24) < 128) {
					index = size;
				} else {
					int ri = Math.round(((argb >> 16) & 0xff) * (levels - 1) / 255f);
					int gi = Math.round(((argb >> 8) & 0xff) * (levels - 1) / 255f);
					int bi = Math.round((argb & 0xff) * (levels - 1) / 255f);
					index = (ri * levels + gi) * levels + bi;
				}
				raster.setSample(x, y, 0, index);
			}
		}
		return result;
	}
}
