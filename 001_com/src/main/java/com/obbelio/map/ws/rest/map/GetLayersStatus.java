/*
 * Answers a request for a map's layer list. It looks up the map by its instance key, walks the
 * workspace geoset with a group visitor, and turns each visible top-level layer and each visible
 * group into a LayerStatus. Both visit callbacks append to one shared list, so the serialized
 * array follows the visitor's traversal order. Any failure is logged and rethrown wrapped in a
 * plain Exception.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.om.AbstractLayer;
import com.obbelio.map.om.AbstractTableLayer;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo;
import com.obbelio.map.ws.entity.LayerStatus;
import com.obbelio.map.ws.entity.ZoomRange;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves information of the layers of a map workspace.
 * @see  com.obbelio.map.om.Workspace
 */
public class GetLayersStatus extends Method {
	private static final Log log = LogFactory.getLog(GetLayersStatus.class);
	/**
	 * Request parameters bound by parse; mapInstanceKey, inherited from IBaseParams, selects the
	 * map in MapStore.
	 */
	private interface IParams extends IBaseParams {
		/**
		 * Name of the layer config file to use.
		 */
		public String layerConfig();
		/**
		 * The output format of the service: json, jsonp or xml.
		 * @default json
		 */
		public String output();
	}
	
	/**
	 * Tells the base Method that this endpoint answers in JSON and binds its request parameters to
	 * IParams.
	 */
	public GetLayersStatus() {
		super(RETURNTYPES_JSON, IParams.class);
	}
	
	@Override protected void execute(HttpServletRequest req, HttpServletResponse resp, final ISerializer serializer) throws Exception {
		log.debug("execute()");
		final IParams params = parse(req, IParams.class);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(params.mapInstanceKey());
			final Workspace workspace = mapWrapper.getWorkspace();
			Geoset geoset = workspace.getGeoset();

			geoset.getLayersAndGroups(true);

			// Filled by both visit callbacks; it is final so the anonymous visitor can reach it.
			final List<LayerStatus> layersStatus= new ArrayList<LayerStatus>();

			geoset.acceptGroupVisitor(workspace, new LayerGroup.GroupVisitor() {
				public void visit(Object context, LayerInterface layer) throws Exception {
						// Keeps table layers that sit in no group, and theme layers whose parent
						// sits in no group, in both cases only if the layers-dialog tool config
						// shows them.
						if (layer instanceof TableLayer && layer.getLayerGroup()==null && ToolConfig.isVisible(layer, LayersDialogMapToolInfo.class, workspace) || (layer instanceof ThemeLayer && ((ThemeLayer)layer).getParent().getLayerGroup()==null && ToolConfig.isVisible(layer, LayersDialogMapToolInfo.class, workspace))) {
							Table table = workspace.getTable(layer.getName());
							LayerStatus ls = new LayerStatus();
							if (table != null) {
								String key = "\\Identification\\Citation\\Citation Information\\Title";
								String alias = table.getMetadata().get(key);
								log.debug("alias for " + layer.getName() + " is " + alias);
								// The workspace property display.layer.<id>.alias overrides the
								// metadata title, which is kept as the default; for a layer id of
								// roads the key is display.layer.roads.alias.
								alias = workspace.getProperty("display.layer." + layer.getLayerID() + ".alias", alias);
								log.debug("alias for " + layer.getName() + " is " + alias);
								ls.setAlias(alias);
							} else {
								// Layers without a table take their alias from the tool config,
								// with an empty string instead of null when none is set.
								String alias = ToolConfig.getAlias(layer.getLayerID(), workspace);
								if (alias == null)
									alias = "";
								ls.setAlias(alias);
							}
							ls.setId(layer.getLayerID());
							ls.setName(layer.getName());
							if (layer instanceof AbstractLayer) {
								AbstractLayer al = (AbstractLayer)layer;
								// The current map zoom and its unit are copied onto each
								// AbstractLayer entry, so every such entry carries the same
								// map-wide values.
								ls.setMapZoom(mapWrapper.getMapJ().getZoom());
								ls.setMapZoomUnit(mapWrapper.getMapJ().getDistanceUnits().getCode());
								ls.setTheme(al instanceof ThemeLayer);
								ls.setVisible(al.isVisible());
								ls.setZoomRange(new ZoomRange(al.isZoomLayer()));
								// Unit and bounds are copied only when the layer's zoom range is
								// on; otherwise the entry keeps an inactive range.
								if (ls.getZoomRange().isActive()) {
									ls.getZoomRange().setUnit(al.getZoomRange().getUnit());
									ls.getZoomRange().setMinZoom(al.getZoomRange().getMin());
									ls.getZoomRange().setMaxZoom(al.getZoomRange().getMax());
								}
								if (layer instanceof AbstractTableLayer) {
									AbstractTableLayer atl = (AbstractTableLayer)layer;
									ls.setSelectable(atl.isSelectable());
								}
								if (layer instanceof Labelable) {
									Label label = ((Labelable)layer).getLabel();
									if (label != null) {
										ls.setLabelVisible(label.getAuto());
										// The label range counts as active only if the label has
										// one and it is switched on, which also keeps the getters
										// below from touching a null range.
										ls.setLabelZoomRange(new ZoomRange(label.getZoomRange()!=null && label.getZoomRange().isActive()));
										if (ls.getLabelZoomRange().isActive()) {
											ls.getLabelZoomRange().setUnit(label.getZoomRange().getUnit());
											ls.getLabelZoomRange().setMinZoom(label.getZoomRange().getMin());
											ls.getLabelZoomRange().setMaxZoom(label.getZoomRange().getMax());
										}
									}
								}
							}
							ls.setGroup(false);
							layersStatus.add(ls);
						}
				}

				// Groups pass the same tool-config visibility test and get fixed values: always
				// selectable, never a theme, and both zoom ranges inactive.
				public void visit(Object context, LayerGroup group) throws Exception {
					if (ToolConfig.isVisible(group, LayersDialogMapToolInfo.class, workspace)) {
						LayerStatus ls = new LayerStatus();
						ls.setAlias(group.getTitle());
						ls.setId(group.getLayerID());
						ls.setName(group.getName());
						ls.setVisible(group.isVisible());
						ls.setSelectable(true);
						ls.setTheme(false);
						ls.setZoomRange(new ZoomRange(false));
						ls.setLabelZoomRange(new ZoomRange(false));
						ls.setGroup(true);
						layersStatus.add(ls);
					}
				}
			});
			// Serialization runs after the whole traversal, so the response holds every collected
			// entry at once.
			print(resp, serializer.serialize(layersStatus.toArray(new LayerStatus[0])), serializer.getContentType());
		} catch (Throwable e) {
			log.error("", e);
			throw new Exception(e);
		}
	}

}
