package com.obbelio.map.tools.overview;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.util.ImageEncoder;
import com.obbelio.util.Tools;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommandDispatcher extends AbstractCommandDispatcher
		implements
			ServerProtocolString {

	private static final Log log = LogFactory
			.getLog(CommandDispatcher.class);

	private static Frame frame = null;

	public static final int DEFAULT_ZOOM_RATIO = 4;

	@Override
	public void execute() {
		try {
			super.execute();
		} catch (ServletException e) {
			e.printStackTrace(System.err);
		} catch (Throwable e) {
			e.printStackTrace(System.err);
		}
	}

	@Override
	public void reset() {

	}

	/**
	 * process the command PROCESS_IMAGE
	 * 
	 * @throws Exception
	 */
	public void processImageCommand() throws Exception {
		try {
			// Proxy image
			String mapInstanceKey = getRequest().getParameter(
					"mapInstanceKey");
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey,
					getRequest().getSession());
			// get mime type from properties;
			String mimeType = mapWrapper.getWorkspace().getProperty(
					"output.image.mime.type",
					Tools.getString("raster.format"));
			String mapPath = getRequest().getContextPath()
					+ "/"
					+ getServlet().getServletContext().getInitParameter(
							"servlet") + "/tools.nav.server./Map;jsessionid="
					+ getRequest().getSession().getId()
					+ "?" + "mapInstanceKey" + "=" + mapInstanceKey;
			String redirect = getRequest().getScheme()
					+ "://"
					+ getRequest().getHeader("HOST")
					+ "" + mapPath;
			// Check if it is a request with source.
			if (getRequest().getParameter("sourceKey") != null) {
				// Pre process
				setFromSource(mapWrapper);
				// Generate Image from the connector that received this request
				URL imageUrl = new URL(getRequest().getScheme(), getRequest()
						.getLocalAddr(), getRequest().getLocalPort(), mapPath);
				modifyImage(imageUrl, mapWrapper, mimeType);
			} else {
				getResponse().sendRedirect(redirect);
			}
		} catch (Exception e) {
			log.error("", e);
			throw e;
		}
	}

	/**
	 * Sets the state according to the source mapWrapper.
	 * 
	 * @param mapWrapper
	 * @throws Exception
	 */
	private void setFromSource(MapWrapper mapWrapper) throws Exception {
		String name = OverviewMapToolInfo.class.getName();
		MapWrapper sourceMapWrapper = MapStore.getMapWrapper(getRequest()
				.getParameter("sourceKey"), getRequest().getSession());
		double ratio = Double.parseDouble(sourceMapWrapper.getWorkspace()
				.getProperty(name + ".ratio", DEFAULT_ZOOM_RATIO + ""));

		MapJ sourceMapj = sourceMapWrapper.getMapJ();
		synchronized (sourceMapWrapper) {

			sourceMapj.setNumericCoordSys(sourceMapj.getDisplayCoordSys());

			mapWrapper.getMapJ().setNumericCoordSys(
					mapWrapper.getMapJ().getDisplayCoordSys());

			// Save old state to fire event
			Object[] old = {new Double(mapWrapper.getMapJ().getZoom()),
					mapWrapper.getMapJ().getCenter(),
					mapWrapper.getMapJ().getBounds()

			};

			// Set the same bounds
			mapWrapper.getMapJ().setNumericCoordSys(
					sourceMapj.getNumericCoordSys());
			mapWrapper.getMapJ().setBounds(sourceMapj.getBounds());
			// Zoom it
			mapWrapper.getMapJ().setZoom(mapWrapper.getMapJ().getZoom() * ratio);
			// Set the display coordinate sys to make it work
			mapWrapper.getMapJ().setNumericCoordSys(
					mapWrapper.getMapJ().getDisplayCoordSys());
			Object[] current = {new Double(mapWrapper.getMapJ().getZoom()),
					mapWrapper.getMapJ().getCenter(),
					mapWrapper.getMapJ().getBounds()

			};
			mapWrapper.firePropertyChange("zoom", old, current);
		}
	}

	/**
	 * Modifies the image with a rectangle of the sourceKey area.
	 * 
	 * @param url
	 * @param mapWrapper
	 * @param mimeType
	 */
	private void modifyImage(URL url, MapWrapper mapWrapper, String mimeType)
			throws Exception {
		MapWrapper sourceMapWrapper = MapStore.getMapWrapper(getRequest()
				.getParameter("sourceKey"), getRequest().getSession());
		MapJ sourceMapj = sourceMapWrapper.getMapJ();

		BufferedImage m_image = ImageIO.read(url);
		Graphics2D g = (Graphics2D) m_image.getGraphics();
		g.drawImage(m_image, 0, 0, null);
		// Set the display coordinate sys to make it work
		mapWrapper.getMapJ().setNumericCoordSys(
				mapWrapper.getMapJ().getDisplayCoordSys());
		// Set the numeric coordinates sys of the source
		synchronized (sourceMapWrapper) {
			sourceMapj.setNumericCoordSys(mapWrapper.getMapJ()
					.getNumericCoordSys());

			DoubleRect rect = mapWrapper.getMapJ().transformNumericToScreen(
					sourceMapj.getBounds());
			g.setColor(new Color(204, 0, 0));
			g.setStroke(new BasicStroke(2));
			g.drawRect((int) rect.xmin, (int) rect.ymin, (int) rect.width(),
					(int) rect.height());

			getResponse().setContentType(mimeType);
			new ImageEncoder(mimeType).encode(m_image, getResponse()
					.getOutputStream());
		}
	}
}
