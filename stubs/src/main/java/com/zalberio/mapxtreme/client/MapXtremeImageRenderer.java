/* Stand-in for the mapping engine: the client of a remote rendering server. That server can't be
 * had, so the image is rendered here, by LocalRenderer, and encoded in the requested MIME type on
 * toStream: SVG (the image embedded as PNG), WBMP (black and white) or any type javax.imageio
 * writes. */
package com.zalberio.mapxtreme.client;

import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Renderer;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.jdom.Element;

public class MapXtremeImageRenderer implements Renderer
{
	private BufferedImage m_image;
	private String m_mimeType;

	/** @param url the rendering server's URL, not contacted */
	public MapXtremeImageRenderer(String url)
	{
	}

	public void render(ImageRequestComposer composer) throws Exception
	{
		render(composer.build());
	}

	public void render(Element request) throws Exception
	{
		Element imageRequest = request.getChild("MapImageRequest");
		Element size = imageRequest.getChild("ImageSize");
		BufferedImage image = new BufferedImage(Integer.parseInt(size.getAttributeValue("Width")),
			Integer.parseInt(size.getAttributeValue("Height")), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		try
		{
			new LocalRenderer(graphics).render(request);
		}
		finally
		{
			graphics.dispose();
		}
		m_image = image;
		m_mimeType = imageRequest.getAttributeValue("MimeType");
	}

	/** Writes the last rendered image in the requested MIME type. */
	public void toStream(OutputStream out) throws IOException
	{
		if (m_image == null)
			throw new IllegalStateException("Nothing rendered");
		String type = m_mimeType.substring(m_mimeType.indexOf('/') + 1).toLowerCase();
		if (type.contains("svg"))
		{
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(m_image, "png", png);
			String svg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
				+ " width=\"" + m_image.getWidth() + "\" height=\"" + m_image.getHeight() + "\">"
				+ "<image width=\"" + m_image.getWidth() + "\" height=\"" + m_image.getHeight()
				+ "\" xlink:href=\"data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray())
				+ "\"/></svg>\n";
			out.write(svg.getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage image = m_image;
		String format = type;
		if (type.contains("wbmp"))
		{
			format = "wbmp";
			image = new BufferedImage(m_image.getWidth(), m_image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		}
		else if (!type.equals("png") && !type.equals("gif"))
		{
			image = new BufferedImage(m_image.getWidth(), m_image.getHeight(), BufferedImage.TYPE_INT_RGB);
		}
		if (image != m_image)
		{
			Graphics2D graphics = image.createGraphics();
			graphics.setColor(java.awt.Color.WHITE);
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			graphics.drawImage(m_image, 0, 0, null);
			graphics.dispose();
		}
		if (!ImageIO.write(image, format, out))
			throw new IOException("No writer for " + m_mimeType);
	}
}
