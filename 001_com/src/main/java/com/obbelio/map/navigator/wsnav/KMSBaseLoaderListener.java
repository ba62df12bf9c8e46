/*
 * Before a workspace loads, looks up a second workspace named by a property of the current one. If
 * that workspace's coordinate system differs, it moves the current geoset into it. The map center
 * is transformed from the current system into the other system, then the geoset takes that
 * system's MapBasic string and the converted center. The other loader callbacks do nothing.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.loader.LoaderListener;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.util.DoublePoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMSBaseLoaderListener implements LoaderListener {

	private static Log log = LogFactory.getLog(KMSBaseLoaderListener.class);
	
	
	public void beginLoading(MapWrapper mapWrapper) {
		
		log.debug("force KMS projection for workspace " + mapWrapper.getWorkspace().getKey() + " (" + StringUtil.decode(mapWrapper.getWorkspace().getKey()) + ")");
		try {
			Workspace currentWorkspace = mapWrapper.getWorkspace();
			// A missing property reads as an empty string, and then nothing is changed.
			String workspaceKey = currentWorkspace.getProperty(KMSLayer.WORKSPACE_PROPERTY_WORKSPACEKEY, "");
			if (!workspaceKey.equals("")) {
				// The workspace named by the key is fetched from ServerWorkspaceFactory; only its
				// coordinate system is used.
				Workspace fondWorkspace = ServerWorkspaceFactory.get(workspaceKey);
				CoordSys currentCoordSys = CoordSys.createFromMapBasic(currentWorkspace.getGeoset().getCoordSys());
				CoordSys fondCoordSys = CoordSys.createFromMapBasic(fondWorkspace.getGeoset().getCoordSys());

				// The geoset is changed only when the two systems are neither equal nor
				// equivalent, so matching systems leave the center as it was.
				if (!currentCoordSys.equals(fondCoordSys) && !currentCoordSys.equivalent(fondCoordSys)) {
					DoublePoint center = new DoublePoint(
							currentWorkspace.getGeoset().getCenter().getX(),
							currentWorkspace.getGeoset().getCenter().getY()
							);
					// The forward transform rewrites the center in place; the converted x and y
					// are read just below.
					new CoordTransform(currentCoordSys, fondCoordSys).forward(center);
					mapWrapper.getWorkspace().getGeoset().setCoordSys(fondCoordSys.toMapBasicString());
					mapWrapper.getWorkspace().getGeoset().setCenter((float)center.x, (float)center.y);
				}
			}
		}catch(Exception e){
			// Any failure, including in the lookup, is logged, and loading continues.
			log.error("Unable to force KMS projection", e);
		}

	}
	
	public void finishLoading(MapWrapper mapWrapper) {		
	}

	public void tableLoaded(MapWrapper mapWrapper, TableLayer layer) {
	}

	public void themeLoaded(MapWrapper mapWrapper, ThemeLayer layer) {		
	}

	
}
