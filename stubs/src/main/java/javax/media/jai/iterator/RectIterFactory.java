/* Stand-in for Java Advanced Imaging (no registry serves it): creates a RectIter over the
   samples of a java.awt.image.RenderedImage. */
package javax.media.jai.iterator;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

public class RectIterFactory {

    private RectIterFactory() {
    }

    /**
     * An iterator over the part of the image inside bounds (the whole image when bounds is null),
     * positioned on its first pixel. The samples are read from a copy taken here.
     */
    public static RectIter create(RenderedImage image, Rectangle bounds) {
        Rectangle imageBounds = new Rectangle(image.getMinX(), image.getMinY(),
                image.getWidth(), image.getHeight());
        Rectangle area = bounds == null ? imageBounds : bounds.intersection(imageBounds);
        final Raster raster = area.isEmpty() ? null : image.getData(area);
        final int minX = area.x;
        final int maxX = area.x + area.width;
        final int maxY = area.y + area.height;
        final int startY = raster == null ? maxY : area.y;
        return new RectIter() {
            private int x = minX;
            private int y = startY;

            public boolean finishedLines() {
                return y >= maxY;
            }

            public void nextLine() {
                y++;
            }

            public void startPixels() {
                x = minX;
            }

            public boolean finishedPixels() {
                return x >= maxX;
            }

            public void nextPixel() {
                x++;
            }

            public int[] getPixel(int[] pixel) {
                return raster.getPixel(x, y, pixel);
            }
        };
    }
}
