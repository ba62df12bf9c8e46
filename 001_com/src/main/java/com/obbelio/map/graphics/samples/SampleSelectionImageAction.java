/*
 * Gets a builder for the type parameter from SelectionImageBuilderCommandFactory and sizes a new
 * ARGB image from the builder's width and height for the decoded font name. It lets the builder
 * draw into that image through setImage. The result and mimeType are then passed on as request
 * attributes.
 */
package com.obbelio.map.graphics.samples;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Builds a sample selection image from the request parameters type, fontName
 * and mimeType and forwards it for encoding.
 */
public class SampleSelectionImageAction extends Action {

	private static Log log = LogFactory.getLog(SampleSelectionImageAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String type = request.getParameter("type");
		String fontName = request.getParameter("fontName");
		if (fontName != null) {
			// Decoded as UTF-8; a missing parameter stays null and reaches setFontName as null.
			fontName = URLDecoder.decode(fontName, "utf-8");
		}
		String mimeType = request.getParameter("mimeType");

		String path = mapping
				.findForward("map.graphics.samples.SampleSelectionImage.succes")
				.getPath();
		BufferedImage image = null;
		SelectionImageBuilder cmd = null;
		try {
			cmd = SelectionImageBuilderCommandFactory.create(type);
			cmd.setFontName(fontName);
			image = new BufferedImage(cmd.getImageWidth(), cmd.getImageHeigth(),
					BufferedImage.TYPE_INT_ARGB);
			cmd.setImage(image);

		} catch (Exception e) {
			// Failures are only logged; the request still forwards, with the image attribute taken
			// from the builder.
			log.error("", e);
		}
		request.setAttribute("image", cmd.getImage());
		request.setAttribute("mimeType", mimeType);
		// false makes this a forward rather than a redirect, so the request attributes reach the
		// next handler.
		return new ActionForward(path, false);
	}

}
