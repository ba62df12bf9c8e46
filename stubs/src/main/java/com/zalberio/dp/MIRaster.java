/* Stand-in for the mapping engine: the raster image of a feature, drawn onto a graphics or image. */
package com.zalberio.dp;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface MIRaster {

    void draw(Graphics2D graphics);

    void draw(BufferedImage image);
}
