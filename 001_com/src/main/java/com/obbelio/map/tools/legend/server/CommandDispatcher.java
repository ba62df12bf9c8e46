/*
 * Serves legend images as GIF bytes written straight to the HTTP response, either for one numbered
 * legend frame of the workspace or for the legend attached to one layer. Both commands find the
 * map wrapper from the "mapInstanceKey" request parameter and the session. Failures while building
 * or writing the image are wrapped in a MapException that carries the workspace key.
 */
package com.obbelio.map.tools.legend.server;

import com.obbelio.map.loader.CartographicLegendFrameBuilder;
import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.tools.themes.LegendOverviewImageAction;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.zalberio.legend.CartographicLegend;

public class CommandDispatcher extends AbstractCommandDispatcher implements ServerProtocolString {
	/**
	 * The dispatcher keeps no fields of its own, so reset has nothing to clear.
	 */
	@Override
    public void reset() {

	}

	public void processGetCartographicLegendFrameCommand() throws Exception {
		MapWrapper mapWrapper = MapStore.getMapWrapper(getRequest().getParameter("mapInstanceKey"), getRequest()
				.getSession());
		Workspace workspace = mapWrapper.getWorkspace();

		// Désérialisation du bon cadre de la légende
		int index = Integer.parseInt(getRequest().getParameter("frame"));
		
		// The "frame" index is parsed before this try, so a missing or non-numeric value escapes
		// as NumberFormatException rather than MapException; a failed lookup of the index inside
		// is wrapped.
		try {
			CartographicLegendFrame frame = workspace.getCartographicLegend().get(index);

			// création de la légende

			CartographicLegendFrameBuilder builder = new CartographicLegendFrameBuilder();
			// The builder needs the frame and the map wrapper set before build(), and its legend
			// is read only after build().
			builder.setCartographicLegendFrame(frame);
			builder.setMapWrapper(mapWrapper);
			builder.build();
			CartographicLegend cartoLegend = builder.getCartoGraphicLegend();

			LegendOverviewImageAction.toStream(cartoLegend, getResponse().getOutputStream(), "image/gif");

		} catch (Exception e) {
			throw new MapException(mapWrapper.getWorkspace().getKey(), e);
		}
	}

	public void processGetLegendImageCommand() throws Exception {
		MapWrapper mapWrapper = MapStore.getMapWrapper(getRequest().getParameter("mapInstanceKey"), getRequest()
				.getSession());
		// Locks the map wrapper so the layer lookup and the image writing don't interleave with
		// other code synchronizing on the same wrapper.
		synchronized (mapWrapper) {
			try {
				String layerID = getRequest().getParameter("layerID");
				LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);
				
				// The layer's legend object must be a CartographicLegend; otherwise the cast fails
				// and surfaces as MapException. A plain layer has none: nothing is written, as
				// LegendUtils.generateLegendImage does.
				CartographicLegend cartoLegend = (CartographicLegend) li.getCartoLegendObject();
				if (cartoLegend != null) {
					LegendOverviewImageAction.toStream(cartoLegend, getResponse().getOutputStream(), "image/gif");
				}
			} catch (Exception e) {
				throw new MapException(mapWrapper.getWorkspace().getKey(), e);
			}
		}
	}
}
