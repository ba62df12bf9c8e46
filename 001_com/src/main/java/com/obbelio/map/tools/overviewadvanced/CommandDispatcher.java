/*
 * Serves the image of an overview map instance found by the mapInstanceKey request parameter in
 * the caller's session. processImageCommand builds the session-bound path of the Map image servlet
 * for that key and either redirects the client to it or, when a sourceKey parameter is given,
 * passes the path to modifyImage. modifyImage fetches the image itself, draws the source
 * workspace's extent on it as a red rectangle scaled by zoomRatio, and streams the result.
 * setFromSource instead moves the wrapped map to the source extent, multiplies its zoom by
 * zoomRatio and fires a "zoom" property change.
 */
package com.obbelio.map.tools.overviewadvanced;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.Zoom;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.util.ImageEncoder;
import com.obbelio.util.Tools;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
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

public class CommandDispatcher extends AbstractCommandDispatcher implements ServerProtocolString {

	private static final Log log = LogFactory.getLog(CommandDispatcher.class);

	private static Frame frame = null;

	public static final int DEFAULT_ZOOM_RATIO = 4;

	/**
     * Execute the dispatcher
     * 
     */
    public void execute()  {

        try {
            // Any ServletException or other Throwable from dispatching is printed to standard
            // error and not passed on, so execute never throws.
            super.execute();

        } catch (ServletException e) {
        	e.printStackTrace(System.err);

        } catch (Throwable e) {
        	e.printStackTrace(System.err);
        }
    }

    /**
     * Invoked by the super method execute().
     */
    public void reset() {

    }

    /**
     * Get an image from the interactive map instance.
     *
     * This command send a redirect on an image generation command.
     * @throws Exception in case of failure.
     */
    public void processImageCommand() throws Exception {

        try {

            String mapInstanceKey =
                getRequest().getParameter("mapInstanceKey");

            // The wrapper is looked up per session, so a key only resolves for the session that
            // holds its map.
            MapWrapper mapWrapper =
                MapStore.getMapWrapper(mapInstanceKey, getRequest().getSession());

            // Get the image mime type
            String mimeType = mapWrapper.
				getWorkspace().getProperty("output.image.mime.type",
										   Tools.getString("raster.format"));

			// Example: context "/app", servlet init parameter "srv", session "ABC" and key "k1"
			// give "/app/srv/tools.nav.server./Map;jsessionid=ABC?mapInstanceKey=k1". The
			// jsessionid path parameter keeps the image request in this session even without a
			// cookie.
			String mapPath =
				getRequest().getContextPath() +
				"/" +
				getServlet().getServletContext().getInitParameter("servlet") +
				"/tools.nav.server./Map" +
				";jsessionid="+getRequest().getSession().getId() +
				"?" +
				"mapInstanceKey" + "=" + mapInstanceKey;

			// The redirect uses the request scheme and the Host header, so the client is sent back
			// to the host name it used.
			String redirectURI =
			getRequest().getScheme() +
				"://" +
				getRequest().getHeader("HOST") +
				mapPath;

			// Draw the source map extent on the generated image
			if (getRequest().getParameter("sourceKey") != null) {
				// The server-side fetch goes to the local address and port of this connection
				// instead of the Host header, and mapPath carries the session id.
				URL url = new URL(getRequest().getScheme(),
								  getRequest().getLocalAddr(),
								  getRequest().getLocalPort(),
								  mapPath);
				modifyImage(url, mapWrapper, mimeType);
				// modifyImage has already written the image body, so the redirect below must not
				// run.
				return;
			}

		    getResponse().sendRedirect(redirectURI);
            return;

        } catch (Exception e) {
            // Failures are logged and rethrown, so the caller still sees them.
            log.error("", e);
            throw e;
        }
    }

    private void setFromSource(MapWrapper mapWrapper) throws Exception {
		// A missing zoomRatio fails with a NullPointerException and a non-numeric one with a
		// NumberFormatException, before any map is changed.
		double zoomRatio = Double.parseDouble(getRequest().getParameter("zoomRatio"));
		Workspace sourceWorkspace = ServerWorkspaceFactory.get(getRequest().getParameter("sourceKey"));
		DoublePoint center = new DoublePoint ( sourceWorkspace.getGeoset().getCenter().getX(),
											   sourceWorkspace.getGeoset().getCenter().getY());
		Zoom zoom = sourceWorkspace.getGeoset().getZoom();

		//create temporary map
		MapJ projectMapJ = new MapJ();
		projectMapJ.setZoom(zoom.getZoom());
		projectMapJ.setCenter(center);

		// Readers of old and current values stay consistent only for code that also locks the same
		// source workspace object.
		synchronized(sourceWorkspace) {
			// The numeric coordinate system is aligned with the display one so the saved center
			// and bounds are expressed in display coordinates.
			mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
			Object old[] = { new Double(mapWrapper.getMapJ().getZoom()),
										 mapWrapper.getMapJ().getCenter(),
										 mapWrapper.getMapJ().getBounds()};
			mapWrapper.getMapJ().setBounds(projectMapJ.getBounds());
			// Example: if the copied bounds leave a zoom of 10 and zoomRatio is 4, the map ends at
			// zoom 40.
			mapWrapper.getMapJ().setZoom(mapWrapper.getMapJ().getZoom()*zoomRatio);
			mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
			Object current[] = { new Double(mapWrapper.getMapJ().getZoom()),
										 mapWrapper.getMapJ().getCenter(),
										 mapWrapper.getMapJ().getBounds()};
			// Listeners receive arrays of {zoom, center, bounds} before and after the change.
			mapWrapper.firePropertyChange("zoom", old, current);
		}
	}

    private void modifyImage(URL url, MapWrapper mapWrapper, String mimeType) throws Exception {

        // Compute the 'to be drawn' image location and size
		double zoomRatio = Double.parseDouble(getRequest().getParameter("zoomRatio"));
		Workspace sourceWorkspace = ServerWorkspaceFactory.get(getRequest().getParameter("sourceKey"));

		DoublePoint center = new DoublePoint (
	    		sourceWorkspace.getGeoset().getCenter().getX(),
			   	sourceWorkspace.getGeoset().getCenter().getY()	);

		Zoom zoom = sourceWorkspace.getGeoset().getZoom();

		//create temporary map
		MapJ projectMapJ = new MapJ();
		// The temporary map shares the wrapper's numeric system for both numeric and display and
		// its distance units, so its bounds can be transformed by the wrapper map.
		projectMapJ.setNumericCoordSys(mapWrapper.getMapJ().getNumericCoordSys());
		projectMapJ.setDisplayCoordSys(mapWrapper.getMapJ().getNumericCoordSys());
		projectMapJ.setDistanceUnits(mapWrapper.getMapJ().getDistanceUnits());

		projectMapJ.setCenter(center);
		// Example: a source zoom of 40 with zoomRatio 4 gives 10, so the drawn extent shrinks as
		// the ratio grows.
		projectMapJ.setZoom(zoom.getZoom()/zoomRatio);

		java.awt.image.BufferedImage m_image = javax.imageio.ImageIO.read(url);

		Graphics2D g = (Graphics2D)m_image.getGraphics();
		g.drawImage( m_image, 0, 0, null);

		mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());

		synchronized(projectMapJ) {
			projectMapJ.setNumericCoordSys(mapWrapper.getMapJ().getNumericCoordSys());
			// The source extent is mapped into pixel coordinates of the overview map's device
			// bounds.
			DoubleRect rect = mapWrapper.getMapJ().transformNumericToScreen(projectMapJ.getBounds());
			g.setColor(new Color(204, 0, 0));
			g.setStroke(new BasicStroke(2));

			// Casting to int truncates the fractional pixel part of each coordinate and size.
			g.drawRect((int)rect.xmin, (int)rect.ymin, (int)rect.width(), (int)rect.height());
			// The content type is set before encoding starts writing the body.
			getResponse().setContentType(mimeType);
			new com.obbelio.util.ImageEncoder(mimeType).encode(m_image, getResponse().getOutputStream());
		}
    }
}
