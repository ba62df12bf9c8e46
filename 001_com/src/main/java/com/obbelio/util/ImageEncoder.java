/*
 * Encodes an AWT image to a stream in a chosen MIME type. GIF goes through the GifEncoder path, as
 * does any type whose first ImageIO writer is missing or cannot encode the image. Other types go
 * through that ImageIO writer, and a failed write falls back to a stored transparent image. The
 * image must be a BufferedImage, since every path casts it.
 */
package com.obbelio.util;

import Acme.JPM.Encoders.GifEncoder;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageEncoder
{
	private static Log log = LogFactory.getLog(ImageEncoder.class);

	private String mimeType;
	private float quality = 0.75f;

	public ImageEncoder(String mimeType) {
		this.mimeType = mimeType;
	}

	public ImageEncoder(String mimeType, float quality) {
		this(mimeType);
		this.quality = quality;
	}

	public void encode(Image target, OutputStream os) throws IOException {
		if ("image/gif".equals(mimeType)) {
			saveToGif((BufferedImage) target, os);
			return;
		}
		// Only the first writer registered for the type is tried.
		Iterator it = ImageIO.getImageWritersByMIMEType(mimeType);
		ImageWriter writer = null;
		if (it.hasNext()) {
			Object ob = it.next();
			if (writer == null) {
				writer = (ImageWriter) ob;
			}
			ImageWriterSpi spi = writer.getOriginatingProvider();
			log.debug("ImageWriter=" + writer);
			if (!spi.canEncodeImage((BufferedImage) target)) {
				writer = null;
			}
		}
		if (writer != null && !mimeType.equals("image/gif")) {
			log.debug("ImageWriter for encoding=" + writer);
			ImageOutputStream output = null;
			try {
				output = ImageIO.createImageOutputStream(os);
				writer.setOutput(output);
				writer.write((BufferedImage) target);
				output.close();
			} catch (Exception e) {
				log.error("Could not write image of type: " + mimeType, e);
				if (output != null) {
					try {
						output.close();
					} catch (Exception ce) {
						log.error("", ce);
					}
				}
				// The default image is written with the same writer to the same stream, after
				// whatever the failed write had already sent.
				showDefaultImage(writer, os);
			} finally {
				// dispose runs after both success and fallback, so the writer cannot be used
				// again.
				writer.dispose();
			}
		} else {
			saveToGif((BufferedImage) target, os);
		}
	}

	/**
	 * On an IOException from the first encode, the image is reduced to at most 256 colours with
	 * Quantizer and encoded again; other failures are only logged. The stream is closed in every
	 * case, so callers cannot write to it afterwards.
	 */
	public void saveToGif(BufferedImage src_image, OutputStream os) throws IOException
	{
		try {
			System.gc();
			GifEncoder gifEncoder = new GifEncoder(src_image, os);
			gifEncoder.encode();
		}
		catch (IOException e) {
			try {
				src_image = Quantizer.QuantizeImage(src_image, 256);
				GifEncoder gifEncoder = new GifEncoder(src_image, os);
				gifEncoder.encode();
			} catch (Exception ee) {
				log.error("", ee);
			}
		} catch (Exception je) {
			log.error("", je);
		} finally {
			try {
				if (os != null)
					os.close();
			}
			catch (Exception e) {
				log.error("", e);
			}
		}
	}

	private void showDefaultImage(ImageWriter writer, OutputStream os)
	{
		BufferedImage image = null;
		ImageOutputStream output = null;
		try  {
			image = new BufferedImage(10,10, BufferedImage.TYPE_INT_ARGB);
			String file = Tools.getString("filesHome") + "/ui/base/admin/images/transparent.gif";
			image = ImageIO.read(ImageIO.createImageInputStream(new File(file)));
			output = ImageIO.createImageOutputStream(os);
			writer.setOutput(output);
			writer.write(image);
			output.close();
		} catch (Exception e) {
			log.error("Could not write default image.", e);
			if (output != null) {
				try {
					output.close();
				} catch (Exception ce) {
					log.error("", ce);
				}
			}
		}
	}
}
