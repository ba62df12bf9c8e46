/*
 * Exposes remote operations on a live map session that MapStore looks up by a map instance key.
 * The operations toggle layers, add and remove table, filtered, JDBC-backed and annotation layers,
 * move the view, read and write workspace properties, build hotlink XML and list named views. Most
 * methods fetch the MapWrapper and then work on two shared objects: its Workspace (geoset layer
 * tree and string properties) and its MapJ (MapJ layers keyed by the geoset layer ID as a string).
 * Methods that temporarily change the MapJ numeric coordinate system or distance units restore
 * them before returning, mostly in finally blocks. Every failure reaches the caller as a
 * RemoteException.
 */
package com.obbelio.map.ws.soap;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.loader.ThematicBuilder;
import com.obbelio.map.loader.WorkspaceLoader;
import com.obbelio.map.om.AnnotationTable;
import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.TABMetadata;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableFactory;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerImpl;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.DynamicLayerLoaderListener;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.browse.server.filter.FeatureFilter;
import com.obbelio.map.tools.browse.server.filter.FeatureFilterFactory;
import com.obbelio.map.tools.hotlink.HotLinkSearchResult;
import com.obbelio.map.tools.hotlink.SearchAtPointInfoCommand;
import com.obbelio.map.tools.hotlink.SearchHotlinkDefinitionCommand;
import com.obbelio.map.tools.hotlink.SearchLineInfoCommand;
import com.obbelio.map.tools.hotlink.SearchPointInfoCommand;
import com.obbelio.map.tools.hotlink.SearchRegionInfoCommand;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.http.ServiceHttpSession;
import com.obbelio.map.ws.io.NativeSerializer;
import com.obbelio.map.ws.io.XmlSerializer;
import com.obbelio.map.ws.util.AnnotationUtil;
import com.obbelio.map.ws.util.FeatureSetImpl;
import com.obbelio.map.ws.util.FeatureSetUtils;
import com.obbelio.map.ws.util.LabelUtils;
import com.obbelio.map.ws.util.TableInfoUtils;
import com.obbelio.map.ws.util.WSUtil;
import com.obbelio.map.ws.util.XMLProperties;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.IndividualValueTheme;
import com.zalberio.theme.RangedTheme;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * General map service
 *
 */
public class MapService implements Remote {

	private static final Log log = LogFactory.getLog(MapService.class);

	/**
	 * Accepts an optional sign, then digits with an optional fraction or a fraction that starts
	 * with a dot, then an optional exponent: "-12.5e3", "7" and ".5" match, while "1e", "0x10" and
	 * "5;" do not. addJDBCFilteredLayer checks that any value it writes unquoted into SQL matches
	 * this pattern.
	 */
	private static final Pattern NUMERIC_LITERAL = Pattern
			.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");

	/**
	 * The three arrays are parallel, indexed alongside layerIDs, so visibles and labelVisibles
	 * must be at least as long as layerIDs. For each ID the method sets the geoset visible flag,
	 * adjusts the display status, finds the matching MapJ feature layer (or the parent's layer,
	 * for a theme), reapplies the transparent override and sets the auto-label flags.
	 */
	public void setVisibilities(String mapInstanceKey, String[] layerIDs, boolean[] visibles, boolean[] labelVisibles)
			throws RemoteException {
		log.debug("WebServices, MapService.setVisibilities: " + mapInstanceKey + ", "
				+ Arrays.deepToString(layerIDs));
		// The wrapper is not checked for null here; any exception from using it is wrapped by the
		// catch at the end.
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		MapJ mapJ = null;
		try {
			Workspace workspace = mapWrapper.getWorkspace();
			for (int i = 0; i < layerIDs.length; i++) {
				String layerID = layerIDs[i];
				boolean visible = visibles[i];
				boolean labelVisible = labelVisibles[i];

				LayerInterface li = workspace.getGeoset().findLayerByID(layerID);
				// An unknown ID ends the whole call without an error. Entries already handled keep
				// their changes and the remaining entries are not processed.
				if (li == null) {
					return;
				}
				li.setVisible(visible);

				if (li instanceof TableLayer) {
					TableLayer tableLayer = (TableLayer) li;

					// Showing the layer: a missing or "Off" status is replaced so the layer draws.
					// "Global" is used only when the workspace property enable_off_overrides is
					// "true" (any case) and the layer has an override visual description;
					// otherwise "Graphics". Any other existing status is kept.
					if (tableLayer.isVisible()) {
						if (li.getDisplayStatus() == null || "Off".equals(li.getDisplayStatus())) {

							if ("true".equalsIgnoreCase(workspace
									.getProperty("com.obbelio.map.loader.enable_off_overrides"))
									&& tableLayer.getOverrideVisualDescription() != null) {

								li.setDisplayStatus("Global");
							} else {
								li.setDisplayStatus("Graphics");
							}
						}
					} else {
						// Hiding the layer only fills in a missing status with "Off"; an existing
						// status is left as it is.
						if (li.getDisplayStatus() == null) {
							li.setDisplayStatus("Off");
						}
					}
				} else {
					log.warn("Layer is not a TableLayer: " + li.getClass());
				}

				mapJ = mapWrapper.getMapJ();

				Layers layers = mapJ.getLayers();
				// MapJ layers are keyed by the geoset layer ID turned into a string, the same key
				// used by removeLayer and addAnnotationLayer.
				FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID() + "");
				if (layer == null) { // special case for ThemeLayer: if it has
										// no layer of its own, use the layer
										// of its parent
					LayerInterface parent = ((ThemeLayer) li).getParent();
					log.debug("Parent layer: " + parent.getName());

					layer = (FeatureLayer) layers.get(parent.getLayerID() + "");
					ThemeList tl = layer.getThemeList();
					// The theme is found in the parent's ThemeList under the theme layer's own ID,
					// and enabling or disabling it follows the requested visibility.
					tl.getTheme(li.getLayerID() + "").setEnabled(visible);
				}
				log.debug("Feature layer: " + layer.getName());
				// Runs for every processed layer, after its visibility has changed, on the MapJ
				// layer that actually draws it.
				WorkspaceLoader.checkTransparentOverride(layer, mapWrapper);

				// Label flags are applied both to the geoset Label (which auto-labels) and to the
				// MapJ feature layer found under the raw requested ID.
				if (li instanceof Labelable) {
					Label label = ((Labelable) li).getLabel();
					if (label != null) {
						label.setAuto(labelVisible);
					}
					FeatureLayer featureLayer = (FeatureLayer) layers.get(layerID);
					boolean hasTheme = false;
					if (label != null) {
						// hasTheme becomes true if any enabled ranged or individual-value theme is
						// attached to the feature layer.
						if (featureLayer.getThemeList().size() > 0) {
							for (int j = 0; j < featureLayer.getThemeList().size(); j++) {
								Theme t = (Theme) featureLayer.getThemeList().elementAt(j);
								if ((t instanceof RangedTheme || t instanceof IndividualValueTheme) && t.isEnabled()) {
									hasTheme = true;
								}
							}
						}
						// A hidden layer with no such theme always gets auto-label off. Otherwise
						// the requested label flag wins. Example: visible=false, labelVisible=true
						// and an enabled RangedTheme present gives auto-label true.
						if (!hasTheme && !visible) {
							featureLayer.setAutoLabel(false);
						} else {
							featureLayer.setAutoLabel(labelVisible);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Unable to set visibility", e);
			// Every failure inside the loop, including a missing parent or a failed cast, reaches
			// the caller as this RemoteException, with the cause attached.
			throw new RemoteException("Unable to set visibility", e);
		}
	}

	/**
	 * Add new relevant properties to MapWrapper properties
	 */
	public void addDynamicLayer(String mapInstanceKey, String xmlProperties, String query) throws RemoteException {
		// Copies every XML property into the workspace. The first key containing
		// "DynamicLayerLoaderListener.layer." supplies the dynamic layer index, which names the
		// wrapper attribute holding the query and is passed to the loader.
		log.debug("WebServices, MapService.addDynamicLayer: " + mapInstanceKey + ", " + query + ", " + xmlProperties);

		try {
			XMLProperties properties = new XMLProperties(xmlProperties);
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			mapWrapper.getMapJ();
			Workspace workspace = mapWrapper.getWorkspace();
			Iterator it = properties.getKeys().iterator();

			String mwAttributeName = null;
			String dynLayerIndex = null;
			while (it.hasNext()) {
				String key = (String) it.next();
				// Example: key "com.obbelio.map.server.DynamicLayerLoaderListener.layer.3.jdbcurl"
				// gives index1 just after "layer.", dynLayerIndex "3" and attribute "dynlayer3".
				// Only the first matching key in iteration order counts. If no key matches, the
				// index stays null, Integer.parseInt below cannot succeed, and the call ends in a
				// RemoteException.
				if (key.indexOf("DynamicLayerLoaderListener.layer.") != -1 && mwAttributeName == null) {
					int index1 = key.indexOf("layer.") + 6;
					int index2 = key.indexOf(".", index1);
					dynLayerIndex = key.substring(index1, index2);
					mwAttributeName = "dynlayer" + dynLayerIndex;
				}
				// Every key is copied, including the one used to find the index, so the loader can
				// read all per-layer settings from the workspace.
				workspace.setProperty(key, properties.get(key));
			}
			// The query is stored on the wrapper before the table is built and loaded by the two
			// DynamicLayerLoaderListener calls below.
			mapWrapper.setAttribute(mwAttributeName, query);

			// The table is built from the workspace properties, the query and the index found
			// above; loadDynLayer then receives the same index as an int.
			Table tbl = DynamicLayerLoaderListener.initMapInfoTable(workspace, query, dynLayerIndex);
			DynamicLayerLoaderListener.loadDynLayer(tbl, mapWrapper, Integer.parseInt(dynLayerIndex));
		} catch (Exception e) {
			log.error("Unable to add new layer", e);
			throw new RemoteException("Unable to add new layer", e);
		}
	}

	/**
	 * Add new relevant properties to MapWrapper properties
	 */
	public String[] addDynamicLayer(String mapInstanceKey, String xmlProperties, String[] queries)
			throws RemoteException {
		// Batch form: queries[i] is stored as wrapper attribute "dynlayer" + i, and its settings
		// are expected under propertyPrefix + i. Returns the geoset layer IDs of the queries whose
		// ".name" property is present.
		log.debug("WebServices, MapService.addDynamicLayer: " + mapInstanceKey + ", " + queries.length
				+ " queries, " + xmlProperties);
		String propertyPrefix = "com.obbelio.map.server.DynamicLayerLoaderListener.layer.";
		List<String> layerIds = new ArrayList<String>();
		try {
			XMLProperties properties = new XMLProperties(xmlProperties);
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			Workspace workspace = mapWrapper.getWorkspace();
			Iterator it = properties.getKeys().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				workspace.setProperty(key, properties.get(key));
			}
			// The attributes must be in place before DynamicLayerLoaderListener.addDynamicLayer
			// runs, because only the wrapper is passed to it.
			for (int i = 0; i < queries.length; i++) {
				String mwAttributeName = "dynlayer" + i;
				mapWrapper.setAttribute(mwAttributeName, queries[i]);
			}
			// Layers are looked up only after this load step, so the names in the properties can
			// be resolved to geoset layers.
			DynamicLayerLoaderListener.addDynamicLayer(mapWrapper);

			LayerService ls = new LayerService();

			for (int i = 0; i < queries.length; i++) {
				String layerName = properties.get(propertyPrefix + i + ".name");
				// A query without a ".name" property adds no ID, so the returned array can be
				// shorter than queries and its positions then do not line up with the query
				// indices.
				if (layerName != null) {
					LayerInterface dynLayer = workspace.getGeoset().findLayerByName(layerName);
					String layerId = dynLayer.getLayerID() + "";
					layerIds.add(layerId + "");
					// A zoom range is applied only when zoomMin, zoomMax and unit are all present.
					// Example: ".1.zoomMin"="0", ".1.zoomMax"="50", ".1.unit"="km" calls
					// setDisplayZoomRange(key, id, 0.0, 50.0, "km").
					String zoomMinValue = properties.get(propertyPrefix + i + ".zoomMin");
					String zoomMaxValue = properties.get(propertyPrefix + i + ".zoomMax");
					String unit = properties.get(propertyPrefix + i + ".unit");
					if (zoomMinValue != null && zoomMaxValue != null && unit != null) {
						Double zoomMin = Double.valueOf(zoomMinValue);
						Double zoomMax = Double.valueOf(zoomMaxValue);
						log.debug("Dynlayer zoom layering defition provided, calling LayerService.setDisplayZoomRange");
						ls.setDisplayZoomRange(mapInstanceKey, layerId, zoomMin, zoomMax, unit);
					}

				}
			}

		} catch (Exception e) {
			// Unlike the other methods, nothing is logged here and the RemoteException has no
			// message of its own, only the cause.
			throw new RemoteException(null, e);
		}
		return layerIds.toArray(new String[0]);
	}

	/**
	 * Builds an in-memory annotation layer. The table info parsed from XML backs a data provider.
	 * A new AnnotationTable is registered in the workspace and a TableLayerImpl is inserted into
	 * the geoset. A MapJ layer is then inserted under the new geoset ID, given its label and the
	 * features parsed from xmlFeatureSet, and moved to its default position.
	 */
	public void addAnnotationLayer(String mapInstanceKey, String xmlTableInfo, String xmlFeatureRendition,
			String xmlFeatureSet, String xmlLabelProperties) throws RemoteException {
		log.debug("WebServices, MapService.addAnnotationLayer: " + mapInstanceKey + ", " + xmlTableInfo + ", "
				+ xmlFeatureRendition + ", " + xmlFeatureSet + ", " + xmlLabelProperties);

		FeatureLayer annotationLayer = null;
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			MapJ mapj = mapWrapper.getMapJ();

			Rendition featureRendition = RenditionUtil.create(xmlFeatureRendition);

			// With no label XML both the label properties and the label rendition stay null, and
			// the feature set is built without a label rendition.
			BaseLabelProperties labelProperties = xmlLabelProperties == null ? null
					: LabelUtils.getBaseLabelProperties(xmlLabelProperties);
			Rendition labelRendition = labelProperties == null ? null : labelProperties.getRendition();

			TableInfoImpl tableInfo = TableInfoUtils.createTableInfo(xmlTableInfo);

			// The table info name serves as the workspace table name, the geoset layer name and
			// the descriptor name; the geoset lookup a few lines down depends on it.
			String annotationLayerName = tableInfo.getName();

			AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper(tableInfo);
			AnnotationTableDescHelper atdh = new AnnotationTableDescHelper(annotationLayerName);
			LocalDataProviderRef dpr = new LocalDataProviderRef(dph);

			// annotation layer
			Table table = new AnnotationTable();
			TableLayer tableLayer = new TableLayerImpl(annotationLayerName);
			mapWrapper.getWorkspace().addTable(annotationLayerName, table);

			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			// The layer is inserted first and then found again by name to obtain the geoset layer
			// ID assigned to it.
			geoset.insertNewLayer(tableLayer);
			LayerInterface li = geoset.findLayerByName(annotationLayerName);

			// Inserted at index 0 under the geoset ID as a string, so the other methods in this
			// class find it by that key; moveToDefaultPosition later repositions it.
			annotationLayer = (FeatureLayer) mapj.getLayers().insertLayer(dpr, atdh, 0, li.getLayerID() + "");

			Label label = new Label();

			// Without label XML, the geoset layer still gets a Label, built with its default
			// settings.
			if (xmlLabelProperties != null) {
				annotationLayer.setLabelProperties(labelProperties);
				annotationLayer.setAutoLabel(true);
				label.setAuto(true);
				label.setVisibility(true);
				label.setHorizontalAlignment(labelProperties.getHorizontalAlignment());
				label.setVerticalAlignment(labelProperties.getVerticalAlignment());

				label.setOverlap(labelProperties.isOverlapAllowed());
				label.setParallel(labelProperties.isLabelFollowingPath());
				label.setDuplicates(labelProperties.isDuplicationAllowed());

				Distance minZoom = labelProperties.getZoomConstraints().getMinZoom();
				// The minimum is taken in its own unit and the maximum is read in the minimum's
				// unit, so both share one abbreviation. For example, a minimum of 2 km and a
				// maximum of 5000 m would give ZoomRange(2, 5, "km").
				ZoomRange zoomRange = new ZoomRange((float) minZoom.getScalarValue(), (float) labelProperties
						.getZoomConstraints().getMaxZoom().getScalarValue(minZoom.getLinearUnit()),
						minZoom.getLinearUnit().getAbbreviation());
				label.setWith(labelProperties.getLabelExpression());
				label.setZoomRange(zoomRange);

				annotationLayer.setLabelProperties(labelProperties);
			}

			((TableLayer) li).setLabel(label);

			// Features are added only after the label setup, with the feature rendition and the
			// label rendition (possibly null).
			annotationLayer.addFeatureSet(FeatureSetUtils.createFeatureSet(xmlFeatureSet, featureRendition,
					labelRendition));

			// Final placement is left to DynamicLayerLoaderListener, overriding the index 0 used
			// at insertion.
			DynamicLayerLoaderListener.moveToDefaultPosition(mapWrapper, new Layer(annotationLayer));

		} catch (Throwable e) {
			log.error("", e);
			// Throwable is caught, so errors as well as exceptions reach the caller as a
			// RemoteException carrying the original message.
			throw new RemoteException("Unable to add annotation layer: " + e.getMessage(), e);
		}

	}

	/**
	 * Removes a layer from both the MapJ and the geoset, together with any themes that belong to
	 * it. Returns null on success.
	 */
	public String removeLayer(String mapInstanceKey, String layerID) throws RemoteException {
		log.debug("WebServices, MapService.removeLayer: " + mapInstanceKey + ", " + layerID);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			// An unknown map key or layer ID fails with a message, which the catch wraps.
			if (mapWrapper == null) {
				throw new Exception("mapInstanceKey Invalid");
			}
			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			MapJ mapJ = mapWrapper.getMapJ();
			Layers layers = mapJ.getLayers();
			LayerInterface li = geoset.findLayerByID(layerID);
			if (li == null) {
				throw new Exception("layerID invalid");
			}

			// Symbol, pie chart and bar chart themes have MapJ layers of their own under their own
			// ID. Any other theme lives in its parent's ThemeList and is removed from there.
			if (li instanceof ThemeLayer) { // thematic layer selected
				if (li instanceof SymbolTheme || li instanceof PieChartTheme || li instanceof BarChartTheme) {
					// special case of "additional" theme layer (as symbol,
					// piechart, barchart) : check id not parent id
					layers.remove(li.getLayerID() + "");
				} else { // standard Theme
					// The parent's MapJ layer is found by the parent's ID, then the theme inside
					// it by the requested ID.
					FeatureLayer layer = (FeatureLayer) layers.get(((ThemeLayer) li).getParent().getLayerID() + "");
					ThemeList tl = layer.getThemeList();
					Theme mapJTheme = tl.getTheme(layerID);
					tl.remove(mapJTheme);
				}
				geoset.remove(li);

			} else { // TableLayer selected
				// Themes belonging to the table layer are collected and removed from the geoset
				// only after the scan, so the geoset is not changed while it is walked by index.
				LinkedList list = new LinkedList();
				for (int i = 0; i < geoset.size(); i++) {
					LayerInterface tmpLi = geoset.layerAt(i);
					if (tmpLi instanceof ThemeLayer) {
						ThemeLayer theme = (ThemeLayer) tmpLi;
						// associated to table layer?
						if (theme.getParent().getLayerID() == li.getLayerID()) {
							// A theme belongs to this table layer when its parent has the same
							// layer ID; each such theme is removed in the same way as in the theme
							// branch above.
							if (theme instanceof SymbolTheme || theme instanceof PieChartTheme
									|| theme instanceof BarChartTheme) {
								// special case of "additional" theme layer (as
								// symbol, piechart, barchart) : check id not
								// parent id
								layers.remove(theme.getLayerID() + "");
							} else { // standard Theme
								FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID() + "");
								ThemeList tl = layer.getThemeList();
								Theme mapJTheme = tl.getTheme(theme.getLayerID() + "");
								tl.remove(mapJTheme);
							}
							list.add(theme);
						}
					}
				}
				// The table's MapJ layer is removed after its standard themes were taken out of
				// its ThemeList, because that loop looks the layer up by this same key.
				layers.remove(li.getLayerID() + "");
				Iterator it = list.iterator();
				while (it.hasNext()) {
					// The geoset removals happen in order: the collected themes first, then the
					// table layer itself.
					geoset.remove((LayerInterface) it.next());
				}
				geoset.remove(li);
			}
		} catch (Exception e) {
			log.error("Unable to remove layer", e);
			throw new RemoteException("Unable to remove layer", e);
		}
		// The return value is always null.
		return null;
	}

	/**
	 * Resolves tablePath against the root, requires the anonymous principal to have USE permission
	 * on the resolved path, builds a Table from the file with the workspace TableFactory and hands
	 * it to the wrapper under layerName.
	 */
	public void addLayer(String mapInstanceKey, String tablePath, String layerName, int position)
			throws RemoteException {
		log.debug("WebServices, MapService.addLayer: " + mapInstanceKey + ", " + tablePath + ", " + layerName + ", "
				+ position);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			if (mapWrapper == null) {
				throw new Exception("mapInstanceKey Invalid");
			}
			String s = RootReference.getAbsolutePathFromRootDependantPath(tablePath);
			// the anonymous user must be allowed to use the table
			boolean canUse = RootReference.checkPermission(s, PrincipalImpl.ANONYMOUS, Permissions.USE);
			// Without the permission nothing is loaded and the call fails with a RemoteException.
			if (canUse) {
				File f = new File(s);
				Workspace workspace = mapWrapper.getWorkspace();
				TableFactory tf = workspace.getContext().getTableFactory();
				Table table = tf.createTable(f);
				mapWrapper.addLayer(table, layerName);
			} else {
				throw new Exception("Anonymous user must have right to use this table to add it.");
			}
		} catch (Exception e) {
			log.error("Unable to add layer", e);
			throw new RemoteException("Unable to add layer", e);
		}
	}

	/**
	 * Joins every condition with "AND", so a feature must pass all of them; fieldNames, operators
	 * and values are parallel arrays of equal length.
	 */
	public void addFilteredLayer(String mapInstanceKey, String tablePath, String layerName, String[] fieldNames,
			String[] operators, String[] values, int position) throws RemoteException {
		log.debug("WebServices, MapService.addFilteredLayer: " + mapInstanceKey + ", " + tablePath + ", " + layerName
				+ ", " + position);
		try {
			String[] separators = new String[fieldNames.length];
			for (int idx = 0; idx < fieldNames.length; idx++) {
				separators[idx] = "AND";
			}
			// A RemoteException thrown by the full overload is wrapped a second time here.
			this.addFilteredLayer(mapInstanceKey, tablePath, layerName, separators, fieldNames, operators, values,
					position);
		} catch (Exception e) {
			log.error("Unable to add layer", e);
			throw new RemoteException("Unable to add layer", e);
		}
	}

	/**
	 * Validates the operators, checks anonymous USE permission and loads the table into a separate
	 * MapJ. ODBC tables then go to addJDBCFilteredLayer. Any other table has its features read and
	 * filtered in memory, and the matching features become a new annotation layer named layerName.
	 */
	public void addFilteredLayer(String mapInstanceKey, String tablePath, String layerName, String[] separators,
			String[] fieldNames, String[] operators, String[] values, int position) throws RemoteException {
		log.debug("WebServices, MapService.addFilteredLayer: " + mapInstanceKey + ", " + tablePath + ", " + layerName
				+ ", " + position);

		FeatureSetImpl fs = null;
		try {
			// The pattern matches exactly one of "<", ">" or "="; "like", "<>", "<=" and ">=" are
			// also accepted in any case. "!=" or "==" fail before any work is done, and a null
			// operator fails with an exception that the catch wraps.
			Pattern p = Pattern.compile("[<>=]");
			for (int i = 0; i < operators.length; i++) {
				if (!p.matcher(operators[i]).matches() && !operators[i].equalsIgnoreCase("like")
						&& !operators[i].equalsIgnoreCase("<>") && !operators[i].equalsIgnoreCase("<=")
						&& !operators[i].equalsIgnoreCase(">=")) {
					throw new Exception("Operator not supported " + operators[i]);
				}
			}
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			if (mapWrapper == null) {
				throw new Exception("mapInstanceKey Invalid");
			}

			String s = RootReference.getAbsolutePathFromRootDependantPath(tablePath);
			// the anonymous user must be allowed to use the table
			if (!RootReference.checkPermission(s, PrincipalImpl.ANONYMOUS, Permissions.USE)) {
				throw new Exception("Anonymous user must have right to use this table to add it.");
			}
			File f = new File(s);

			Workspace workspace = mapWrapper.getWorkspace();
			TableFactory tf = workspace.getContext().getTableFactory();
			Table table = tf.createTable(f);

			// The table type is read before loading; "odbc" in any case chooses the JDBC path.
			String type = table.getMapInfoTable().getType();

			// The layer is loaded into a new MapJ rather than the session's MapJ, under a name
			// made from the current time in milliseconds.
			MapJ mapJ = new MapJ();
			FeatureLayer layer = TabLoaderFactory.createTabLoader(table).load(mapJ, System.currentTimeMillis() + "");

			if (type.equalsIgnoreCase("odbc")) {
				addJDBCFilteredLayer(mapInstanceKey, table, layer, layerName, separators, fieldNames, operators, values);
			} else {

				// All column names are collected here; they drive the full search and later become
				// the columns of the new annotation layer.
				List list = new ArrayList();

				for (int i = 0; i < layer.getTableInfo().getColumnCount(); i++) {
					list.add(layer.getTableInfo().getColumnName(i));
				}

				// Reads every feature with all of its columns, so the filtering below sees
				// complete rows.
				FeatureSet original = layer.searchAll(list, QueryParams.ALL_PARAMS);

				// filters[i] belongs with fieldNames[i] and separators[i]. The column index is
				// looked up again for each feature.
				FeatureFilter[] filters = new FeatureFilter[fieldNames.length];
				for (int i = 0; i < fieldNames.length; i++) {
					filters[i] = FeatureFilterFactory.getFilter(fieldNames[i], operators[i], values[i]);
				}
				fs = new FeatureSetImpl();
				Feature feature = null;
				int objects = 0;
				try {

					fs.setRendition(original.getRendition());
					fs.setTableInfo(original.getTableInfo());

					// nbAnd is the number of AND conditions a feature must pass before it is
					// accepted on an AND.
					int nbAnd = 0;
					for (int i = 0; i < separators.length; i++) {
						if (separators[i].equals("AND")) {
							nbAnd++;
						}
					}

					ArrayList l = new ArrayList();
					// Conditions are tested in order. A passing OR condition accepts the feature
					// at once. A passing AND condition accepts it only when the AND count reaches
					// nbAnd. Example: [AND, AND, OR] with results pass, fail, pass: the count
					// stops at 1 of 2, then the OR passes and the feature is accepted. [AND, AND]
					// passing both reaches 2 of 2 on the second condition.
					while ((feature = original.getNextFeature()) != null) {
						int andFilterPassed = 0;
						for (int i = 0; i < filters.length; i++) {
							FeatureFilter featureFilter = filters[i];
							int colIndx = original.getTableInfo().getColumnIndex(fieldNames[i]);

							boolean isGood = featureFilter.filterFeature(feature, colIndx);
							boolean isOr = separators[i].equals("OR");
							if (isGood && !isOr) {
								++andFilterPassed;
							}

							if ((isGood && isOr) || (isGood && !isOr && nbAnd == andFilterPassed)) {
								// The feature's identity is the concatenation of its primary key
								// attribute strings, and l holds the identities already added.
								int[] intz = layer.getTableInfo().getPrimaryKeyInfo();
								StringBuffer sbx = new StringBuffer();
								for (int j = 0; j < intz.length; j++) {
									Attribute att = feature.getAttribute(intz[j]);
									sbx.append(att.getString());
									att = null;
								}

								// don't load twice the same feature
								if (!l.contains(sbx.toString())) {
									// A copy of the feature is added, and break stops testing the
									// remaining conditions for this feature; an identity already
									// present is skipped and the loop goes on to the next
									// condition.
									fs.addFeature(new FeatureImpl(feature));
									l.add(sbx.toString());
									objects++;
									break;
								}

								sbx = null;
								intz = null;
							}

							featureFilter = null;
						}
					}

					log.debug(objects + " features found");
				} finally {
					// The source feature set is disposed even when filtering fails, and any error
					// from dispose is ignored.
					try {
						original.dispose();
					} catch (Exception e) {
					}
				}

				// fieldNames is reused to hold all table columns. The annotation layer takes the
				// source layer's label properties, the column types taken from the filtered set
				// and the source primary key layout.
				if (objects > 0) {
					fieldNames = (String[]) list.toArray(new String[list.size()]);
					FeatureLayer newLayer = AnnotationUtil.addAnnotationLayer(mapWrapper, layerName,
							layer.getLabelProperties(), fieldNames, FeatureSetUtils.getColumnTypes(fs), layer
									.getTableInfo().getPrimaryKeyInfo());
					newLayer.addFeatureSet(fs);
				} else {
					// This RemoteException is raised inside the try, so the outer catch wraps it
					// again as "Unable to add layer".
					throw new RemoteException("Filters did not return any values. No layer added.");
				}
			}

		} catch (Exception e) {
			log.error("Unable to add layer", e);
			throw new RemoteException("Unable to add layer", e);
		} finally {
			// fs is disposed on every path once it exists; errors from dispose are ignored so they
			// do not hide the method's outcome.
			try {
				if (fs != null) {
					fs.dispose();
				}
			} catch (Exception exx) {
			}
		}

	}

	/**
	 * Reads JDBC connection and layer settings from the table metadata, builds a property XML for
	 * dynamic layer index 0, appends a WHERE clause made from the conditions, and passes both to
	 * the single-query addDynamicLayer, which finds index "0" in these keys.
	 */
	private void addJDBCFilteredLayer(String mapInstanceKey, Table table, FeatureLayer layer, String layerName,
			String[] separators, String[] fieldNames, String[] operators, String[] values) throws Exception {
		// here we are creating a JDBC layer rather than an annotation layer
		TABMetadata tblmd = table.getMetadata();

		// The stored base query is the starting text; the conditions are appended to it.
		StringBuffer query = new StringBuffer(tblmd.get("\\KOREM\\JDBC\\Query"));
		String driver = tblmd.get("\\KOREM\\JDBC\\Driver");
		String url = tblmd.get("\\KOREM\\JDBC\\URL");
		String user = tblmd.get("\\KOREM\\JDBC\\User");
		String password = tblmd.get("\\KOREM\\JDBC\\Password");
		// Only the password has a fallback; other missing metadata values end up in the XML as the
		// text "null" through string concatenation.
		if (password == null) {
			password = "";
		}
		String id = tblmd.get("\\KOREM\\JDBC\\IdColumns");
		String rendition = tblmd.get("\\KOREM\\JDBC\\RenditionColumn");
		String renditionType = tblmd.get("\\KOREM\\JDBC\\RenditionType");
		String coordsys = tblmd.get("\\KOREM\\JDBC\\CoordSys");
		String loader = tblmd.get("\\KOREM\\JDBC\\Loader");
		String qryBuilder = tblmd.get("\\KOREM\\JDBC\\QueryBuilder");
		String colX = tblmd.get("\\KOREM\\JDBC\\XY\\XColumn");
		String colY = tblmd.get("\\KOREM\\JDBC\\XY\\YColumn");

		// Every key targets layer index 0, and only layerName passes through escapeXml; the other
		// values are inserted as read from the metadata.
		String xmlProperties = "<properties> <property key=\"mapEventListeners\"            value=\"com.obbelio.map.server.DynamicLayerLoaderListener\"/> "
				+ "<property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.jdbcurl\"            value=\""
				+ url
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.driver\" "
				+ "           value=\""
				+ driver
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.user\" "
				+ "           value=\""
				+ user
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.password\" "
				+ "           value=\""
				+ password
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.id\" "
				+ "           value=\""
				+ id
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.name\" "
				+ "           value=\""
				+ escapeXml(layerName)
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.rendition\" "
				+ "           value=\""
				+ rendition
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.rendition.type\" "
				+ "           value=\""
				+ renditionType
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.coordsys\" "
				+ "           value=\""
				+ coordsys
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.loader\" "
				+ "            value=\""
				+ loader
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.query.builder\" "
				+ "            value=\""
				+ qryBuilder
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.x\" "
				+ "            value=\""
				+ colX
				+ "\"/>"
				+ " <property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.y\" "
				+ "            value=\"" + colY + "\"/> " + "</properties>";
		// The dialect comes from the driver name, checked in upper case: a name containing "DB2"
		// gives db2, else one containing "ORACLE" gives oracle, else other. For example,
		// "oracle.jdbc.OracleDriver" gives oracle.
		String dbType = "other";
		if (driver.toUpperCase().indexOf("DB2") != -1) {
			dbType = "db2";
		} else if (driver.toUpperCase().indexOf("ORACLE") != -1) {
			dbType = "oracle";
		}
		log.debug("\u00b1\u00b1\u00b1\u00b1 dbType=" + dbType);
		TableInfo ti = layer.getTableInfo();

		StringBuffer sb = new StringBuffer();
		// Each field must name an existing column exactly, ignoring case, and each separator must
		// be AND or OR; otherwise the whole call fails before the query is used.
		for (int i = 0; i < fieldNames.length; i++) {
			int colIndex = ti.getColumnIndex(fieldNames[i]);
			if (fieldNames[i] == null || colIndex < 0 || !fieldNames[i].equalsIgnoreCase(ti.getColumnName(colIndex))) {
				throw new Exception("Unknown column " + fieldNames[i]);
			}
			if (separators[i] == null
					|| !(separators[i].equalsIgnoreCase("AND") || separators[i].equalsIgnoreCase("OR"))) {
				throw new Exception("Separator not supported " + separators[i]);
			}
			int colType = ti.getColumnType(colIndex);

			// If the base query has no "WHERE" anywhere (any case), the first condition opens the
			// clause and its separator is blanked. This writes into the caller's separators array.
			if (query.toString().toUpperCase().indexOf("WHERE") == -1 && i == 0) {
				sb.append(" WHERE ");
				separators[i] = "";
			}

			// quotes inside quoted literals are doubled
			String quotedValue = String.valueOf(values[i]).replace("'", "''");
			// Column type 7 is always quoted. Type 8 is quoted on oracle and wrapped in
			// TIMESTAMP_ISO on db2. Every other case, including type 8 on "other", takes the
			// numeric branch.
			if (colType == 7) {
				sb.append(" " + separators[i] + " " + fieldNames[i] + " " + operators[i] + " '" + quotedValue + "'");
			} else if (colType == 8 && dbType.equals("oracle")) {
				sb.append(" " + separators[i] + " " + fieldNames[i] + " " + operators[i] + " '" + quotedValue + "'");
			} else if (colType == 8 && dbType.equals("db2")) {
				sb.append(" " + separators[i] + " " + fieldNames[i] + " " + operators[i] + " TIMESTAMP_ISO('"
						+ quotedValue + "')");
			} else {
				// The trimmed value must be exactly "null" (also what a null value turns into) or
				// match NUMERIC_LITERAL, and is written unquoted. Example: query "SELECT * FROM t"
				// with NAME (type 7) = "a'b" then OR POP > " 5 " gives "SELECT * FROM t WHERE
				// NAME = 'a''b' OR POP > 5".
				String numericValue = String.valueOf(values[i]).trim();
				if (!"null".equals(numericValue) && !NUMERIC_LITERAL.matcher(numericValue).matches()) {
					throw new Exception("Invalid numeric value " + values[i]);
				}
				sb.append(" " + separators[i] + " " + fieldNames[i] + " " + operators[i] + " " + numericValue);
			}
		}
		query.append(sb.toString()).toString();
		log.debug("\u00b1\u00b1\u00b1\u00b1 Query=" + query);
		// From here the table is loaded as a dynamic layer through the single-query
		// addDynamicLayer, not as an annotation layer.
		this.addDynamicLayer(mapInstanceKey, xmlProperties, query.toString());
	}

	/**
	 * Add layer if the principal has the right to use the table
	 * 
	 * @param mapInstanceKey
	 * @param tablePath
	 * @param layerName
	 * @param locale
	 * @throws RemoteException
	 */
	public void addLayer(String mapInstanceKey, String tablePath, String layerName, String principalName,
			String sessionID, String locale, int position) throws RemoteException {
		// Works like the anonymous addLayer but checks USE permission for the named principal. The
		// path is resolved through a ServiceHttpSession built from sessionID, with the given
		// locale stored as "preferredLocale".
		log.debug("WebServices, MapService.addLayer: " + mapInstanceKey + ", " + tablePath + ", " + layerName + ", "
				+ principalName + ", " + sessionID + ", " + locale + ", " + position);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			if (mapWrapper == null) {
				throw new Exception("mapInstanceKey Invalid");
			}
			Principal principal = new PrincipalImpl(principalName);
			ServiceHttpSession session = new ServiceHttpSession(sessionID);
			session.setAttribute("preferredLocale", new Locale(locale));

			// The session built here exists only for path resolution; it is not stored anywhere in
			// this method.
			String s = RootReference.getAbsolutePathFromRootDependantPath(tablePath, session);
			// the principal must be allowed to use the table
			boolean canUse = RootReference.checkPermission(s, principal, Permissions.USE);
			if (canUse) {
				File f = new File(s);
				Workspace workspace = mapWrapper.getWorkspace();
				TableFactory tf = workspace.getContext().getTableFactory();
				Table table = tf.createTable(f);
				mapWrapper.addLayer(table, layerName);
			} else {
				throw new Exception(principal + " dont have rights to use this table.");
			}
		} catch (Exception e) {
			log.error("Unable to add layer", e);
			throw new RemoteException("Unable to add layer", e);
		}
	}

	/**
	 * Sets the zoom and the center of the map
	 * 
	 * @param mapInstanceKey
	 * @param zoom
	 * @param centerX
	 * @param centerY
	 * @throws RemoteException
	 */
	public void setZoomAndCenter(String mapInstanceKey, double zoom, double centerX, double centerY)
			throws RemoteException {
		try {
			// Like the other view methods that call MapFacade, this one delegates the work and
			// wraps any failure in a RemoteException that keeps the original message; nothing is
			// logged here.
			MapFacade.get().setZoomAndCenter(mapInstanceKey, zoom, centerX, centerY);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Sets the zoom and the center of the map
	 * 
	 * @param mapInstanceKey
	 * @param zoom
	 * @param centerX
	 * @param centerY
	 * @param srsName
	 *            srs name of the coordinate system
	 * @param unit
	 *            linear unit abbreviation
	 * @throws RemoteException
	 */
	public void setZoomAndCenter(String mapInstanceKey, double zoom, double centerX, double centerY, String srsName,
			String unit) throws RemoteException {
		try {
			// The center is given in the coordinate system named by srsName and the zoom in the
			// unit given by its abbreviation.
			MapFacade.get().setZoomAndCenter(mapInstanceKey, zoom, centerX, centerY, srsName, unit);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void setCenter(String mapInstanceKey, double centerX, double centerY) throws RemoteException {
		try {
			// Coordinates are passed straight through to MapFacade with no conversion here.
			MapFacade.get().setCenter(mapInstanceKey, centerX, centerY);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Sets center of the map
	 * 
	 * @param mapInstanceKey
	 * @param centerX
	 * @param centerY
	 * @throws RemoteException
	 */
	public void setCenter(String mapInstanceKey, double centerX, double centerY, String srsName)
			throws RemoteException {
		try {
			MapFacade.get().setCenter(mapInstanceKey, centerX, centerY, srsName);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Sets the zoom of the map
	 * 
	 * @param mapInstanceKey
	 * @param zoom
	 * @throws RemoteException
	 */
	public void setZoom(String mapInstanceKey, double zoom) throws RemoteException {
		try {
			// The zoom is passed as a plain number; the unit overload below names its unit
			// explicitly.
			MapFacade.get().setZoom(mapInstanceKey, zoom);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * 
	 * @param mapInstanceKey
	 * @param zoom
	 * @param unit
	 * @throws RemoteException
	 */
	public void setZoom(String mapInstanceKey, double zoom, String unit) throws RemoteException {
		try {
			MapFacade.get().setZoom(mapInstanceKey, zoom, unit);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Get map zoom
	 * 
	 * @param mapInstanceKey
	 * @return map zoom
	 * @throws RemoteException
	 */
	public double getZoom(String mapInstanceKey) throws RemoteException {
		try {
			// The native serializer returns the zoom as an Object that is cast to Double and
			// unboxed; any failure in that is wrapped like a facade error.
			return (Double) MapFacade.get().getZoom(mapInstanceKey, NativeSerializer.get());
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * 
	 * @param mapInstanceKey
	 * @param unit
	 *            linear unit abbreviation
	 * @return map zoom in unit in parameter
	 * @throws RemoteException
	 */
	public double getZoom(String mapInstanceKey, String unit) throws RemoteException {
		try {
			// The returned value is expressed in the linear unit named by its abbreviation.
			return (Double) MapFacade.get().getZoom(mapInstanceKey, unit, NativeSerializer.get());
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Set bounds
	 * 
	 * @param mapInstanceKey
	 * @param xmin
	 * @param ymin
	 * @param xmax
	 * @param ymax
	 * @throws RemoteException
	 */
	public void setBounds(String mapInstanceKey, double xmin, double ymin, double xmax, double ymax)
			throws RemoteException {

		try {
			// The rectangle is passed as given; the overload below adds a coordinate system name.
			MapFacade.get().setBounds(mapInstanceKey, xmin, ymin, xmax, ymax);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void setBounds(String mapInstanceKey, double xmin, double ymin, double xmax, double ymax, String srsName)
			throws RemoteException {

		try {
			MapFacade.get().setBounds(mapInstanceKey, xmin, ymin, xmax, ymax, srsName);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Return map bounds
	 * 
	 * @param mapInstanceKey
	 * @param srsName
	 * @return
	 * @throws RemoteException
	 */
	public String getBounds(String mapInstanceKey, String srsName) throws RemoteException {
		try {
			// The bounds come back as text produced by XmlSerializer, in the coordinate system
			// named by srsName.
			return MapFacade.get().getBounds(mapInstanceKey, srsName, XmlSerializer.get());
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Return map bounds
	 * 
	 * @param mapInstanceKey
	 * @return
	 * @throws RemoteException
	 */
	public String getBounds(String mapInstanceKey) throws RemoteException {
		try {
			return MapFacade.get().getBounds(mapInstanceKey, XmlSerializer.get());
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Show center
	 * 
	 * @param mapInstanceKey
	 * @param symbolStyle
	 * @param labelStyle
	 * @param label
	 * @throws RemoteException
	 */
	public void showCenter(String mapInstanceKey, String symbolStyle, String labelStyle, String label)
			throws RemoteException {
		// Marks the map center with one annotation. The numeric coordinate system is switched to
		// long/lat datumless so the center comes back as longitude/latitude. The annotation layer
		// is cleared and the marker added, then the coordinate system and distance units are
		// restored and the wrapper's modification count is raised.
		log.debug("WebServices, MapService.showCenter: " + mapInstanceKey + ", " + symbolStyle + ", " + labelStyle
				+ ", " + label);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			// memorizes numeric CoordSys
			CoordSys prevCoord = mapWrapper.getMapJ().getNumericCoordSys();
			// The distance units are saved too, because they are restored together with the
			// coordinate system in the finally block.
			LinearUnit prevLunit = mapWrapper.getMapJ().getDistanceUnits();

			// get center in long/lat datumless
			MapJ mapJ = mapWrapper.getMapJ();
			// The switch must happen before getCenter, so the point handed to addAnnotation is in
			// the same system as the annotation coordinates.
			mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
			try {
			DoublePoint point = mapWrapper.getMapJ().getCenter();

			// add annotation
			Rendition featureRendition = RenditionUtil.createRendition(symbolStyle, mapWrapper.getWorkspace()
					.getScreenResolution());
			Rendition labelRendition = RenditionUtil.createRendition(labelStyle);

			// Every feature already in the annotation layer is removed first, so after a
			// successful call the new marker is its only feature. A failed removal is only logged.
			removeAnnotationFeatures(mapWrapper);
			com.obbelio.map.tools.annotation.AnnotationUtil.addAnnotation(mapWrapper, point.x, point.y,
					featureRendition, label, labelRendition);

			} finally {
			// set numeric CoordSys to its default value
			mapJ.setNumericCoordSys(prevCoord);
			mapJ.setDistanceUnits(prevLunit);
			}

			// Runs only after the state was restored and the annotation added; an earlier failure
			// skips it.
			mapWrapper.incModifCount();
		} catch (Exception e) {
			log.error("", e);
			throw new RemoteException("", e);
		}
	}

	/**
	 * Remove all features of an annotation layer (called only from showCenter ()
	 * of this class!)
	 * 
	 * @param mapWrapper
	 */
	private void removeAnnotationFeatures(MapWrapper mapWrapper) {
		// Searches all features of the annotation layer, with every column, and removes each one
		// by primary key. Errors are logged and not rethrown, so showCenter continues.
		try {

			FeatureLayer annotationLayer = mapWrapper.getAnnotationLayer();
			Vector vector = new Vector();
			for (int i = 0; i < annotationLayer.getTableInfo().getColumnCount(); i++) {
				vector.add(annotationLayer.getTableInfo().getColumnName(i));
			}
			QueryParams qp = new QueryParams(SearchType.mbr, false, false, false, false, false);
			FeatureSet fs = annotationLayer.searchAll(vector, qp);
			try {
				Feature feature;
				// The feature set is disposed in the finally block even if a removal fails
				// partway.
				while ((feature = fs.getNextFeature()) != null) {
					mapWrapper.getAnnotationLayer().removeFeature(feature.getPrimaryKey());
				}
			} finally {
				fs.dispose();
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Sets the display coordinate system of the map by providing an srs name
	 * 
	 * @param mapInstanceKey
	 * @param srsName
	 * @throws RemoteException
	 */
	public void setDisplayCoordSys(String mapInstanceKey, String srsName) throws RemoteException {
		log.debug("WebServices, MapService.setDisplayCoordSys: " + mapInstanceKey + ", " + srsName);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			MapJ mapJ = mapWrapper.getMapJ();
			// The srs name is parsed by CoordSysFactory; a name it cannot handle fails with a
			// RemoteException with an empty message.
			CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
			mapJ.setDisplayCoordSys(coordSys);
		} catch (Exception e) {
			log.error("", e);
			throw new RemoteException("", e);
		}
	}

	/**
	 * Gets the display coordinate system of the map
	 * 
	 * @param mapInstanceKey
	 * @return srs name of the coordinate system
	 * @throws RemoteException
	 */
	public String getDisplayCoordSys(String mapInstanceKey) throws RemoteException {
		log.debug("WebServices, MapService.getDisplayCoordSys: " + mapInstanceKey);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			MapJ mapJ = mapWrapper.getMapJ();
			CoordSys displayCoordSys = mapJ.getDisplayCoordSys();
			// The srs name is built by CoordSysXMLCreator here, while getNumericCoordSys reads it
			// directly from the CoordSys.
			return CoordSysXMLCreator.constructSrsName(displayCoordSys);
		} catch (Exception e) {
			log.error("", e);
			throw new RemoteException("", e);
		}
	}

	/**
	 * Sets the numeric coordinate system of the map by providing an srs name
	 * 
	 * @param mapInstanceKey
	 * @param srsName
	 * @throws RemoteException
	 */
	public void setNumericCoordSys(String mapInstanceKey, String srsName) throws RemoteException {
		log.debug("WebServices, MapService.setNumericCoordSys: " + mapInstanceKey + ", " + srsName);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			MapJ mapJ = mapWrapper.getMapJ();
			CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
			mapJ.setNumericCoordSys(coordSys);
		} catch (Exception e) {
			log.error("", e);
			throw new RemoteException("", e);
		}
	}

	/**
	 * Gets the numeric coordinate system of the map
	 * 
	 * @param mapInstanceKey
	 * @return srs name of the coordinate system
	 * @throws RemoteException
	 */
	public String getNumericCoordSys(String mapInstanceKey) throws RemoteException {
		log.debug("WebServices, MapService.getNumericCoordSys: " + mapInstanceKey);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			MapJ mapJ = mapWrapper.getMapJ();
			CoordSys coordSys = mapJ.getNumericCoordSys();
			return coordSys.getSrsName();
		} catch (Exception e) {
			log.error("unable to get numericCoordSys", e);
			throw new RemoteException("unable to get numericCoordSys", e);
		}
	}

	/**
	 * Gets map description in mapinfo dpmap format
	 * 
	 * @param mapInstanceKey
	 * @return map description in dpmap format
	 * @throws RemoteException
	 */
	public String getMapDesc(String mapInstanceKey) throws RemoteException {
		log.debug("WebServices, MapService.getMapDesc: " + mapInstanceKey);
		String desc = null;
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			MapJ mapJ = mapWrapper.getMapJ();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The MapJ definition is written to an in-memory buffer instead of a file.
			mapJ.saveMapDefinition(out);
			// ByteArrayOutputStream.toString() decodes the bytes with the platform default
			// charset.
			desc = out.toString();
		} catch (Exception e) {
			log.error("", e);
			throw new RemoteException("", e);
		}
		return desc;
	}

	/**
	 * Zoom to a geography (select)
	 * 
	 * @param mapInstanceKey
	 * @param layerName
	 * @param geoColumn
	 * @param geoid
	 * @param ratio
	 * @throws RemoteException
	 */
	public double zoomToGeography(String mapInstanceKey, String layerName, String geoColumn, String geoid, double ratio)
			throws RemoteException {
		// Fits the view to the features of layerName whose geoColumn equals geoid, then multiplies
		// the fitted zoom by ratio. Returns the new zoom, or 0 when nothing was changed.
		log.info("MapService.zoomToGeography: " + mapInstanceKey + "," + layerName + "," + geoColumn + "," + geoid);
		FeatureSet fs = null;
		double zoom = 0;
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			// The lock on the wrapper keeps the search, the bounds change and the zoom change
			// together as one step on the shared MapJ.
			synchronized (mapWrapper) {
				MapJ mapJ = mapWrapper.getMapJ();

				ArrayList columns = new ArrayList();
				columns.add(geoColumn);
				// The geoset name leads to the layer ID, which is also the key of the MapJ layer.
				String layerID = mapWrapper.getWorkspace().getGeoset().findLayerByName(layerName).getLayerID() + "";

				FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(layerID);

				try {
					// One equality condition on geoColumn with geoid as the value, requesting
					// geometry only, since only the bounds are used.
					fs = layer.searchByAttributes(columns, Arrays.asList(new String[] { geoColumn }), Arrays
							.asList(new AttOperator[] { AttOperator.eq }), Arrays
							.asList(new AttTuple[] { new AttTuple(new Attribute(geoid)) }),
							QueryParams.GEOM_ONLY_PARAMS);

					DoubleRect bounds = new DoubleRect();
					bounds.initBounds();
					Feature feature = null;
					while ((feature = fs.getNextFeature()) != null) {
						DoubleRect rect = feature.getGeometry().getBounds();
						bounds.merge(rect);
					}
					// Both width and height must be positive, so a single point or no match leaves
					// the view unchanged and 0 is returned.
					if (bounds.height() > 0 && bounds.width() > 0) {
						mapJ.setBounds(bounds);
						// Example: bounds that fit at zoom 20 with ratio 1.5 give a zoom of 30,
						// which is both set and returned.
						zoom = mapJ.getZoom() * ratio;
						mapJ.setZoom(zoom);
					}
				} finally {
					if (fs != null) {
						fs.dispose();
					}
				}
			}
		} catch (Exception e) {
			log.error("zoomToSelection", e);
			throw new RemoteException("zoomToGeography error with layer: " + layerName, e);
		}
		return zoom;
	}

	/**
	 * 
	 * @param mapInstanceKey
	 * @throws RemoteException
	 */
	public void viewEntireSelection(String mapInstanceKey, double ratio, double minimumZoom) throws RemoteException {
		// Fits the view to the selection of the current selected layer, then scales the zoom by
		// ratio with minimumZoom as a lower limit. A selection with no extent is centered instead.
		log.debug("WebServices, MapService.viewEntireSelection: " + mapInstanceKey + " ratio: " + ratio + " minZoom: "
				+ minimumZoom);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			MapJ mapJ = mapWrapper.getMapJ();

			// WSUtil picks the layer whose selection is shown; with none the call fails with "No
			// selection found".
			FeatureLayer parentLayer = WSUtil.getCurrentLayerWithSelection(mapWrapper);
			if (parentLayer == null) {
				throw new Exception("No selection found");
			}
			log.debug("Parent layer: " + parentLayer.getName() + " type " + parentLayer.getType());
			FeatureSet fs = null;
			try {
				fs = this.getFeatureSet(parentLayer);
				Feature feature = null;
				CoordSys coordSys = null;
				DoubleRect bounds = new DoubleRect();
				bounds.initBounds();

				// An empty selection returns without changing the view; the finally block still
				// runs.
				if (fs == null) {
					return;
				}

				while ((feature = fs.getNextFeature()) != null) {
					DoubleRect rect = feature.getGeometry().getBounds();
					// A feature whose rectangle cannot be merged is skipped and the other features
					// still count.
					try {
						bounds.merge(rect);
					} catch (Exception e) { // features whose bounds cannot be
											// merged are ignored
					}
				}

				// Zero width or height, for example one selected point, centers the map on (xmin,
				// ymin). In that case minimumZoom is read in kilometres, and the distance units
				// are then put back.
				if (bounds.xmax == bounds.xmin || bounds.ymax == bounds.ymin) {
					LinearUnit defaultLn = mapJ.getDistanceUnits();
					mapJ.setDistanceUnits(LinearUnit.kilometer);
					mapJ.setZoomAndCenter(minimumZoom, new DoublePoint(bounds.xmin, bounds.ymin));
					mapJ.setDistanceUnits(defaultLn);
				} else {
					// Otherwise minimumZoom is compared in the map's current units. Example: a
					// fitted zoom of 0.4 with ratio 1.5 gives 0.6, which is below 1.0, so the zoom
					// becomes 1.0.
					mapJ.setBounds(bounds);
					if ((mapJ.getZoom() * ratio) < minimumZoom) {
						mapJ.setZoom(minimumZoom);
					} else {
						mapJ.setZoom(mapJ.getZoom() * ratio);
					}

				}
			} finally {
				if (fs != null) {
					fs.dispose();
				}
			}
		} catch (Exception e) {
			log.error("", e);
			throw new RemoteException("", e);
		}
	}

	/**
	 * 
	 * @param mapInstanceKey
	 * @throws RemoteException
	 */
	public void viewEntireSelection(String mapInstanceKey) throws RemoteException {
		// Defaults: 1.5 times the fitted zoom, and never less than 1.0.
		viewEntireSelection(mapInstanceKey, 1.5, 1.0);
	}

	/**
	 * Rebuilds the selected features as an attribute search: one equality test per primary key
	 * column, and one tuple of key values per selected key. Returns null when nothing is selected.
	 */
	private FeatureSet getFeatureSet(FeatureLayer parentLayer) throws Exception {

		// get the selection from the layer
		Selection selection = this.getSelection(parentLayer);
		if (selection.size() == 0) {
			return null;
		}
		// Both checks matter: a selection can be non-empty yet give no primary keys, and null
		// tells the caller to leave the view alone.
		PrimaryKey[] keys = selection.getPrimaryKeys();
		if (keys.length == 0) {
			return null;
		}

		TableInfo tableInfo = parentLayer.getTableInfo();

		ArrayList attNames = new ArrayList();
		ArrayList attOperators = new ArrayList();
		int[] keysIndex = tableInfo.getPrimaryKeyInfo();

		// Names come from the primary key column indexes, so attNames[j] lines up with attribute j
		// of each PrimaryKey.
		for (int i = 0; i < keysIndex.length; i++) {
			attNames.add(tableInfo.getColumnName(keysIndex[i]));
			attOperators.add(AttOperator.eq);
		}

		List attTuples = new ArrayList();
		AttTuple tuple = null;
		// Example: a key column ID and three selected keys give three tuples, each holding one ID
		// value.
		for (int i = 0; i < keys.length; i++) {
			tuple = new AttTuple();
			attTuples.add(tuple);
			for (int j = 0; j < attNames.size(); j++) {
				tuple.add(new Attribute(keys[i].getAttribute(j)));
			}
		}

		ArrayList tableColumnName = new ArrayList();
		for (int i = 0; i < tableInfo.getColumnCount(); i++) {
			tableColumnName.add(tableInfo.getColumnName(i));
			log.debug("tableColumnName: " + tableColumnName);
		}

		// All columns are requested but only geometry parameters are used; the caller reads just
		// the geometry bounds.
		return parentLayer.searchByAttributes(tableColumnName, attNames, attOperators, attTuples, QueryParams.GEOM_ONLY_PARAMS);
	}

	/**
	 * Returns the selection of the last SelectionTheme in the layer's theme list, or null if the
	 * list has none.
	 */
	private Selection getSelection(FeatureLayer parentLayer) throws Exception {

		ThemeList themeList = parentLayer.getThemeList();
		Selection selection = null;
		for (int j = 0; j < themeList.size(); j++) {
			Theme t = (Theme) themeList.elementAt(j);

			if (t instanceof SelectionTheme) {
				selection = ((SelectionTheme) t).getSelection();
			}
		}
		return selection;
	}

	/**
	 * Finds the layer ids using the layer name (works with layer names)
	 * 
	 * @param mapInstanceKey
	 * @param layerName
	 * @return
	 */
	public String[] getLayersIdByName(String mapInstanceKey, String layerName) throws RemoteException {
		// Returns the IDs of every geoset layer whose name equals layerName, ignoring case, in
		// geoset order, or an empty array when none match.
		log.debug("WebServices, MapService.getLayersIdByName: " + mapInstanceKey + ", " + layerName);
		String[] layersID = new String[0];
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			Workspace workspace = mapWrapper.getWorkspace();
			Geoset geoset = workspace.getGeoset();

			LinkedList ll = new LinkedList();
			for (int i = 0; i < geoset.size(); i++) {
				LayerInterface li = geoset.layerAt(i);
				if (li instanceof ThemeLayer) {
					// Themes are matched by the localized name ThematicBuilder builds with the
					// wrapper's "preferredLocale" attribute, not by their stored name.
					String localizedLayerName = ThematicBuilder.getThemeName((ThemeLayer) li, (Locale) mapWrapper
							.getAttribute("preferredLocale"), workspace);
					log.debug("ThemeLayer name: " + localizedLayerName);
					if (localizedLayerName != null && localizedLayerName.equalsIgnoreCase(layerName)) {
						ll.add(li.getLayerID() + "");
					}
				} else {
					// Other layers are matched on their stored name; a null name never matches.
					if (li.getName() != null && li.getName().equalsIgnoreCase(layerName)) {
						ll.add(li.getLayerID() + "");
					}
				}
			}
			layersID = new String[ll.size()];
			layersID = (String[]) ll.toArray(layersID);

		} catch (Exception e) {
			log.error("", e);
			throw new RemoteException("", e);
		}
		return layersID;
	}

	/**
	 * Get Map Image
	 * 
	 * @param mapInstanceKey
	 * @return
	 * @throws RemoteException
	 */
	public byte[] getImage(String mapInstanceKey) throws RemoteException {
		try {
			// The image bytes come straight from MapFacade in its default format and size.
			return MapFacade.get().getImage(mapInstanceKey);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}

	}

	/**
	 * Get Map Image
	 * 
	 * @param mapInstanceKey
	 * @param mimeType
	 * @return
	 * @throws RemoteException
	 */
	public byte[] getImage(String mapInstanceKey, String mimeType) throws RemoteException {
		try {
			return MapFacade.get().getImage(mapInstanceKey, mimeType);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}

	}

	/**
	 * Get Map Image
	 * 
	 * @param mapInstanceKey
	 * @param mapWidth
	 * @param mapHeight
	 * @return
	 * @throws RemoteException
	 */
	public byte[] getImage(String mapInstanceKey, int mapWidth, int mapHeight) throws RemoteException {
		try {
			// The width and height are passed through to MapFacade.
			return MapFacade.get().getImage(mapInstanceKey, mapWidth, mapHeight);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Get Map Image
	 * 
	 * @param mapInstanceKey
	 * @param mimeType
	 * @param mapWidth
	 * @param mapHeight
	 * @return
	 * @throws RemoteException
	 */
	public byte[] getImage(String mapInstanceKey, String mimeType, int mapWidth, int mapHeight)
			throws RemoteException {
		try {
			return MapFacade.get().getImage(mapInstanceKey, mimeType, mapWidth, mapHeight);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}

	}

	/**
	 * Get Map Image with a specified zoom factor
	 * 
	 * @param mapInstanceKey
	 * @param mimeType
	 * @param mapWidth
	 * @param mapHeight
	 * @param zoomFactor
	 * @return
	 * @throws RemoteException
	 */
	public byte[] getImage(String mapInstanceKey, String mimeType, int mapWidth, int mapHeight, double zoomFactor)
			throws RemoteException {
		try {
			// The zoom factor is passed with the size and mime type; how it is applied is left to
			// MapFacade.
			return MapFacade.get().getImage(mapInstanceKey, mimeType, mapWidth, mapHeight, zoomFactor);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public String getCenter(String mapInstanceKey) throws RemoteException {
		try {
			// Returns the center as XML text produced by XmlSerializer; the overload below takes
			// an srs name.
			return MapFacade.get().getCenter(mapInstanceKey, XmlSerializer.get());
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public String getCenter(String mapInstanceKey, String srsName) throws RemoteException {
		try {
			return MapFacade.get().getCenter(mapInstanceKey, srsName, XmlSerializer.get());
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public String getMapInfo(String mapInstanceKey) throws RemoteException {
		try {
			return MapFacade.get().getMapInfo(mapInstanceKey, XmlSerializer.get());
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void setDeviceBounds(String mapInstanceKey, int mapWidth, int mapHeight) throws RemoteException {
		log.debug("WebServices, MapService.setDeviceBounds: " + mapInstanceKey + ", " + mapWidth + ", " + mapHeight);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			MapJ mapj = mapWrapper.getMapJ();
			// The device rectangle runs from (0, 0) to the given width and height.
			mapj.setDeviceBounds(new DoubleRect(0, 0, mapWidth, mapHeight));
		} catch (Exception e) {
			log.error("Unable set device bounds", e);
			throw new RemoteException("Unable set device bounds", e);
		}
	}

	public String getDeviceBounds(String mapInstanceKey) throws RemoteException {
		log.debug("WebServices, MapService.getDeviceBounds: " + mapInstanceKey);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			MapJ mapj = mapWrapper.getMapJ();
			DoubleRect deviceBounds = mapj.getDeviceBounds();
			// The rectangle is returned as XML text produced by XmlSerializer.
			return XmlSerializer.get().serialize(null, deviceBounds);
		} catch (Exception e) {
			log.error("Unable get device bounds", e);
			throw new RemoteException("Unable get device bounds", e);
		}
	}

	public void setDistanceUnits(String mapInstanceKey, String linearUnitAbrev) throws RemoteException {
		log.debug("WebServices, MapService.setDistanceUnit: " + mapInstanceKey + ", " + linearUnitAbrev);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			MapJ mapj = mapWrapper.getMapJ();

			Workspace workspace = mapWrapper.getWorkspace();
			// The unit is resolved before either setter runs, so a failure in WSUtil.getLinearUnit
			// leaves both the geoset and the MapJ unchanged.
			LinearUnit lu = WSUtil.getLinearUnit(linearUnitAbrev);

			// Both the geoset display unit, which getState reads, and the MapJ distance units are
			// updated to the same abbreviation.
			mapWrapper.getWorkspace().getGeoset().setDisplayDistanceUnit(linearUnitAbrev);
			mapj.setDistanceUnits(lu);

		} catch (Exception e) {
			log.error("Unable set workspace properties", e);
			throw new RemoteException("Unable set workspace properties", e);
		}
	}

	public void setWorkspaceProperty(String mapInstanceKey, String key, String value) throws RemoteException {
		log.debug("WebServices, MapService.setWorkspaceProperty: " + mapInstanceKey + ", " + key + ", " + value);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			Workspace workspace = mapWrapper.getWorkspace();

			// One key is set, and only on the workspace; the MapJ is not touched.
			workspace.setProperty(key, value);

		} catch (Exception e) {
			log.error("Unable set workspace properties", e);
			throw new RemoteException("Unable set workspace properties", e);
		}
	}

	public String getWorkspaceProperty(String mapInstanceKey, String key) throws RemoteException {
		log.debug("WebServices, MapService.getWorkspaceProperty: " + mapInstanceKey + ", " + key);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			Workspace workspace = mapWrapper.getWorkspace();

			return workspace.getProperty(key);
		} catch (Exception e) {
			log.error("Unable get workspace properties", e);
			throw new RemoteException("Unable get workspace properties", e);
		}
	}

	public void setWorkspaceProperties(String mapInstanceKey, String xmlProperties) throws RemoteException {
		log.debug("WebServices, MapService.setWorkspaceProperties: " + mapInstanceKey + ", " + xmlProperties);
		try {
			// The XML is parsed before anything is set, so malformed input changes nothing. A
			// failure later in the loop can leave only some keys applied.
			XMLProperties properties = new XMLProperties(xmlProperties);
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			mapWrapper.getMapJ();
			Workspace workspace = mapWrapper.getWorkspace();
			Iterator it = properties.getKeys().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				workspace.setProperty(key, properties.get(key));
			}
		} catch (Exception e) {
			log.error("Unable set workspace properties", e);
			throw new RemoteException("Unable set workspace properties", e);
		}
	}

	public String getWorkspaceProperties(String mapInstanceKey) throws RemoteException {
		log.debug("WebServices, MapService.getWorkspaceProperties: " + mapInstanceKey);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			Workspace workspace = mapWrapper.getWorkspace();

			// All workspace properties are returned together as one XML map.
			return XmlSerializer.get().serialize((Map) workspace.getProperties());
		} catch (Exception e) {
			log.error("Unable get workspace properties", e);
			throw new RemoteException("Unable get workspace properties", e);
		}
	}

	/**
	 * Returns the hotlinks and tooltips found at a point of the map
	 * 
	 * @param mapInstanceKey
	 * @param x
	 * @param y
	 * @return a String like: <LayerInterfaceList> <LayerInterface id="..."
	 *         name="..."> <Hotlink> <tooltip> <name>...</name>
	 *         <value>...</value> </tooltip> <link> <name>...</name>
	 *         <value>...</value> </link> </Hotlink> </LayerInterface>
	 *         </LayerInterfaceList>
	 */
	public String searchFeatureHotlink(String mapInstanceKey, int x, int y) throws RemoteException {
		// Builds the hotlink XML for device point (x, y) while holding the wrapper lock. The
		// numeric coordinate system is the display one for the duration. Each geoset layer that is
		// not a theme, has a hotlink or tooltip setting and is visible to the user gets a search
		// command chosen by its geometry type; each matching row becomes a Hotlink element.
		log.debug("WebServices, MapService.searchFeatureHotlink: " + mapInstanceKey + ", " + x + ", " + y);
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			sb.append("<LayerInterfaceList>");

			SearchHotlinkDefinitionCommand shc = new SearchHotlinkDefinitionCommand();
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			// The lock spans the coordinate system switch and every search, so other code
			// synchronized on the same wrapper cannot see the temporary state.
			synchronized (mapWrapper) {
				int urlCount = 0;

				Geoset geoset = mapWrapper.getWorkspace().getGeoset();
				MapJ mapJ = mapWrapper.getMapJ();
				CoordSys prevCoord = mapJ.getNumericCoordSys();
				// Searches run with the numeric system equal to the display system, and the
				// previous one is restored in the finally block.
				mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
				try {

				log.trace("size=" + mapJ.getDeviceBounds());

				List hotlinks = new LinkedList();
				for (int i = 0; i < geoset.size(); i++) {
					List tableHotlinks = new LinkedList();
					List columns = new LinkedList();

					LayerInterface layerI = geoset.layerAt(i);

					// Only the presence of the ".hotlink.enabled" or ".tooltip.enabled" property
					// matters, not its value; a layer without either is skipped.
					if ((layerI instanceof ThemeLayer)
							|| ((mapWrapper.getWorkspace().getProperty(
									"com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".hotlink.enabled") == null) && (mapWrapper
									.getWorkspace().getProperty(
											"com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".tooltip.enabled") == null))) {
						continue;
					}

					// A layer whose own visibility and zoom range hide it, and whose themes are
					// all hidden too, gets no element.
					if (!this.isLayerVisibleToUser(mapWrapper, layerI)) {
						continue;
					}

					// The result gets the tooltip column inserted at index 0, so columns.get(0)
					// names the tooltip and columns.get(1) the first hotlink column.
					columns = shc.getBDHotlinks(mapWrapper.getWorkspace(), layerI);

					String tooltipColumn = mapWrapper.getWorkspace().getProperty(
							"com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".tooltip");
					if (tooltipColumn == null) {
						tooltipColumn = "";
					}

					// A missing tooltip setting becomes an empty column name; since a column was
					// just added, the size check below always passes.
					columns.add(0, tooltipColumn);

					if (columns.size() > 0) {
						FeatureLayer mLayer = (FeatureLayer) mapJ.getLayers().get(layerI.getLayerID() + "");
						Table table = mapWrapper.getWorkspace().getTable(layerI.getName());
						// The geometry type chooses a line, point or region search; any other type
						// adds no LayerInterface element for this layer.
						int geom = MapJUtil.getGeometryType(table, mLayer);

						// 1: point, 2: line, 3: region
						SearchAtPointInfoCommand cmd = null;
						if (geom == Geometry.TYPE_LINE) {
							cmd = new SearchLineInfoCommand();
						} else if (geom == Geometry.TYPE_POINT) {
							cmd = new SearchPointInfoCommand();
						} else if (geom == Geometry.TYPE_REGION) {
							cmd = new SearchRegionInfoCommand();
						}
						if (cmd != null) {
							cmd.setResolution(mapWrapper.getWorkspace().getScreenResolution());

							cmd.setColumns(columns);
							cmd.setPoints(x, y);
							cmd.setMapWrapper(mapWrapper);
							cmd.setLayerI(layerI);
							// Each element of the result is one matching row; within a row,
							// element 0 is the tooltip value and element 1 the link value.
							tableHotlinks = cmd.search(2);

							// The layer element is written even when no row matches, so it can
							// appear empty.
							sb.append("<LayerInterface id=\"" + layerI.getLayerID() + "\" name=\"" + escapeXml(layerI.getName())
									+ "\">");

							int c = 0;
							for (int j = 0; j < tableHotlinks.size(); j++) {
								// get urls 1 by 1
								List list = (List) tableHotlinks.get(j);

								// Empty rows are skipped. A row with one value gives a tooltip
								// only; a second value adds a link named by columns.get(1).
								if (list.size() > 0) {

									sb.append("<Hotlink>");

									sb.append("<tooltip>");
									sb.append("<name>");
									sb.append(escapeXml(columns.get(0)));
									sb.append("</name>");
									sb.append("<value>");
									sb.append(escapeXml(list.get(0)));
									sb.append("</value>");
									sb.append("</tooltip>");

									// Every name and value goes through escapeXml before being
									// written.
									if (list.size() > 1) { // some urls specified
										sb.append("<link>");
										sb.append("<name>");
										sb.append(escapeXml(columns.get(1)));
										sb.append("</name>");
										sb.append("<value>");
										sb.append(escapeXml(list.get(1)));
										sb.append("</value>");
										sb.append("</link>");
									}
									sb.append("</Hotlink>");
								}
							}
							sb.append("</LayerInterface>");

							hotlinks.add(new HotLinkSearchResult(layerI.getName(), columns, tableHotlinks));
						}// end if(cmd != null)
					}// end if(columns.size() > 0)
				}// end for( int i = 0; i < geoset.size(); i++ )
				} finally {
					mapJ.setNumericCoordSys(prevCoord);
				}
			}
			// The list is closed after the lock is released and the coordinate system restored.
			sb.append("</LayerInterfaceList>");
			return sb.toString();

		} catch (Exception e) {
			log.error("Unable to search feature hotlink", e);
			throw new RemoteException("Unable to search feature hotlink", e);
		}
	}

	/**
	 * String.valueOf turns null into "null". The ampersand is replaced first so entities added by
	 * the later replacements are not escaped twice. Example: a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	private static String escapeXml(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * A hidden layer is not visible. A visible layer without zoom layering is visible. Otherwise
	 * the current zoom must lie inside the layer's range, ends included.
	 */
	private boolean isLayerVisible(MapWrapper mapWrapper, LayerInterface li) throws Exception {
		if (!li.isVisible()) {
			return false;
		}

		if (!li.isVisible() || li.isZoomLayer() == false) {
			return true;
		}
		ZoomRange zoomRange = li.getZoomRange();
		// The MapJ distance units are switched to the range's unit so getZoom is in the same unit
		// as the range. This change is left in place; isLayerVisibleToUser puts the units back.
		mapWrapper.getMapJ().setDistanceUnits(UnitFactory.createLinearUnit(zoomRange.getUnit()));
		double zoom = mapWrapper.getMapJ().getZoom();

		// Example: a range of 0 to 50 km with the map at 30 km is visible; at 60 km it is not.
		if (zoomRange.getMin() <= zoom && zoomRange.getMax() >= zoom) {
			return true;
		}

		return false;
	}

	/**
	 * True when the base layer or any of its themes passes isLayerVisible. Any error is logged and
	 * counts as visible. The MapJ distance units are always restored, because isLayerVisible
	 * changes them.
	 */
	private boolean isLayerVisibleToUser(MapWrapper mapWrapper, LayerInterface base) {
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		LinearUnit lu = mapWrapper.getMapJ().getDistanceUnits();

		try {
			// test main layer
			if (isLayerVisible(mapWrapper, base)) {
				return true;
			}

			// test associated themes
			int index = geoset.getIndex(base);

			// the themes of the base layer are the layers just before it in
			// the geoset
			int nThemes = geoset.getThematicsNumber((TableLayer) base);
			// Example: a base layer at index 5 with 2 themes checks indexes 4 and 3.
			for (int i = index - 1; i >= (index - nThemes); i--) {
				ThemeLayer theme = (ThemeLayer) geoset.layerAt(i);
				if (isLayerVisible(mapWrapper, theme)) {
					return true;
				}
			}

			return false;
		} catch (Exception e) {
			log.error("", e);
			// An error returns true, so a layer is not dropped from the hotlink results because
			// its check failed.
			return true;
		} finally {
			mapWrapper.getMapJ().setDistanceUnits(lu);
		}
	}

	/**
	 * Reads zoom, center and bounds together under the wrapper lock, in the geoset's display
	 * distance unit and the display coordinate system, then restores the previous units and
	 * system.
	 */
	private Object[] getState(String mapInstanceKey) throws Exception {
		Object[] os;
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		synchronized (mapWrapper) {
			MapJ mapJ = mapWrapper.getMapJ();

			// save old state
			CoordSys backupCoordSys = mapJ.getNumericCoordSys();
			LinearUnit backupLinearUnit = mapJ.getDistanceUnits();
			try {

				// The geoset display unit is the one setDistanceUnits stores, so the zoom is
				// reported in it.
				LinearUnit distanceUnit = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset()
						.getDisplayDistanceUnit());
				mapJ.setDistanceUnits(distanceUnit);
				mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
				DoublePoint center = mapJ.getCenter();
				DoubleRect bounds = mapJ.getBounds();
				Double zoom = new Double(mapJ.getZoom());
				// The array order is zoom, center, bounds.
				os = new Object[] { zoom, center, bounds };
			} finally { // restore previous state
				mapJ.setNumericCoordSys(backupCoordSys);
				mapJ.setDistanceUnits(backupLinearUnit);
			}
		}
		return os;
	}

	/**
	 * Returns the XML description of the named views for this workspace
	 */
	public String getNamedViews(String mapInstanceKey) throws RemoteException {
		// Lists the named views stored as numbered workspace properties, starting at 1 and
		// stopping at the first number whose description is missing or is the text "null".
		log.debug("WebServices, MapService.getNamedViews: " + mapInstanceKey);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			synchronized (mapWrapper) {
				Workspace workspace = mapWrapper.getWorkspace();

				StringBuffer sb = new StringBuffer();
				sb.append("<NamedViews>");
				String description;
				int i = 1;
				// Because reading stops at the first gap, views after a missing number are never
				// listed. Example: views 1, 2 and 4 defined gives two NamedView elements.
				while (true) {
					description = workspace.getProperty("named_view." + i + ".description");
					if (description == null || description.equals("null")) {
						break;
					}

					String zoom = workspace.getProperty("named_view." + i + ".zoom");
					String longitude = workspace.getProperty("named_view." + i + ".longitude");
					String latitude = workspace.getProperty("named_view." + i + ".latitude");

					// Missing zoom, longitude or latitude values appear as the text "null"; the
					// values are written as stored, without escaping.
					sb.append("  <NamedView id=\"" + i + "\">");
					sb.append("    <Zoom>" + zoom + "</Zoom>");
					sb.append("    <Longitude>" + longitude + "</Longitude>");
					sb.append("    <Latitude>" + latitude + "</Latitude>");
					sb.append("    <Description>" + description + "</Description>");
					sb.append("  </NamedView>");
					i++;
				}
				sb.append("</NamedViews>");

				return sb.toString();
			}
		} catch (Exception e) {
			// The stack trace is printed and also logged before the exception is wrapped.
			e.printStackTrace();
			log.error("", e);
			throw new RemoteException("Unable to get NamedViews", e);
		}
	}

	/**
	 * Copies every feature of original that passes one condition on columnIndex into a new feature
	 * set with the same rendition and table info, and disposes the original.
	 */
	private static FeatureSet filterFeatureSet(FeatureSet original, String columnName, String operator, String value,
			int columnIndex) {
		FeatureFilter featureFilter = FeatureFilterFactory.getFilter(columnName, operator, value);

		FeatureSetImpl fs = new FeatureSetImpl();
		Feature feature = null;
		try {
			fs.setRendition(original.getRendition());
			fs.setTableInfo(original.getTableInfo());

			// Each matching feature is copied with FeatureImpl, so the result does not depend on
			// the original after it is disposed.
			while ((feature = original.getNextFeature()) != null) {
				if (featureFilter.filterFeature(feature, columnIndex)) {
					Attribute att = feature.getAttribute(columnIndex);
					fs.addFeature(new FeatureImpl(feature));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The original is always disposed, and errors from dispose are ignored.
				original.dispose();
			} catch (Exception exx) {
			}
		}
		// If reading fails partway, the error is printed and the features collected so far are
		// returned.
		return fs;
	}

}
