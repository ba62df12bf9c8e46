/* Stand-in for the Acme GIF encoder (no registry serves it): writes an image as a GIF through
   javax.imageio, after building its palette of at most 256 colours. */
package Acme.JPM.Encoders;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class GifEncoder {

    private final Image image;
    private final OutputStream out;

    public GifEncoder(Image image, OutputStream out) {
        this.image = image;
        this.out = out;
    }

    /**
     * Writes the image to the stream. An image of more than 256 colours throws an IOException
     * before anything is written; fully transparent pixels count as one transparent colour.
     */
    public void encode() throws IOException {
        BufferedImage src = toBufferedImage(image);
        int width = src.getWidth();
        int height = src.getHeight();
        int[] argb = src.getRGB(0, 0, width, height, null, 0, width);
        Map<Integer, Integer> palette = new LinkedHashMap<Integer, Integer>();
        int transparent = -1;
        for (int i = 0; i < argb.length; i++) {
            int colour = (argb[i] >>> 24) == 0 ? 0 : argb[i] | 0xff000000;
            argb[i] = colour;
            if (!palette.containsKey(colour)) {
                if (palette.size() == 256) {
                    throw new IOException("too many colors for a GIF");
                }
                if (colour == 0) {
                    transparent = palette.size();
                }
                palette.put(colour, palette.size());
            }
        }
        int size = Math.max(palette.size(), 2);
        byte[] r = new byte[size];
        byte[] g = new byte[size];
        byte[] b = new byte[size];
        for (Map.Entry<Integer, Integer> e : palette.entrySet()) {
            int c = e.getKey();
            int index = e.getValue();
            r[index] = (byte) (c >> 16);
            g[index] = (byte) (c >> 8);
            b[index] = (byte) c;
        }
        IndexColorModel model = new IndexColorModel(8, size, r, g, b, transparent);
        BufferedImage indexed =
                new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                row[x] = palette.get(argb[y * width + x]);
            }
            indexed.getRaster().setPixels(0, y, width, 1, row);
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
        if (!writers.hasNext()) {
            throw new IOException("no GIF writer available");
        }
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // rows in plain order: the JDK reads interlaced GIFs of very few rows wrongly
        param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        ImageOutputStream output = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(output);
            writer.write(null, new IIOImage(indexed, null, null), param);
        } finally {
            writer.dispose();
            output.close();
        }
        out.flush();
    }

    private static BufferedImage toBufferedImage(Image image) throws IOException {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        // In this stub an image whose size is not known yet, such as a toolkit image still
        // loading, throws here; Acme's encoder reads the image through its producer, so it waits
        // for the size instead.
        if (width < 0 || height < 0) {
            throw new IOException("image size not known");
        }
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        // In this stub, drawImage with no observer draws only the pixels already loaded, so a
        // partly loaded image comes out partly blank; Acme's encoder waits for the producer to
        // finish.
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return copy;
    }
}
