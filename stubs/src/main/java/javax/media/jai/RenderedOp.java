/* Stand-in for Java Advanced Imaging (no registry serves it): the result of an imaging
   operation, held as the java.awt.image it computed. */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

public class RenderedOp {

    private final RenderedImage rendering;

    public RenderedOp(RenderedImage rendering) {
        this.rendering = rendering;
    }

    /** The result as a BufferedImage, copied into one when it is not one already. */
    public BufferedImage getAsBufferedImage() {
        if (rendering instanceof BufferedImage) {
            return (BufferedImage) rendering;
        }
        ColorModel colorModel = rendering.getColorModel();
        WritableRaster raster = colorModel.createCompatibleWritableRaster(
                rendering.getWidth(), rendering.getHeight());
        rendering.copyData(raster.createWritableTranslatedChild(rendering.getMinX(), rendering.getMinY()));
        return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
    }
}
