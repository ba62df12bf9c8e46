/*
 * Creates map sessions for a workspace key and returns the session key as a string. Each overload
 * asks MapStore to create a map wrapper and uses its toString() as the key. The richer overloads
 * then look the wrapper up again by that key and set the coordinate system, and optionally the
 * distance units, on its MapJ. On any failure they release the key with MapStore, log the error
 * and rethrow it.
 */
package com.obbelio.map.ws;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MappingSessionFacade {

	/**
	 * One instance is created eagerly, and the private constructor forces callers to use get().
	 */
	private static MappingSessionFacade instance = new MappingSessionFacade();
	
	public static MappingSessionFacade get() {
		return instance;
	}

	private static final Log log = LogFactory.getLog(MappingSessionFacade.class);
	
	private MappingSessionFacade() {
	}

	public String createMapInstanceKey(String workspaceKey) throws Exception {
		log.debug("WebServices, MappingSessionService.createMapInstanceKey: " + workspaceKey);
		
		String mapInstanceKey = null;
		try{
			// The wrapper's toString() value is the key that MapStore.getMapWrapper resolves in
			// the other overloads.
			mapInstanceKey = MapStore.createMapWrapper(workspaceKey, null).toString();
		} catch (Exception e) {
			// If createMapWrapper itself threw, mapInstanceKey is still null at this point; the
			// original exception is rethrown unchanged.
			MapStore.releaseMapWrapper(mapInstanceKey, null);
			log.error("Creation of the mapInstanceKey failed", e);
			throw e;
		}
		
		return mapInstanceKey.toString();
	}

	public String createMapInstanceKey(String workspaceKey, String srsName)
			throws Exception {
		
		log.debug("WebServices, MappingSessionService.createMapInstanceKey: " + workspaceKey + ", " + srsName);
		
		String mapInstanceKey = null;
		try{
			mapInstanceKey = MapStore.createMapWrapper(workspaceKey, null).toString();
			
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			
			MapJ mapJ = mapWrapper.getMapJ();
			
			CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
			
			// The same CoordSys is used for both numeric and display coordinates, so the two
			// always match srsName.
			mapJ.setNumericCoordSys(coordSys);
			mapJ.setDisplayCoordSys(coordSys);

			
		} catch (Exception e) {
			MapStore.releaseMapWrapper(mapInstanceKey, null);
			log.error("Creation of the mapInstanceKey failed", e);
			throw e;
		}
		
		return mapInstanceKey.toString();
	}

	public String createMapInstanceKey(String workspaceKey, String srsName,
			String distanceUnit) throws Exception {
		
		log.debug("WebServices, MappingSessionService.createMapInstanceKey: " + workspaceKey + ", " + srsName + ", " + distanceUnit);
		
		String mapInstanceKey = null;
		try{
			mapInstanceKey = MapStore.createMapWrapper(workspaceKey, null).toString();
			
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			
			MapJ mapJ = mapWrapper.getMapJ();
			
			LinearUnit du = UnitFactory.createLinearUnit(distanceUnit);

			// The unit is set twice: as a LinearUnit on MapJ and as the raw string on the geoset,
			// so the workspace keeps the unit name the caller passed.
			mapJ.setDistanceUnits(du);
			mapWrapper.getWorkspace().getGeoset().setDisplayDistanceUnit(distanceUnit);

			CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
			
			mapJ.setNumericCoordSys(coordSys);
			mapJ.setDisplayCoordSys(coordSys);

			
		} catch (Exception e) {
			MapStore.releaseMapWrapper(mapInstanceKey, null);
			log.error("Creation of the mapInstanceKey failed", e);
			throw e;
		}
		
		return mapInstanceKey.toString();
	}

}
