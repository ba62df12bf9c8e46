/* Stand-in for the mapping engine: image helpers (javax.imageio reads the images). */
package com.zalberio.graphics.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Base64;

import javax.imageio.ImageIO;

public final class ImageUtil
{
	private ImageUtil()
	{
	}

	/** Reads the image a URI names; a data: URI carries it inline. */
	public static BufferedImage getImage(URI uri) throws IOException
	{
		if ("data".equalsIgnoreCase(uri.getScheme()))
		{
			String data = uri.getSchemeSpecificPart();
			int comma = data.indexOf(',');
			String header = data.substring(0, comma);
			String body = data.substring(comma + 1);
			byte[] bytes = header.endsWith(";base64")
				? Base64.getMimeDecoder().decode(body)
				: URLDecoder.decode(body, "ISO-8859-1").getBytes("ISO-8859-1");
			return getImage(new ByteArrayInputStream(bytes));
		}
		// an opaque URI (its part after the scheme encoded by the caller) is read as the URL it encodes
		BufferedImage image = ImageIO.read(uri.isOpaque() ? new URL(uri.getScheme() + ":" + uri.getSchemeSpecificPart()) : uri.toURL());
		if (image == null)
			throw new IOException("Not an image: " + uri);
		return image;
	}

	public static BufferedImage getImage(InputStream inputStream) throws IOException
	{
		BufferedImage image = ImageIO.read(inputStream);
		if (image == null)
			throw new IOException("Not an image");
		return image;
	}

	/** A translucent image of the given size (at least 1 x 1) suited to the graphics' device. */
	public static BufferedImage createCompatibleTranslucentImage(Graphics2D graphics, int width, int height)
	{
		return graphics.getDeviceConfiguration().createCompatibleImage
			(Math.max(width, 1), Math.max(height, 1), Transparency.TRANSLUCENT);
	}

	/** A copy of the image in the given BufferedImage type. */
	public static BufferedImage toBufferedImage(Image image, int imageType)
	{
		BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);
		Graphics2D graphics = result.createGraphics();
		graphics.drawImage(image, 0, 0, null);
		graphics.dispose();
		return result;
	}
}
