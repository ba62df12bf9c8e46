package com.obbelio.map.tools.drilldown.server;

import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.Operators;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.zalberio.util.DoubleRect;

import java.io.PrintWriter;
import java.util.Iterator;

public class CommandDispatcher extends AbstractCommandDispatcher implements ServerProtocolString {

	public void reset() {
	}

	/**
	 * Returns the first DrilldownManager among the map's operators, or throws NullPointerException
	 * when none is registered.
	 */
	public DrilldownManager getDrilldownManager(MapWrapper mapWrapper) {
		Operators operators = mapWrapper.getOperators();
		for (Iterator it = operators.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof DrilldownManager) {
				return (DrilldownManager) o;
			}
		}
		throw new NullPointerException("DrilldownManager object not found!");
	}

	/** Rolls the map up one level. */
	public void processRollupCommand() throws Exception {

		// The map is looked up by the mapInstanceKey request parameter within the caller's
		// session.
		MapWrapper mapWrapper = MapStore.getMapWrapper(getRequest().getParameter("mapInstanceKey"), getRequest().getSession());

		try {

			DrilldownManager drilldownManager = getDrilldownManager(mapWrapper);
			int error = drilldownManager.rollup(mapWrapper);
			sendDrilldownResponse(error, drilldownManager, mapWrapper);

		} catch (Exception e) {
			// Wraps any failure, including a missing manager, in a MapException keyed by the
			// workspace.
			throw new MapException(mapWrapper.getWorkspace().getKey(), e);
		}

	}

	/**
	 * Drills the map down at the requested x/y position; an unparsable
	 * coordinate is passed as -1.
	 */
	public void processDrilldownAtCommand() throws Exception {

		MapWrapper mapWrapper = MapStore.getMapWrapper(getRequest().getParameter("mapInstanceKey"), getRequest().getSession());

		// A missing or non-integer coordinate is passed on as -1 and is never reported as a
		// request error.
		int x = -1;
		try {
			x = Integer.parseInt(getRequest().getParameter("x"));
		} catch (Exception e) {
		}

		int y = -1;
		try {
			y = Integer.parseInt(getRequest().getParameter("y"));
		} catch (Exception e) {
		}

		try {

			DrilldownManager drilldownManager = getDrilldownManager(mapWrapper);
			int error = drilldownManager.drilldownAt(mapWrapper, x, y);
			sendDrilldownResponse(error, drilldownManager, mapWrapper);
			return;

		} catch (Exception e) {
			throw new MapException(mapWrapper.getWorkspace().getKey(), e);
		}

	}

	/**
	 * Applies the next bounds when there was no error, then sends the command
	 * result in a simple text format to the client.
	 * 
	 * @param error
	 *            The error code.
	 * @param drilldownManager
	 *            The manager that ran the command
	 * @param mapWrapper
	 *            The map the command applies to
	 */
	public void sendDrilldownResponse(int error, DrilldownManager drilldownManager, MapWrapper mapWrapper) throws Exception {

		// Bounds change only on NO_ERROR. The client always receives two lines: the error code,
		// then "OK", whatever the code.
		if (error == DrilldownManager.NO_ERROR) {
			DoubleRect doubleRect = drilldownManager.getNextBounds();
			mapWrapper.getMapJ().setBounds(doubleRect);
		}
		getResponse().setContentType("text/plain");
		PrintWriter pw = getResponse().getWriter();
		pw.println(error);
		pw.println("OK");
	}

}
