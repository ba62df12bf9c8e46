/*
 * Ties a client State to a server map instance in both directions. getMapInstanceKey finds or
 * acquires an instance key, then, under a lock on its MapWrapper, pushes the state's device size,
 * layer visibilities, coordinate system and bounds into the instance. updateState reads extent,
 * center, zoom, Status, device size and layer visibilities back into the State, and getStatus
 * builds the Status with pixel-rounded center coordinates and edge midpoints. The state attributes
 * "mapKey", "mapInstanceKey" and "pooledMapInstanceKey" carry the key bookkeeping between these
 * calls, and a pooled key must be handed back through releaseMapInstanceKey.
 */
package com.obbelio.map.ws.entity;

import com.obbelio.map.navigator.wsnav.BaseLayerFactory;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.pool.MapInstanceKeyPool;
import com.obbelio.map.pool.MapInstanceKeysPoolsRegistry;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.util.WSUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StateUtils {
	private static final Log log =  LogFactory.getLog(StateUtils.class);
	/**
	 * releaseMapInstanceKey from a state 
	 * @param state the state owner of the  mapInstanceKey
	 * @param mapInstanceKey the mapInstanceKey to release
	 * @throws Exception
	 */
	public static void releaseMapInstanceKey(State state, String mapInstanceKey) throws Exception {
		// A null key means nothing was acquired, so there is nothing to return.
		if (mapInstanceKey != null) {
			// Release needs both a pool name and a mapKey; if either is missing the call does
			// nothing.
			if (state.getPoolName() != null && state.getAttribute("mapKey") != null) {
				MapInstanceKeyPool pool = MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get(state.getPoolName());
				pool.releaseMapInstanceKey((String)state.getAttribute("mapKey"), mapInstanceKey);
			}
		}
	}

	/**
	 * returns a workspaceKey
	 * @return
	 * @throws Exception 
	 */
	public static String getWorkspaceKey(State state) throws Exception {
		if (state.getString("mapKey") != null) {
			return state.getString("mapKey");
		} else {
			// Acquires an instance only to read its workspace key; it is given back in the finally
			// block below.
			String mapInstanceKey = getMapInstanceKey(state);
			try {
				MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
				return mapWrapper.getWorkspace().getKey();
			} finally {
				// The finally block returns the key even when the wrapper lookup throws. With
				// neither mapKey nor mapInstanceKey set, the key was borrowed for a null mapKey
				// and goes straight back to the pool; otherwise releaseMapInstanceKey decides.
				if (state.getAttribute("mapKey") == null && state.getAttribute("mapInstanceKey") == null) {
					MapInstanceKeyPool pool = MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get(state.getPoolName());
					pool.releaseMapInstanceKey(null, mapInstanceKey);
				} else {
					releaseMapInstanceKey(state, mapInstanceKey);
				}
			}
		}
	}

	/**
	 * returns a mapInstanceKey from a state, creating or borrowing the map instance if necessary,
	 * and refreshes the map instance according to the state config
	 * @return
	 * @throws Exception
	 */
	public static String getMapInstanceKey(State state) throws Exception {
		String mapInstanceKey = null;
		// A key already stored in the state is reused as is, so a session keeps the same instance
		// across calls.
		if (state.getAttribute("mapInstanceKey") != null) {
			mapInstanceKey = (String)state.getAttribute("mapInstanceKey");
		} else {
			// Only the text "true", in any case, makes the state sessionful; the key is then
			// stored in the state so later calls take the branch above.
			if ( (state.getAttribute("sessionful") != null) && (state.getAttribute("sessionful").toString().equalsIgnoreCase("true")) ) {
				if (state.getPoolName() != null) {
					MapInstanceKeyPool preloads = MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPreloads().get(state.getPoolName());
					mapInstanceKey = preloads.getStatefulMapInstanceKey((String)state.getAttribute("mapKey"));
				} else {
					// With no pool name, a fresh wrapper is created for the mapKey and its string
					// form serves as the key.
					com.obbelio.map.server.MapInstanceKey mapWrapper  = MapStore.createMapWrapper((String)state.getAttribute("mapKey"), null);
					mapInstanceKey = mapWrapper.toString();
				}
				//finally store the map instance key in the state
				state.setAttribute("mapInstanceKey", mapInstanceKey);
			} else {
				// A pooled key is recorded under "pooledMapInstanceKey", not "mapInstanceKey", so
				// it is neither reused by later calls nor kept; the caller must release it.
				MapInstanceKeyPool pool = MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get(state.getPoolName());
				mapInstanceKey = pool.getMapInstanceKey((String)state.getAttribute("mapKey"));
				state.setAttribute("pooledMapInstanceKey", mapInstanceKey);
			}
		}

		//refresh the map instance accordingly to the current state config 
		Config config = state.getConfig();
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		// The lock keeps concurrent requests on the same wrapper from interleaving their
		// configuration steps.
		synchronized(mapWrapper) {
			// Device bounds start at 0,0 and take width and height from the config, so the state
			// must carry a config.
			mapWrapper.getMapJ().setDeviceBounds(new DoubleRect(0,0,config.getMapWidth(),config.getMapHeight()));
			MapFacade.get().setDeviceBounds(mapInstanceKey, config.getMapWidth(), config.getMapHeight());
			// Visibilities are applied only to an instance borrowed in this call, since the
			// sessionful branch has already stored its key; a session instance keeps its own layer
			// settings.
			if (state.getAttribute("mapInstanceKey") == null) {
				//apply the whole layer status
				if (state.getLayersStatus() != null) {
					List<LayerStatus>ls = state.getLayersStatus();
					// Three parallel arrays share one index per layer; ids become strings, so id 7
					// is passed as "7".
					String[] tLayerIds = new String[ls.size()];
					boolean[] tVisibles = new boolean[ls.size()];
					boolean[] tLabelVisibles = new boolean[ls.size()];
					for (int i=0;i<ls.size();i++) {
						tLayerIds[i] = ls.get(i).getId()+"";
						tVisibles[i] = ls.get(i).isVisible();
						tLabelVisibles[i] = ls.get(i).isLabelVisible();
					}
					MapFacade.get().setVisibilities(mapInstanceKey, tLayerIds, tVisibles
							, tLabelVisibles
							);
				}
			}

			// Setting both display and numeric coordinate systems to the srs makes the bounds set
			// below read in that same system.
			if (config.getSrs() != null) {
				MapFacade.get().setDisplayCoordSys(mapInstanceKey, config.getSrs());
				MapFacade.get().setNumericCoordSys(mapInstanceKey, config.getSrs());
			}

			// Transparency is "0" when the workspace has an active base layer and "1" when it has
			// none.
			boolean baseActive = BaseLayerFactory.getActiveBaseLayer(mapWrapper.getWorkspace()) != null;
			if (baseActive) {
				mapWrapper.getWorkspace().setProperty("com.zalberio.render.backgroundTransparency", "0");
			} else {
				mapWrapper.getWorkspace().setProperty("com.zalberio.render.backgroundTransparency", "1");			
			}

			// The state's bounds are read without a null check, so a state without bounds cannot
			// reach this point successfully.
			if (config.getSrs() != null) {
				MapFacade.get().setBounds(mapInstanceKey,state.getBounds().getXmin(), state.getBounds().getYmin()
						, state.getBounds().getXmax(), state.getBounds().getYmax(), config.getSrs());
			} else {
				MapFacade.get().setBounds(mapInstanceKey,state.getBounds().getXmin(), state.getBounds().getYmin()
						, state.getBounds().getXmax(), state.getBounds().getYmax());
			}
			return mapInstanceKey;
		}
	}

	/**
	 * update state from a mapInstanceKey
	 * @param state the state to update
	 * @param mapInstanceKey
	 * @throws Exception
	 */
	public static void updateState(State state, String mapInstanceKey) throws Exception {
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		Config config = state.getConfig();
		// Extent and center are read in the config's srs and zoom in the config's unit, matching
		// how getMapInstanceKey applied them.
		DoubleRect bounds = WSUtil.getBounds(mapInstanceKey, config.getSrs());
		Bounds stateBounds = new Bounds();
		stateBounds.setXmin(bounds.xmin);
		stateBounds.setXmax(bounds.xmax);
		stateBounds.setYmin(bounds.ymin);
		stateBounds.setYmax(bounds.ymax);
		state.setBounds(stateBounds);
		DoublePoint center = WSUtil.getCenter(mapInstanceKey, config.getSrs());
		Point stateCenter = new Point();
		stateCenter.setX(center.x);
		stateCenter.setY(center.y);
		state.setCenter(stateCenter);
		state.setZoom(WSUtil.getZoom(mapInstanceKey, config.getUnit()));
		state.setStatus(getStatus(mapInstanceKey));
		// The device size is copied back truncated to int.
		state.getConfig().setMapWidth((int)mapWrapper.getMapJ().getDeviceBounds().width());
		state.getConfig().setMapHeight((int)mapWrapper.getMapJ().getDeviceBounds().height());

		if (state.getLayersStatus() != null) {
			List<LayerStatus>ls = state.getLayersStatus();
			for (int i=0;i<ls.size();i++) {
				// Each entry is matched first as a layer and then as a layer group by the same id.
				LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(ls.get(i).getId());
				if (li != null) {
					ls.get(i).setVisible(li.isVisible());
					if (li instanceof Labelable && ((Labelable)li).getLabel() != null ){
						// Label visibility follows the label's auto flag and changes only when the
						// layer has a label.
						ls.get(i).setLabelVisible(((Labelable)li).getLabel().getAuto());
					}
				} else {
					LayerGroup lg = mapWrapper.getWorkspace().getGeoset().findLayerGroupByID(ls.get(i).getId());
					if (lg != null) {
						// A group updates only its visibility; its label flag is left as it was.
						ls.get(i).setVisible(lg.isVisible());
					} else {
						// An id matching neither a layer nor a group is logged and its entry keeps
						// its previous values.
						log.error("group not found");
					}
				}
			}
		}
		state.setAttribute("selectionCount", mapWrapper.getSelectionCount());
		state.setAttribute("lastSelectionEventTime", mapWrapper.getLastSelectionEventTime());
	}

	/**
	 * returns the Status instance which reflect the mapInstanceKey metadata
	 * @param mapInstanceKey
	 * @return
	 * @throws Exception
	 */
	public static Status getStatus(String mapInstanceKey) throws Exception {
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		Status status = new Status();

		synchronized(mapWrapper) {
			MapJ mapJ = mapWrapper.getMapJ();
			// Side effect: this leaves the map's numeric system set, to the display system for "m"
			// and otherwise to datumless long/lat with an empty display unit.
			if (mapWrapper.getWorkspace().getGeoset().getDisplayXYUnit().equalsIgnoreCase("m")) {
				mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
				status.setDisplayUnit("m");
			} else {
				mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
				status.setDisplayUnit("");
			}
			double coordX = mapJ.getCenter().x;
			double coordXMin = mapJ.getBounds().xmin;
			double coordXMax =  mapJ.getBounds().xmax;
			int pixelsX = (int)mapJ.getDeviceBounds().width();
			// Each axis is rounded with its own pixel size, so x and y may keep different numbers
			// of decimals.
			String centerX = rounbyByPixel(coordX, coordXMin, coordXMax, pixelsX);
			double coordY = mapJ.getCenter().y;
			double coordYMin = mapJ.getBounds().ymin;
			double coordYMax =  mapJ.getBounds().ymax;
			int pixelsY = (int)mapJ.getDeviceBounds().height();
			String centerY = rounbyByPixel(coordY, coordYMin, coordYMax, pixelsY);
			Bounds statusBounds = new Bounds();
			statusBounds.setXmin(coordXMin);
			statusBounds.setXmax(coordXMax);
			statusBounds.setYmin(coordYMin);
			statusBounds.setYmax(coordYMax);
			status.setBounds(statusBounds);
			Point statusCenter = new Point();
			statusCenter.setX(Double.parseDouble(centerX));
			statusCenter.setY(Double.parseDouble(centerY));
			status.setCenter(statusCenter);
			// Each edge midpoint is a screen pixel turned into numeric coordinates, for example
			// left is (0, height/2) and top is (width/2, 0).
			DoublePoint centerLeft = mapJ.transformScreenToNumeric(new DoublePoint(0, mapJ.getDeviceBounds().height()/2));
			status.setCenterLeft(new Point(centerLeft.x, centerLeft.y));
			DoublePoint centerRight = mapJ.transformScreenToNumeric(new DoublePoint(mapJ.getDeviceBounds().width(), mapJ.getDeviceBounds().height()/2));
			status.setCenterRight(new Point(centerRight.x, centerRight.y));
			DoublePoint centerTop = mapJ.transformScreenToNumeric(new DoublePoint(mapJ.getDeviceBounds().width()/2, 0));
			status.setCenterTop(new Point(centerTop.x, centerTop.y));
			DoublePoint centerBottom = mapJ.transformScreenToNumeric(new DoublePoint(mapJ.getDeviceBounds().width()/2, mapJ.getDeviceBounds().height()));
			status.setCenterBottom(new Point(centerBottom.x, centerBottom.y));
		}

		return status;
	}

	/**
	 * rounds a coordinate to the precision of one pixel of the given extent
	 */
	static String rounbyByPixel(double coord, double coordMin, double coordMax, int pixels) {
		// dx is the map extent covered by one pixel on this axis.
		double dx = (coordMax - coordMin) / pixels;
		// Example: extent 0 to 1 over 500 pixels gives dx 0.002, log10 about -2.7, exponent -2;
		// coordinate 0.34567 becomes 34 times 0.01.
		double exponent = (int)(Math.log(dx) / Math.log(10.0));
		// The casts truncate toward zero, so both exponent and coordinate are cut, not
		// rounded.
		double cx = (long)(coord / Math.pow(10.0, exponent)) * Math.pow(10.0, exponent);
		// BigDecimal of a double holds its exact binary value, so setScale here turns a product
		// like 0.34000000000000002 into "0.34".
		BigDecimal bigDecimal = new BigDecimal(cx);
		if (exponent < 0.0) {
			bigDecimal = bigDecimal.setScale((int)-exponent, BigDecimal.ROUND_HALF_UP);
		} else {
			// A non-negative exponent leaves no decimals; dx 250 gives exponent 2, so 12345 is cut
			// to "12300".
			bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
		}
		return bigDecimal.toString();
	}
}
