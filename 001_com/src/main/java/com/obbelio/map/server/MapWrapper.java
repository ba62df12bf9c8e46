/*
 * Keeps a MapJ map engine in step with a project Workspace, whose geoset holds the layers and
 * whose tables back them. The constructors and setWorkspace build the MapJ from the workspace
 * through WorkspaceLoader. addLayer and getAnnotationLayer insert each new layer into both the
 * geoset and the MapJ layer list under the same ID string. The wrapper also holds per-map
 * attributes such as locale, size and last selection time, plus in-memory feature sets, listeners,
 * and a list of selected primary keys that selectionChanged keeps current. clone copies the map
 * definition through a byte stream so the copy can change on its own.
 */
package com.obbelio.map.server;

import com.obbelio.map.dp.jdbc.xy.XYTableDescHelper;
import com.obbelio.map.loader.TabLoader;
import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.loader.WorkspaceLoader;
import com.obbelio.map.om.AnnotationTable;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.JDBCTable;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.SelectionTable;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerImpl;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.util.MapBasicStyleUtils;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.RenderListener;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.mapj.SelectionEvent;
import com.zalberio.mapj.SelectionListener;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.util.DoublePoint;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A MapJ layer's name is the string form of its geoset layer ID, and that name is how the two
 * layer lists are matched throughout.
 */
public class MapWrapper implements Cloneable, SelectionListener {

	private static final Log log = LogFactory.getLog(MapWrapper.class);

	/**
	 * Keyed by in-memory layer name; putting an existing name replaces its feature set, and an
	 * unknown name gives null.
	 */
	private Map<String, FeatureSet> memTableMap = new HashMap<String, FeatureSet>();

	private int modifCount = 0;

	/**
	 * Keys read in this class are "preferredLocale" (a Locale), "width" and "height" (numeric
	 * Strings) and "lastSelectionEventTime" (a Long).
	 */
	Map mapAttributes = new HashMap();

	/**
	 * Only stored and exposed here; a clone starts with an empty Vector.
	 */
	Vector renderListeners = new Vector();

	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Replaced by each initializeMapJ call, so a MapJ obtained earlier from getMapJ no longer
	 * belongs to the wrapper after setWorkspace.
	 */
	private MapJ mapJ;

	private Workspace workspace;

	/** The annotation tool's symbol and text font where the project stores none. */
	public static final String ANNOTATION_SYMBOL = "Symbol (58,14680064,18,\"MapInfo Cartographic\",16,0)";
	public static final String ANNOTATION_FONT = "Font (\"Helvetica\",257,12,0,16777215)";

	public MapWrapper() {
	}

	/**
	 * Leaves workspace and mapJ null, so setWorkspace must run before any method that reads them.
	 * A null locale is not stored, and getLocale then falls back to the "locale.preferred"
	 * setting.
	 */
	public MapWrapper(Locale locale) throws Exception {
		if (locale != null)
			mapAttributes.put("preferredLocale", locale);
	}

	public MapWrapper(String workspace_key, Locale locale) throws Exception {
		this(ServerWorkspaceFactory.create(workspace_key), locale);
	}

	public MapWrapper(Workspace workspace, Locale locale) throws Exception {
		// the locale is stored before the MapJ is initialized
		mapAttributes.put("preferredLocale", locale);
		this.workspace = workspace;
		this.initializeMapJ();
	}

	public MapWrapper(String workspace_key) throws Exception {
		this(ServerWorkspaceFactory.create(workspace_key));
	}

	public MapWrapper(Workspace workspace) throws Exception {
		this.workspace = workspace;
		this.initializeMapJ();
	}

	/**
	 * Builds a fresh MapJ from the new workspace; in-memory tables, attributes and the selections
	 * list are kept.
	 */
	public void setWorkspace(Workspace workspace) throws Exception {
		this.workspace = workspace;
		this.initializeMapJ();
	}

	public FeatureSet getMemTable(String memLayerName) {
		return memTableMap.get(memLayerName);
	}

	public void putMemTable(String memLayerName, FeatureSet fs) {
		memTableMap.put(memLayerName, fs);
	}

	public void removeMemTable(String memLayerName) {
		memTableMap.remove(memLayerName);
	}

	/**
	 * Add a layer to the map from a table.
	 * 
	 * @param table_name
	 *            the table name.
	 * @return the new layer Id.
	 */

	public String addLayer(String table_name) throws Exception {
		return this.addLayer(table_name, null);
	}

	/**
	 * Rejects descriptive tables, creates the TableLayer, lets the handler adjust it, and adds it
	 * to the geoset. It then builds the matching MapJ layer and a default label, and finally moves
	 * the layer next to layers of the same geometry kind.
	 */
	public String addLayer(String table_name, MapWrapperHandler handler)
			throws Exception {
		Geoset geoset = workspace.getGeoset();

		// Cannot add descriptive table as a layer!!
		Table table = workspace.getTable(table_name);

		if (table instanceof JDBCTable) {

			// The table is refused only when the X/Y column pair is incomplete and there is also
			// no geometry column. A table with only a geometry column passes; one with only an X
			// column throws.
			if (((table.getMetadata()).get(JDBCTable.KEY_XCOLUMN) == null || (table
					.getMetadata()).get(JDBCTable.KEY_YCOLUMN) == null)
					&& (table.getMetadata()).get(JDBCTable.KEY_GEOMETRY_COLUMN) == null)
				throw new Exception("error.cannot_add_desc_table_as_layer");
		}
		// check is the layer is already there.
		LayerInterface layerByName = geoset.findLayerByName(table_name);

		TableLayer layer = new TableLayerImpl(table_name);

		// Before the layer is added, we allow a caller to modify the properties
		// of the TableLayer
		if (handler != null)
			handler.beforeAddLayer(layer);

		geoset.insertNewLayer(layer);

		FeatureLayer layerMapJ = null;

		// A non-persistent selection table reuses the data provider and description helper of the
		// layer already named table_name, instead of loading through a TabLoader. The new MapJ
		// layer goes in at index 0.
		if (table instanceof SelectionTable
				&& !(table instanceof PersistentTable)) {

			FeatureLayer featureLayer = ((FeatureLayer) mapJ.getLayers().get(
					layerByName.getLayerID() + ""));

			DataProviderRef ref = featureLayer.getDataProviderRef();
			TableDescHelper tdh = ((FeatureLayer) featureLayer)
					.getTableDescHelper();

			layerMapJ = (FeatureLayer) mapJ.getLayers().insertLayer(ref, tdh,
					0, layer.getLayerID() + "");

			// when adding a selection table we must also propagate MapBasic
			// selection
			// to the new FeatureSet
			List list = new ArrayList();

			TableInfo tableInfo = featureLayer.getTableInfo();

			for (int i = 0; i < tableInfo.getColumnCount(); i++) {
				list.add(tableInfo.getColumnName(i));
			}

			// Searching over every column copies all current features into the new layer; the set
			// is disposed in finally even when addFeatureSet throws.
			FeatureSet fs = featureLayer.searchAll(list,
					QueryParams.ALL_PARAMS);

			try {
				layerMapJ.addFeatureSet(fs);
			} finally {
				fs.dispose();
			}

		} else {
			TabLoader loader = TabLoaderFactory.createTabLoader(table);
			layerMapJ = loader.load(mapJ, "" + layer.getLayerID());
		}

		// Read after the handler ran, so a selectable flag changed in beforeAddLayer takes effect.
		layerMapJ.setSelectable(layer.isSelectable());

		TableInfo tableInfo = layerMapJ.getTableInfo();

		// The default label shows the first column; a table with no columns gets an empty Label.
		if (tableInfo.getColumnCount() > 0) {

			String columnName = tableInfo.getColumnName(0);

			Label label = new Label();

			label.setWith(columnName);

			layer.setLabel(label);
		} else {
			layer.setLabel(new Label());
		}

		WorkspaceLoader workspaceLoader = new WorkspaceLoader(this);
		workspaceLoader.setLabel(layer, layerMapJ);

		int geometryType = 0;

		// If the geometry type cannot be read, the layer is removed from both MapJ and the geoset
		// before rethrowing, so neither list keeps a half-added layer.
		try {
			geometryType = MapJUtil.getGeometryType(layerMapJ);
		} catch (Exception e) {
			mapJ.getLayers().remove("" + layer.getLayerID());
			geoset.remove(layer);
			throw e;
		}

		// Place this layer according to the preference order of its geometry
		// type.
		Integer newLayerOrder = (Integer) LAYER_GEOMETRY_PREF_ORDER
				.get(new Integer(geometryType));
		Layers layers = mapJ.getLayers();

		int targetMapJLayerIndex = 0; // the target layer in MapJ
		String targetMapJLayerID = null; // the ID of the target layer in MapJ

		// Starts at 1 because the new layer sits at index 0. Example: with layers [new region,
		// point, region], i=1 gives 2<=0 false and i=2 gives 2<=2 true. The target index is then
		// 2, and the target ID is the point layer's name.
		for (int i = 1; i < layers.size(); i++) {

			// We need to get the geo-like layer, in order to then retrieve
			// the properties of the Theme (according to OM)
			FeatureLayer currentLayer = (FeatureLayer) layers.get(i);
			String currentLayerID = currentLayer.getName();

			LayerInterface currentLayerI = geoset.findLayerByID(currentLayerID);

			if (currentLayerI != null) {

				// A non-table layer is judged by the geometry of its parent layer, looked up by
				// the parent's ID string.
				if (!(currentLayerI instanceof TableLayer)) {
					String name = geoset.getParentLayerID(currentLayerI) + "";
					if (name != null)
						currentLayer = (FeatureLayer) layers.get(name);
				}

				int currentGeometryType = MapJUtil.getGeometryType(currentLayer);

				Integer currentLayerOrder = (Integer) LAYER_GEOMETRY_PREF_ORDER
						.get(new Integer(currentGeometryType));

				// Found our spot: we're stepping into a layer that has an equal
				// or higher layer preference ordering
				if (newLayerOrder.intValue() <= currentLayerOrder.intValue()) {
					targetMapJLayerIndex = i;
					targetMapJLayerID = layers.get(i - 1).getName();
					break;
				}
			}
		}

		// No later layer has an equal or higher preference value, so the new layer stays at the
		// top.
		if (targetMapJLayerID == null)
			return layer.getLayerID() + "";

		// Index 1 means the new layer is already directly above the target, so no move is needed.
		if (targetMapJLayerIndex > 1) {
			layers.move(0, targetMapJLayerIndex - 1);
		} else {
			return layer.getLayerID() + "";
		}

		// The geoset follows the same move, to the position of the MapJ layer that was directly
		// above the target.
		int newPosition = geoset.getIndex(geoset
				.findLayerByID(targetMapJLayerID));

		geoset.move(0, newPosition);

		return layer.getLayerID() + "";
	}

	/**
	 * An existing table layer with this name is dropped from both the geoset and MapJ before the
	 * table is registered under the name; a non-table layer with the name is left alone.
	 */
	public String addLayer(Table table, String layerName) throws Exception {
		Workspace workspace = this.workspace;
		Geoset geoset = workspace.getGeoset();

		LayerInterface layerI = geoset.findLayerByName(layerName);
		if (layerI != null && layerI instanceof TableLayer) {
			// remove the existing layer from the geoset
			geoset.remove(layerI);

			// removes the layer from mapj
			mapJ.getLayers().remove("" + layerI.getLayerID());
		}
		layerI = null;

		workspace.addTable(layerName, table);
		return this.addLayer(layerName);
	}

	/**
	 * Provides an index order of different geometry types. As new layers are
	 * added to the geoset, they are added in proximity of the same feature
	 * types.
	 */
	static final Map LAYER_GEOMETRY_PREF_ORDER = new HashMap();

	public void addPropertyChangeListener(PropertyChangeListener p) {
		propertyChangeSupport.addPropertyChangeListener(p);
	}

	/** Notifies this component that it has been changed. */
	public void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		// PropertyChangeSupport sends nothing when old and new values are equal and non-null.
		propertyChangeSupport.firePropertyChange(propertyName, oldValue,
				newValue);
	}

	/**
	 * Adds the specified Render listener to receive Render events from this
	 * component.
	 */
	public void addRenderListener(RenderListener r) {
		// The same listener can be added more than once; remove takes out one occurrence per call.
		renderListeners.add(r);
	}

	/**
	 * Remove the specified Render listener from this component.
	 */
	public void removeRendererListener(RenderListener l) {
		renderListeners.remove(l);
	}

	/**
	 * Enumerate through a collection of Render Listeners.
	 *@return Enumeration
	 */
	public Enumeration getRenderListeners() {
		// Enumerates the live Vector, so later additions or removals can show up during iteration.
		return renderListeners.elements();
	}

	public MapJ getMapJ() {
		return mapJ;
	}

	/**
	 * Prints each layer's name followed by the names of its themes; every layer is cast to
	 * FeatureLayer.
	 */
	public void listLayersAndTheme(PrintStream ps, Layers layers) {
		int n = layers.size();
		for (int i = 0; i < n; i++) {
			FeatureLayer layer = (FeatureLayer) layers.get(i);
			ps.println(layer.getName().toString());

			ThemeList themeList = layer.getThemeList();
			int m = themeList.size();
			for (int j = 0; j < m; j++) {
				Theme theme = (Theme) themeList.elementAt(j);
				ps.println(theme.getName());
			}
		}
	}

	private void notImplemented() {
		throw new RuntimeException(
				"Need to change for LayerInterface Change. -Dana");
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	public int getModifCount() {
		return modifCount;
	}

	public void incModifCount() {
		++modifCount;
	}

	/**
	 * WorkspaceLoader gets this wrapper and reads workspace and mapJ from it, so both must be
	 * assigned before build runs. The annotation defaults are written only when absent, so values
	 * stored in the project win.
	 */
	private void initializeMapJ() throws Exception {
		mapJ = new MapJ();

		WorkspaceLoader loader = new WorkspaceLoader(this);
		loader.build();

		// ensure properties required by annotation tools are set
		if (workspace.getProperty("annotationTool.symbol") == null) {
			String symbol = ANNOTATION_SYMBOL;
			workspace.setProperty("annotationTool.symbol", symbol);
		}

		if (workspace.getProperty("annotationTool.text.font") == null) {
			String font = ANNOTATION_FONT;
			workspace.setProperty("annotationTool.text.font", font);
		}
	}

	/**
	 * Kept as a workspace property, so it travels with the workspace into clones.
	 */
	public void setImageFormat(String format) {
		workspace.setProperty("output.image.mime.type", format);
	}

	/**
	 * Create an annotation layer if one does not exist
	 * 
	 * @throws Exception
	 */
	public FeatureLayer getAnnotationLayer() throws Exception {
		// Found by this fixed name, so only the first call creates the layer; later calls return
		// the same MapJ layer.
		String annotationLayerName = "BasicAnnotationLayer";
		LayerInterface li = workspace.getGeoset().findLayerByName(
				annotationLayerName);
		if (li == null) {
			Table table = new AnnotationTable();

			// set the localized layer title
			{
				Locale locale = (Locale) this.mapAttributes
						.get("preferredLocale");
				// Without a stored locale the layer title comes from the en_US bundle.
				if (locale == null)
					locale = new Locale("en", "US");
				ResourceBundle rb = ResourceBundle.getBundle(
						"com.obbelio.map.tools.annotation.annotation", locale);
				table
						.getMetadata()
						.add(
								"\\Identification\\Citation\\Citation Information\\Title",
								rb
										.getString("annotation.layerName"));
			}
			TableLayer tableLayer = new TableLayerImpl(annotationLayerName);
			getWorkspace().addTable(annotationLayerName, table);

			Geoset geoset = getWorkspace().getGeoset();
			geoset.insertNewLayer(tableLayer);

			// create the dataprovider
			TableInfoImpl tableInfo = new TableInfoImpl(
					"" + tableLayer.getLayerID(), CoordSys.longLatDatumless,
					new String[] { "id", "label" }, new int[] { 4, 7 }, 2,
					new int[] { 0 }, false);

			// Two columns, "id" and "label", with column 0 as the key, in a long/lat datumless
			// coordinate system.
			AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper(
					tableInfo);

			AnnotationTableDescHelper atdh = new AnnotationTableDescHelper(
					"" + tableLayer.getLayerID());
			LocalDataProviderRef dpr = new LocalDataProviderRef(dph);
			// MapJ layer named by the new geoset layer ID and inserted at index 0.
			FeatureLayer annotationLayer = (FeatureLayer) getMapJ().getLayers()
					.insertLayer(dpr, atdh, 0, tableLayer.getLayerID() + "");

			// The OM Label and the MapJ LabelProperties get the same expression, alignment,
			// offset, overlap and duplicate settings, so both views describe one labelling.
			Label label = new Label();

			// The fallback font applies only if the property was cleared after initializeMapJ set
			// its default.
			String mapBasicTextFont = getWorkspace().getProperty(
					"annotationTool.text.font", "Font (\"Arial\",0,12,0)");

			label
					.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_LEFT);

			label.setVerticalAlignment(LabelProperties.VERT_ALIGN_TOP);

			Font font = MapBasicStyleUtils.parseFont(mapBasicTextFont);

			label.setFont(font);
			label.setWith("label");
			label.setOffset(5);
			label.setPen(new Pen(1, 2, 0));
			label.setAuto(true);
			label.setDuplicates(true);
			label.setOverlap(true);

			tableLayer.setLabel(label);

			LabelProperties labelProps = annotationLayer.getLabelProperties();

			labelProps.setDuplicationAllowed(true);

			labelProps
					.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_LEFT);

			labelProps.setLabelExpression("label");

			labelProps.setOverlapAllowed(true);

			labelProps.setVerticalAlignment(LabelProperties.VERT_ALIGN_TOP);

			labelProps.setOffset(new DoublePoint(5, 5));

			// The rendition is built from the parsed font at the workspace screen resolution.
			labelProps.setRendition(RenditionUtil.createRendition(font,
					getWorkspace().getScreenResolution()));

			annotationLayer.setAutoLabel(true);
		}

		// The lookup goes through the geoset ID, so it works whether the layer was just created or
		// already existed.
		return (FeatureLayer) getMapJ().getLayers().get(
				"" + workspace.getGeoset().findLayerByName(annotationLayerName).getLayerID());

	}

	protected Operators operators = new Operators();

	public Operators getOperators() {
		return operators;
	}

	void setOperators(Operators newOperators) {
		operators = newOperators;
	}

	/**
	 * The "width" attribute wins only when "height" is set too. Otherwise the workspace
	 * "map.width" is used, then the "mapWidth" tool setting. Example: only a "width" attribute of
	 * "800" falls through to the workspace. A non-numeric value throws NumberFormatException.
	 */
	public int getMapWidth() {

		Workspace workspace = this.getWorkspace();

		int n = 640;

		// try to retrieve from engine attributes
		if (mapAttributes.containsKey("width")
				&& mapAttributes.containsKey("height")) {

			n = new Integer((String) mapAttributes.get("width")).intValue();

		} else if (workspace.getProperty("map.width") != null) {

			n = new Integer(workspace.getProperty("map.width"))
					.intValue();

		} else
			n = new Integer(Tools.getString("mapWidth")).intValue();

		return n;
	}

	/**
	 * Same precedence as getMapWidth, using "height", "map.height" and "mapHeight".
	 */
	public int getMapHeight() {

		Workspace workspace = this.getWorkspace();

		int n = 480;

		// try to retrieve from engine attributes
		if (mapAttributes.containsKey("width")
				&& mapAttributes.containsKey("height")) {

			n = new Integer((String) mapAttributes.get("height")).intValue();

		} else if (workspace.getProperty("map.height") != null) {

			n = new Integer(workspace.getProperty("map.height"))
					.intValue();

		} else
			n = new Integer(Tools.getString("mapHeight")).intValue();

		return n;
	}

	public void setAttribute(Object key, Object value) {
		this.mapAttributes.put(key, value);
	}

	public Object getAttribute(Object key) {
		return this.mapAttributes.get(key);
	}

	/**
	 * Only String keys are listed; other key types stay reachable through getAttribute.
	 */
	public Enumeration getAttributeKeys() {
		Object[] o = this.mapAttributes.keySet().toArray();
		Vector v = new Vector();
		for (int i = 0; i < o.length; i++) {
			if (o[i] instanceof String) {
				v.add(o[i]);
			}
		}
		return v.elements();

	}

	/**
	 * Constructs a copy of this view.
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone shares memTableMap, operators and modifCount's value with the
		// source; only the fields reassigned below become separate.
		MapWrapper mapWrapper = (MapWrapper) super.clone();
		// Copying the list keeps later selection events on either wrapper from changing the
		// other's keys.
		mapWrapper.selections = new ArrayList<PrimaryKey>(selections);

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Taken off the source before saving, so it is not written into the definition; the
			// source stays without it afterwards.
			getMapJ().getApplicationProperties().remove("workspace");

			getMapJ().saveMapDefinition(out);

			MapJ mapJ = new MapJ();

			// take the coord sys from the source mapj before loading the
			// definition
			mapJ.setDisplayCoordSys(getMapJ().getDisplayCoordSys());
			mapJ.setNumericCoordSys(getMapJ().getNumericCoordSys());
			// The coordinate systems are set before loading, and the loaded definition supplies
			// the layers.
			mapJ.loadMapDefinition(new ByteArrayInputStream(out.toByteArray()));

			mapWrapper.mapJ = mapJ;

			log.debug("mapj src num coordsys: "
					+ getMapJ().getNumericCoordSys().toMapBasicString());

			log.debug("mapj src dis coordsys: "
					+ getMapJ().getDisplayCoordSys().toMapBasicString());

			log.debug("mapj dest num coordsys: "
					+ mapJ.getNumericCoordSys().toMapBasicString());

			log.debug("mapj dest dis coordsys: "
					+ mapJ.getDisplayCoordSys().toMapBasicString());

			// Must copy derived tables!
			for (int i = 0; i < this.mapJ.getLayers().size(); i++) {
				FeatureLayer baseLayer = (FeatureLayer) this.mapJ.getLayers()
						.get(i);
				if (baseLayer.getQueryBuilder() != null) {

					FeatureLayer cloneLayer = (FeatureLayer) mapJ.getLayers()
							.get(baseLayer.getName());

					if (baseLayer.getTableDescHelper() instanceof XYTableDescHelper) {
						// index to insert layer at
						// we don't want the layer to be at the bottom
						int index = mapJ.getLayers().indexOf(
								cloneLayer.getName());

						FeatureLayer newLayer = (FeatureLayer) mapJ.getLayers()
								.insertLayer(baseLayer.getDataProviderRef(),
										baseLayer.getTableDescHelper(), index,
										baseLayer.getName());

						// copy the properties from the base layer
						newLayer
								.setLabelProperties(baseLayer
										.getLabelProperties());

						// Theme objects are added by reference, so source and copy share each
						// theme.
						for (int j = 0; j < baseLayer.getThemeList().size(); j++) {
							newLayer.getThemeList().add(
									baseLayer.getThemeList().elementAt(j));

						}

						newLayer.setEnabled(baseLayer.isEnabled());
						newLayer.setSelectable(baseLayer.isSelectable());
						newLayer.setZoomLayer(baseLayer.isZoomLayer());

						if (baseLayer.getMinZoom() != null)
							newLayer.setMinZoom(new Distance(baseLayer
									.getMinZoom()));

						if (baseLayer.getMaxZoom() != null)
							newLayer.setMaxZoom(new Distance(baseLayer
									.getMaxZoom()));

						newLayer.setAutoLabel(baseLayer.isAutoLabel());

						// Inserting at index pushed the loaded layer to index+1, which is the one
						// removed here.
						mapJ.getLayers().remove(index + 1);
						cloneLayer = newLayer;
					}

					cloneLayer.setQueryBuilder(baseLayer.getQueryBuilder());

				}
			}
		} catch (Exception e) {
			log.error("", e);
			throw new CloneNotSupportedException(e.getMessage());
		}

		mapWrapper.workspace = (Workspace) workspace.clone();

		// The map is copied shallowly, then each Cloneable value is replaced by the result of its
		// public clone method. A Locale is copied this way; a Long is shared. If reflection fails,
		// the error is logged and the original value stays.
		mapWrapper.mapAttributes = (HashMap) ((HashMap) mapAttributes).clone();
		Iterator it = mapWrapper.mapAttributes.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = mapWrapper.mapAttributes.get(key);
			if (value instanceof Cloneable) {
				try {
					Method method = value.getClass().getMethod("clone",
							(Class[]) null);
					if (method == null)
						continue;
					Object valueCopy = method.invoke(value, (Object[]) null);
					mapWrapper.mapAttributes.put(key, valueCopy);
				} catch (Exception e) {
					log.error("", e);
					continue;
				}
			}
		}
		it = null;

		// The source's listeners are not carried over. registerListeners runs after the fresh
		// holders are assigned, so anything it adds to them is kept.
		mapWrapper.renderListeners = new Vector();
		mapWrapper.propertyChangeSupport = new PropertyChangeSupport(mapWrapper);

		WorkspaceLoader.registerListeners(null, mapWrapper);

		return mapWrapper;

	}

	public void removeAttribute(Object key) {
		this.mapAttributes.remove(key);
	}

	public Locale getLocale() {
		Locale locale = (Locale) this.getAttribute("preferredLocale");

		if (locale == null) {

			// Splits the setting on "_" into language, country and variant; "fr_CA" gives
			// Locale("fr","CA",""). Missing parts stay empty and tokens past the third are
			// ignored.
			StringTokenizer st = new StringTokenizer(Tools
					.getString("locale.preferred"), "_");
			String params[] = { "", "", "" };

			for (int k = 0; k < params.length && st.hasMoreTokens(); k++)
				params[k] = st.nextToken();

			locale = new Locale(params[0], params[1], params[2]);
		}

		return locale;
	}

	/**
	 * Updated only by selectionChanged; clone gives the copy its own list.
	 */
	private List<PrimaryKey> selections = new ArrayList<PrimaryKey>();

	// geometry types: 1 point, 2 line, 3 region, 0 unknown
	static {
		// In addLayer a new layer goes above the first lower layer whose value is equal or higher,
		// so points gather above lines, lines above regions, and unknown types sit lowest.
		LAYER_GEOMETRY_PREF_ORDER.put(new Integer(1),
				new Integer(0));
		LAYER_GEOMETRY_PREF_ORDER.put(new Integer(2),
				new Integer(1));
		LAYER_GEOMETRY_PREF_ORDER
				.put(new Integer(3), new Integer(2));
		LAYER_GEOMETRY_PREF_ORDER.put(new Integer(0),
				new Integer(3));
	}

	/**
	 * Returns the live list, so caller changes affect this wrapper.
	 */
	public List<PrimaryKey> getSelectionsList() {
		return this.selections;

	}

	public void selectionChanged(SelectionEvent evt) {
		// The timestamp is recorded even for a null event.
		setAttribute("lastSelectionEventTime", new Long(System
				.currentTimeMillis()));

		if (evt != null) {

			// Added keys are appended, so a key can appear twice. Every other event name removes
			// all equal keys, and a null event clears the list.
			if (evt.getEventName().equals("FeatureAdded") || evt.getEventName().equals("FeatureSetAdded")) {
				log.debug("selectionChanged() adding items:"
						+ evt.getPrimaryKeys().length);

				selections.addAll(Arrays.asList(evt.getPrimaryKeys()));

			} else {

				log.debug("selectionChanged() removing items:"
						+ evt.getPrimaryKeys().length);

				selections.removeAll(Arrays.asList(evt.getPrimaryKeys()));
			}

		} else {
			log.debug("selectionChanged() flushing");

			selections.clear();

		}

		log.debug("selectionChanged() items:" + selections.size());
	}

	public SelectionTheme getOMSelectionTheme() {
		// Returns the first SelectionTheme in geoset order, or null when there is none.
		for (int i = 0; i < this.getWorkspace().getGeoset().size(); i++) {
			if (this.getWorkspace().getGeoset().layerAt(i) instanceof SelectionTheme) {
				return (SelectionTheme) this.getWorkspace().getGeoset()
						.layerAt(i);
			}
		}
		return null;

	}

	public Selection getSelectionObject() {

		SelectionTheme selectionTheme = this.getOMSelectionTheme();

		if (selectionTheme != null) {
			// The MapJ theme sits on the parent layer's MapJ layer, named by the OM theme's ID; a
			// missing layer or theme gives null.
			FeatureLayer flayer = (FeatureLayer) this
					.getMapJ()
					.getLayers()
					.get(
							selectionTheme.getParent().getLayerID() + "");

			if (flayer != null) {
				com.zalberio.theme.SelectionTheme selectionThemeMJ = (com.zalberio.theme.SelectionTheme) flayer
						.getThemeList().getTheme(
								"" + selectionTheme.getLayerID());
				if (selectionThemeMJ != null)
					return selectionThemeMJ.getSelection();
			}
		}
		return null;

	}

	public int getSelectionCount() {
		// Counts the MapJ selection, not the selections list, and gives 0 when there is no
		// selection object.
		Selection selection = this.getSelectionObject();
		if (selection != null)
			return selection.size();
		else
			return 0;
	}

	public long getLastSelectionEventTime() {
		Long time = (Long) this.getAttribute("lastSelectionEventTime");
		// -1 means no selection event has been recorded, or the attribute was removed.
		if (time == null)
			return -1;

		return time.longValue();
	}

}
