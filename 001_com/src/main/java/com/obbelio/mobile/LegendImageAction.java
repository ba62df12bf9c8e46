/*
 * Serves legend data for the mobile map in one of three ways: a legend image for a layer ID, a
 * cartographic legend image for a frame index, or otherwise a JSON string of layer and frame
 * visibility flags. All the work runs while holding the session's per-token lock list and a map
 * instance key taken from the State. The key is released on every exit, early returns included.
 */
package com.obbelio.mobile;

import com.obbelio.map.navigator.wsnav.LegendUtils;
import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LegendImageAction extends Action {

	/**
	 * Bit flags tested with &; "both" maps to 4 alone, so the standard and custom branches are
	 * skipped and the both branch builds both lists itself.
	 */
	private static final int LEGEND_TYPE_STANDARD = 1;
	private static final int LEGEND_TYPE_CUSTOM = 2;
	private static final int LEGEND_TYPE_BOTH = 4;

	public LegendImageAction() {
		super();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String token = request.getParameter("token");
		State state = (State) request.getSession().getAttribute(token);
		String useBothType = request.getParameter("useBothType");
		String layerId = request.getParameter("layerId");
		String frameId = request.getParameter("frameId");

		// Requests for the same token synchronize on this session list, so they run one at a time
		// against that state's map; the list must already be in the session under the token plus
		// "_sync".
		List<Object[]> callSeq = (List<Object[]>) request.getSession()
				.getAttribute(state.getToken() + "_sync");
		synchronized (callSeq) {

			String mapInstanceKey = StateUtils.getMapInstanceKey(state);
			try {
				MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey,
						null);
				Workspace workspace = mapWrapper.getWorkspace();
				Geoset geoset = workspace.getGeoset();

				// A non-empty layerId takes priority over frameId; the image bytes are written
				// only when not null, and returning null tells Struts the response is already
				// complete.
				if (layerId != null && !layerId.equals("")) {
					byte[] byt = LegendUtils.generateLegendImage(geoset, Integer
							.parseInt(layerId));
					if (byt != null) {
						ServletOutputStream os = response.getOutputStream();
						os.write(byt);
						os.close();
					}
					return null;
				} else if (frameId != null && !frameId.equals("")) {
					ServletOutputStream os = response.getOutputStream();
					os.write(LegendUtils.generateCartoLegendImage(mapWrapper,
							Integer.parseInt(frameId)));
					os.close();
					return null;
				}

				// Init LegendType
				String legendTypeString = (String) (state
						.getAttribute("legendType") != null ? state
						.getAttribute("legendType") : workspace
						.getProperty("legendType"));
				// "legendType" on the State overrides the workspace property; null or "standard"
				// gives 1, "both" gives 4, and any other value, such as "custom", gives 2.
				int legendType = 0;
				if ("both".equals(legendTypeString)) {
					legendType = LEGEND_TYPE_BOTH;
				} else if (legendTypeString == null
						|| "standard".equals(legendTypeString)) {
					legendType = LEGEND_TYPE_STANDARD;
				} else {
					legendType = LEGEND_TYPE_CUSTOM;
				}

				// Fields
				List<Integer> layerIds = new ArrayList<Integer>();
				List<Boolean> layerVisibilities = new ArrayList<Boolean>();
				List<Boolean> layersVisible = new ArrayList<Boolean>();

				if ((LEGEND_TYPE_STANDARD & legendType) != 0) {
					// One entry per layer in geoset order; the false argument fills
					// layerVisibilities and the true argument fills layersVisible, so the three
					// lists stay index-aligned.
					for (int i = 0; i < geoset.size(); i++) {
						layerIds.add(geoset.layerAt(i).getLayerID());
						if (LegendUtils.isVisible(mapWrapper, geoset
								.layerAt(i), false)) {
							layerVisibilities.add(true);
						} else {
							layerVisibilities.add(false);
						}
						if (LegendUtils.isVisible(mapWrapper, geoset
								.layerAt(i), true)) {
							layersVisible.add(true);
						} else {
							layersVisible.add(false);
						}
					}
				}

				List<Integer> frameIds = new ArrayList<Integer>();
				List<Boolean> frameVisibilities = new ArrayList<Boolean>();
				List<Boolean> framesVisible = new ArrayList<Boolean>();

				if ((LEGEND_TYPE_CUSTOM & legendType) != 0) {
					CartographicLegend cartoLegend = mapWrapper.getWorkspace()
							.getCartographicLegend();
					// Frame IDs are positions in the cartographic legend, not layer IDs; a null
					// legend yields no frames.
					for (int i = 0; cartoLegend != null
							&& i < cartoLegend.size(); i++) {
						Integer frameLayerId = cartoLegend.get(i).getLayerID();
						frameIds.add(i);
						if (LegendUtils.isCartoLegendVisible(mapWrapper, geoset
								.findLayerByID(frameLayerId), false)) {
							frameVisibilities.add(true);
						} else {
							frameVisibilities.add(false);
						}
						if (LegendUtils.isCartoLegendVisible(mapWrapper, geoset
								.findLayerByID(frameLayerId), true)) {
							framesVisible.add(true);
						} else {
							framesVisible.add(false);
						}

					}
				}

				if ((LEGEND_TYPE_BOTH & legendType) != 0) {
					for (int i = 0; i < geoset.size(); i++) {
						layersVisible.add(LegendUtils.isVisible(mapWrapper,
								geoset.layerAt(i), true));
						layerVisibilities.add(LegendUtils.isVisible(
								mapWrapper, geoset.layerAt(i), false));
						layerIds.add(geoset.layerAt(i).getLayerID());
					}

					CartographicLegend cartoLegend = mapWrapper.getWorkspace()
							.getCartographicLegend();
					for (int i = 0; cartoLegend != null
							&& i < cartoLegend.size(); i++) {
						frameIds.add(i);
						boolean layerVisible = false;
						Integer frameLayerId = cartoLegend.get(i).getLayerID();
						// A frame whose layer is already in layerIds with layersVisible true is
						// reported false for both flags instead of its own carto-legend
						// visibility.
						for (int j = 0; j < layerIds.size(); j++) {
							if (layerIds.get(j).equals(frameLayerId)
									&& layersVisible.get(j)) {
								frameVisibilities.add(false);
								layerVisible = true;
								framesVisible.add(false);
								break;
							}
						}
						if (!layerVisible) {
							if (LegendUtils.isCartoLegendVisible(mapWrapper,
									geoset.findLayerByID(frameLayerId), false)) {
								frameVisibilities.add(true);
							} else {
								frameVisibilities.add(false);
							}
							if (LegendUtils.isCartoLegendVisible(mapWrapper,
									geoset.findLayerByID(frameLayerId), true)) {
								framesVisible.add(true);
							} else {
								framesVisible.add(false);
							}
						}
					}

				}

				// Built by concatenation with every flag quoted as a string; for layers 3 and 5
				// and no frames the output begins {"layer" : {"3" : {...},"5" : {...}}, "frames" :
				// {}.
				String json = "{\"layer\" : {";
				for (int i = 0; i < layerIds.size(); i++) {
					json += "\"" + layerIds.get(i)
							+ "\" : {\"layerVisibilities\" : \""
							+ layerVisibilities.get(i)
							+ "\", \"layersVisible\" : \""
							+ layersVisible.get(i) + "\"}";
					// Adds a comma after every entry but the last.
					json += (i + 1 < layerIds.size() ? "," : "");
				}
				json += "}, \"frames\" : {";
				for (int i = 0; i < frameIds.size(); i++) {
					json += "\"" + frameIds.get(i)
							+ "\" : {\"frameVisibilities\" : \""
							+ frameVisibilities.get(i)
							+ "\", \"framesVisible\" : \""
							+ framesVisible.get(i) + "\"}";
					json += (i + 1 < frameIds.size() ? "," : "");
				}
				json += "}, \"token\" : \"" + token + "\"}";
				PrintWriter writer = response.getWriter();
				writer.print(json);

				// With "update" the JSON alone is the response; otherwise the "default" forward
				// renders after the JSON has already been written.
				if (request.getParameter("update") != null) {
					return null;
				} else {
					return mapping.findForward("default");
				}

			} finally {
				StateUtils.releaseMapInstanceKey(state, mapInstanceKey);
			}
		}
	}
}
