/*
 * Before a save, writes the map's current center and zoom into the geoset, expressed in the
 * coordinate system of the workspace held by the "oldMapWrapper" context attribute. The display
 * coordinate system is switched to that system to read the values, then switched back.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.Zoom;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;

public class VerifyInitialView implements SaveListener {

	public boolean beginSave(MapWrapper mapWrapper) throws Exception {
		MapWrapper oldMapWrapper = (MapWrapper) mapWrapper.getWorkspace()
				.getContext().getAttribute("oldMapWrapper");

		Workspace oldWorkspace = ServerWorkspaceFactory.get(oldMapWrapper
				.getWorkspace().getKey());
		String oldStrCoord = oldWorkspace.getGeoset().getCoordSys();
		CoordSys oldCoord = CoordSys.createFromMapBasic(oldStrCoord);

		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		MapJ mapj = mapWrapper.getMapJ();
		CoordSys backup = mapj.getDisplayCoordSys();

		// The center and zoom read below are in oldCoord units, matching the coordinate system
		// string stored in the geoset.
		mapj.setNumericCoordSys(oldCoord);
		mapj.setDisplayCoordSys(oldCoord);

		geoset.setCoordSys(oldStrCoord);
		geoset.setCenter((float) mapj.getCenter().x, (float) mapj.getCenter().y);
		geoset.setZoom(new Zoom((float) mapj.getZoom(), mapj
				.getDistanceUnits().getAbbreviation()));

		// Only the display coordinate system is put back; the numeric one stays at oldCoord.
		mapj.setDisplayCoordSys(backup);
		return true;
	}

	public boolean endSave(MapWrapper mapWrapper) throws Exception {
		return true;
	}
}
