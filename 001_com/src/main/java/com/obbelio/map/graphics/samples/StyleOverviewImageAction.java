/*
 * Copies request parameters onto a StyleOverviewImageImageCommand and runs it against the response
 * stream, after headers allowing a week of caching. The renditionId lookup overrides the rendition
 * parameter, and renditionKey takes precedence over mapbasicString. A malformed number ends as a
 * 400 error, and other failures end as a 500 error, unless output is already committed.
 */
package com.obbelio.map.graphics.samples;

import com.obbelio.map.util.RenditionsCacheUtil;

import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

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
 * Writes a PNG overview image of a style, described by the request
 * parameters, to the response.
 */
public class StyleOverviewImageAction extends Action {

	private static Log log = LogFactory.getLog(StyleOverviewImageAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			response.setContentType("image/png");

			// cache it
			long now = (new Date()).getTime();
			// 7 × 24 × 3,600,000 ms = 604,800,000 ms, sent as max-age=604800; the l suffix makes
			// the product long.
			long exp = 7*24*3600000l;	// one week
			long limit = 0;
			limit = now + exp;
			response.setHeader("Cache-Control", "max-age=" + (exp / 1000));
			response.setHeader("Pragma", "max-age=" + (exp / 1000));
			response.setDateHeader("Expires", limit);
						
			// Only logs for layer GRID10, ignoring case; the layer name is not passed to the
			// command.
			if (request.getParameter("layerName") != null) {
				if (request.getParameter("layerName").equalsIgnoreCase(
						"GRID10"))
					log.info("Processing rendition for layer: "
							+ request.getParameter("layerName"));
			}
			StyleOverviewImageImageCommand cmd = new StyleOverviewImageImageCommand();

			if (request.getParameter("rendition") != null) {
				cmd.setRendition(request.getParameter("rendition"));
			}
			// rendition string cached in the session under renditionId
			if (request.getParameter("renditionId") != null) {
				String renditionString = RenditionsCacheUtil
						.getRenditionString(request.getSession(), request
								.getParameter("renditionId"));
				// Set after rendition, so the session lookup overrides the rendition parameter.
				cmd.setRendition(renditionString);
			}
			if (request.getParameter("renditionKey") != null) {
				cmd.setRenditionKey(request.getParameter("renditionKey"));
			} else if (request.getParameter("mapbasicString") != null) {
				cmd.setMapBasicString(request.getParameter("mapbasicString"));
			}

			// set the dimensions from either w & h or width & height
			if (request.getParameter("w") != null
					&& request.getParameter("h") != null) {
				cmd.setDim(new int[] {
						Integer.parseInt(request.getParameter("w")),
						Integer.parseInt(request.getParameter("h")) });
			}
			// Checked after w and h, so width and height win when both pairs are present.
			if (request.getParameter("width") != null
					&& request.getParameter("height") != null) {
				cmd.setDim(new int[] {
						Integer.parseInt(request.getParameter("width")),
						Integer.parseInt(request.getParameter("height")) });
			}

			if (request.getParameter("backgroundColor") != null) {
				// Parsed as a decimal int, so 16777215 is accepted but #ffffff throws
				// NumberFormatException.
				int color = Integer.parseInt(request
						.getParameter("backgroundColor"));
				cmd.setBackgroundColor(color);
			}

			if (request.getParameter("text") != null) {
				cmd.setText(request.getParameter("text"));
			}

			if (request.getParameter("coords") != null) {
				// Comma-separated integers: 10,20,30,40 becomes {10,20,30,40}; StringTokenizer
				// skips empty tokens, and a space inside a token makes parseInt fail.
				StringTokenizer st = new StringTokenizer(request
						.getParameter("coords"), ",");
				int[] points = new int[st.countTokens()];
				int i = 0;
				while (st.hasMoreTokens()) {
					points[i] = Integer.parseInt(st.nextToken());
					i++;
				}
				cmd.setPoints(points);
			}

			// Initialize the output stream
			cmd.setOutputStream(response.getOutputStream());
			// Generate the image
			cmd.execute();
		} catch (Exception e) {
			log.error("", e);
			// reset and sendError work only before bytes are committed; after the image starts
			// streaming, the error is only logged.
			if (!response.isCommitted()) {
				response.reset();
				response.sendError(e instanceof NumberFormatException
						? HttpServletResponse.SC_BAD_REQUEST
						: HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		return null;
	}

}
