/*
 * Struts action that writes the image held in the request attribute image to the response. It
 * encodes by the mimeType attribute, using GIF when that attribute is absent, and sends headers
 * that let clients cache the result for an hour. PNG goes through the first ImageIO writer for
 * that type, and other types go through ImageEncoder. Both paths encode into memory first and
 * write the bytes out in one call.
 */
package com.obbelio.map.graphics.samples;

import com.obbelio.util.ImageEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImageEncodeAction extends Action {
	private static final Log log = LogFactory.getLog(ImageEncodeAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		System.currentTimeMillis();
		BufferedImage image = (BufferedImage) request.getAttribute("image");

		String mimeType = (String) request.getAttribute("mimeType");
		if (mimeType == null) {
			mimeType = "image/gif";
		}

		// we need to set the header parameters for caching
		long now = (new Date()).getTime();
		long exp = 60 * 60 * 1000; //one hour expiry
		long limit = now + exp;
		response.setHeader("Cache-Control", "max-age=" + (exp / 1000));
		response.setHeader("Pragma", "max-age=" + (exp / 1000));
		response.setDateHeader("Expires", limit);
		response.setContentType(mimeType);

		if ("image/png".equalsIgnoreCase(mimeType)) {
			try {
				ImageWriter iw = ImageIO
						.getImageWritersByMIMEType("image/png").next();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				OutputStream os = response.getOutputStream();
				ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
				try {
					iw.setOutput(ios);
					iw.write(image);
				} finally {
					// Closing the ImageOutputStream flushes its buffered bytes into baos before
					// they are copied to the response.
					ios.close();
					iw.dispose();
				}
				baos.close();
				os.write(baos.toByteArray());
			} catch (Exception e) {
				log.error(e);
				throw new ServletException(e);
			}
		} else {
			ImageEncoder imageEncoder = new ImageEncoder(mimeType);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			imageEncoder.encode(image, baos);
			OutputStream os = response.getOutputStream();
			os.write(baos.toByteArray());
		}
		image.flush();
		// Returning null tells Struts the response is complete and no forward follows.
		return null;
	}

}
