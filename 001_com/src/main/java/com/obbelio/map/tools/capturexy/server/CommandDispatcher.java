/*
 * Handles the point capture command: reads pixel coordinates from the request, converts them to
 * longitude and latitude through the map instance stored in the session, and redirects the browser
 * to a page carrying the result. execute leaves dispatch to the superclass and only normalises the
 * exceptions it lets through.
 */
package com.obbelio.map.tools.capturexy.server;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The MapToolsServlet afferent sub command dispatcher for the CaptureXY tool.
 * 
 */
@SuppressWarnings("serial")
public class CommandDispatcher extends AbstractCommandDispatcher implements
		ServerProtocolString {

	/**
	 * Wraps any unexpected throwable into a ServletException.
	 */
	@Override
	public void execute() throws ServletException, IOException {
		// I/O and servlet exceptions pass unchanged; any other throwable, errors included, is
		// wrapped so callers see only the declared types.
		try {
			super.execute();
			return;
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Throwable e) {
			throw new ServletException(
					"com.obbelio.map.mtq.CommandDispatcher.execute", e);
		}
	}

	@Override
	public void reset() {
		// nothing to reset
	}

	@Override
	public boolean isReadyToCallExecute() {
		return true;
	}

	/**
	 * process the capture xy command and redirect to the target page.
	 */
	public void processCaptureXYPageCommand() throws java.lang.Exception {
		String x = this.getRequest().getParameter("x");
		String y = this.getRequest().getParameter("y");
		HttpServletRequest req = getRequest();
		MapWrapper mapWrapper = MapStore.getMapWrapper(getRequest().getParameter(
				"mapInstanceKey"), getRequest().getSession());

		MapJ mapJ = mapWrapper.getMapJ();
		CoordSys prevCoordSys = mapJ.getNumericCoordSys();
		mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
		// Integer.parseInt throws NumberFormatException when x or y is missing or not an integer,
		// ending the command before any redirect.
		DoublePoint dp = mapJ.transformScreenToNumeric(new DoublePoint(Integer
				.parseInt(x), Integer.parseInt(y)));
		// Restores the previous numeric system so later users of the same MapJ keep their
		// coordinates.
		mapJ.setNumericCoordSys(prevCoordSys);

		req.setAttribute("mapInstanceKey", req.getParameter("mapInstanceKey"));
		// Without a configured host name the redirect goes to the default page, for example
		// /app/ui/base/pub/capturexy/DisplayXY.jsp?x=2.35&y=48.85.
		String hostName = mapWrapper.getWorkspace().getProperty(
				"captureXY.hostName", req.getContextPath() + "/ui/base/pub/capturexy/DisplayXY.jsp");
		getResponse().sendRedirect(hostName + "?x=" + dp.x + "&y=" + dp.y);
	}

	public MapWrapper getMapWrapper(String mapInstanceKey) throws Exception {
		return MapStore.getMapWrapper(mapInstanceKey, getRequest().getSession());
	}

}
