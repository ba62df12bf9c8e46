package com.obbelio.map.tools.find;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.servlets.Command;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Searches the selected layers of a map for a text. Builds an XML document of the matching
 * features, with their attributes, bounds, zoom and the columns that matched, limited to a window
 * of hits.
 */
public class AdvancedSearchCommand implements Command {

	private static final Log log = LogFactory.getLog(AdvancedSearchCommand.class);

	/**
	 * This string data constant specifies that the search type is that the
	 * search string must be contained somewhere in the candidate string to be
	 * considered a hit.
	 */
	public static final String MODE_CONTAINS = "contains";

	/**
	 * This string data constant specifies that the search type is that the
	 * search string must equal exactly the candidate string to be considered a
	 * hit.
	 */
	public static final String MODE_EQUALS = "equals";

	/** store the text for which we're searching */
	protected String text;

	/**
	 * MODE_CONTAINS or MODE_EQUALS specifies whether to search for an exactly
	 * equal string, or for a string that is contained in a candidate.
	 */
	protected String mode = MODE_CONTAINS;

	/** holds the Map from which we'll be searching */
	protected MapWrapper mapWrapper;

	private Locale locale = null;


	/**
	 * Count of the last hit written; the search stops after counting one more.
	 */
	private int endRecord = 10;
	
	
	private HttpServletRequest req;
	/**
	 * The selected fields, each given as "layerID:columnIndex".
	 */
	private HashSet fieldsNameSelect = null;
	
	
	/**
	 * The names of the selected layers.
	 */
	private HashSet tableNameSelect = null;
	
	/**
	 * the document object
	 */
	private Document document = null;
	
	/**
	 * The index of the current feature catched.
	 */
	private int record = 0;
	
	/**
	 * The first record to get in the list of feature. 0 by default.
	 */
	private int begin = 0;
	
	/** Tags used in the XML tree */
	public static String TAG_FEATURE_SETS = "FeatureSets";

	public static String TAG_TABLE_FEATURE_SET = "TableFeatureSet";

	public static String TAG__FEATURE = "Feature";

	public static String TAG__IDENTIFIER = "Identifier";

	public static String TAG__KEY = "Key";

	public static String TAG__ATTRIBUTES = "Attributes";

	public static String TAG__ATTRIBUTE = "Attribute";

	public static String TAG__FIELD = "field";

	public static String TAG__VALUE = "Value";

	public static String TAG_TABLE_NAME = "tableName";

	public static String TAG_X = "x";

	public static String TAG_Y = "y";

	public static String TAG_ZOOM = "zoom";

	public static String TAG_RESULT = "result";

	public static String TAG_POINT = "point";

	public static String TAG_HITS = "Hits";

	public static String TAG_HIT = "Hit";

	public static String TAG_ATTRIBUTE_NAME = "attributeName";

	
	/**
	 * Perform the map search, and append the results to the XML document.
	 */
	public void doSearch() throws Exception {
		
		
		//	lock the mapJ
		synchronized (mapWrapper) {

			MapJ mapJ = mapWrapper.getMapJ();
			mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

			mapJ.getDistanceUnits();
			mapJ.getDisplayCoordSys();
			mapJ.getBounds();

			
			
			Layers layers = null;
			layers = mapJ.getLayers();

			

			FeatureLayer layer = null;
			TableInfo tableInfo;

			int numLayers = layers.size();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			dbf.newDocumentBuilder();
			// Each search starts a new document, replacing any set through setDocument.
			document = dbf.newDocumentBuilder().newDocument();
			Element featurestSetElement = document.createElement(TAG_FEATURE_SETS);
			featurestSetElement.setAttribute("search", text);
			document.appendChild(featurestSetElement);
			
			for (int c = 0; c < numLayers; c++) {

				// Every map layer must be a FeatureLayer. Any other kind ends the search with a
				// ClassCastException, which this loop does not catch.
				layer =  (FeatureLayer) layers.get(c);
				
				Vector vector = new Vector();
				
				tableInfo = layer.getTableInfo();
				int numCols = -1;
				if (tableInfo != null) {

					try {
						String layerID = layer.getName();
						
						// Layers are matched by name. A null selection set throws here and is only
						// logged, so no layer is searched.
						if (! tableNameSelect.contains(layerID)) {
							// ne retient que les couches qui ont été selectionnées
							continue;
						}
						
						// record counts hits across all layers and is not reset here. Once it
						// passes endRecord, the remaining layers are not searched.
						if (record == endRecord + 1) {
							return;
						}
						searchInTable(tableInfo, layer, mapWrapper.getWorkspace());
					
					} catch (Exception e) {
						log.error("", e);
					}

				}

				Vector vectorColumnName = vector;
				String column = null;

				Feature feature = null;
				String tmp = null;
				Geometry geo = null;
				FeatureSet fs = null;
			}

		}// synchronized

	}


	private void searchInTable(TableInfo tableInfo, FeatureLayer layer, Workspace wor)
			throws Exception {

		int columnCount = tableInfo.getColumnCount();
		
		LayerInterface lay = wor.getGeoset().findLayerByID(layer.getName());
		String layerID;
		layerID = String.valueOf(lay.getLayerID());

		
		
		Vector vector = new Vector();
		
		for (int i = 0; i < columnCount; i++) {			
			// Only columns the find tool shows for this layer are fetched and compared.
			if (com.obbelio.map.tools.display.ToolConfig.isVisible(tableInfo
					.getColumnName(i), layer.getName(), FindMapToolInfo.class, wor)) {
				vector.add(tableInfo.getColumnName(i));
			}
		}

		Feature feature = null;
		String tmp = null;
		Geometry geo = null;
		FeatureSet fs = null;

		try {

			// An attribute query is built only for an exact search on a single selected field.
			// Every other case fetches all rows and filters them in searchInFeature, which applies
			// the text comparison in both cases.
			if (mode.equals(MODE_EQUALS) && fieldsNameSelect.size()==1) {

				List attNames = new ArrayList();
				List attOperators = new ArrayList();
				List attTuples = new ArrayList();

				Iterator<String> iter = fieldsNameSelect.iterator();
				
				String indexStr = iter.next();
				// The text after the first colon is the position among the columns the find tool
				// shows, so "roads:3" selects the fourth of them.
				int index = Integer.parseInt(indexStr.substring(indexStr.indexOf(":")+1));
					
				String columnName =	(String) vector.elementAt(index);
				attNames.add(columnName);
				attOperators.add(AttOperator.eq);

				AttTuple tuple = new AttTuple();
				int colType = tableInfo.getColumnType(tableInfo.getColumnIndex(columnName));
				Attribute attribute = null;
				boolean isIndexed = false;
				try {
					// The index flag is only read for TAB tables held as a PersistentTable. Any
					// failure while reading it leaves the column treated as not indexed, which
					// sends a type 7 column to the search-all branch.
					if (layer.getTableDescHelper() instanceof TABTableDescHelper) {

						Table table = wor.getTable(wor.getGeoset().findLayerByID(layer.getName()).getName());
						
						if (table instanceof PersistentTable) {
							
							ColumnDefinition cdf[] = ((PersistentTable)table).getMapInfoTable().getColumnsDefinition();
							for (int i = 0; i < cdf.length; i++) {
								// Column names are compared ignoring case.
								if (cdf[i].getName().equalsIgnoreCase(columnName)) {
									if (cdf[i].getIndexed()) {
										isIndexed = true;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					log.error("", e);
					isIndexed =	false;
				}
				
				// column types 3 and 4 are searched as integers, type 7 as text when indexed
				if (colType == 3
						|| colType == 4
						|| (colType == 7 && isIndexed==true)) {
				
					if (colType == 3
							|| colType == 4) {
						try {
							// Text that is not an integer is still searched, as a string
							// attribute.
							attribute = new Attribute(Integer.parseInt(text));
						} catch (NumberFormatException numberformatexception) {

							attribute = new Attribute(text);
						}
					} else if (colType == 7) 
						attribute = new Attribute(text);
					
					tuple.add(attribute);
					attTuples.add(tuple);

					List columns = Arrays.asList(vector.toArray(new String[vector
							.size()]));

					//tenir compte du filtre sur les champs cherchables

					fs = layer
							.searchByAttributes(columns, attNames, attOperators,
									attTuples, new QueryParams(true,
											false, true, true, false,
											SearchType.entire));
				} else {
					
					//selectionner tous les enregistrement de la table  
					fs = layer
							.searchAll(vector, new QueryParams(true, false, true,
									true, false, SearchType.entire));
					
				}

			} else {

				//selectionner tous les enregistrement de la table  
				fs = layer
						.searchAll(vector, new QueryParams(true, false, true,
								true, false, SearchType.entire));
		
			}
				
			
			boolean find = false;
			// With no visible column nothing is scanned, so the layer adds no hits.
			if (vector.size() > 0) {
				
				while ((feature = fs.getNextFeature()) != null) {
					find =searchInFeature(fs.getTableInfo(), feature, vector, layer
							.getName(), wor);
					
					if (find) {
						record++;
					}
					
					// Stops on the hit that follows the last one written; see searchInFeature.
					if (record == endRecord + 1) {
						break;
					}
				}
			}
			
		} catch (Exception e) {
			log.error("", e);
		} finally {
			if (fs != null)
				fs.dispose();
		}
	}

	private boolean searchInFeature(TableInfo tableInfo, Feature feature,
			Vector vector, String layerID, Workspace wor) {

		boolean find = false;

		boolean flag = true;

		try {
			Element featureElement = null;
			Element tableFeatureSetElement = null;
			Element identifierElement = null;
			Element attributes = null;
			Element hitsElement = null;
			boolean equalsMode = mode
			.equals("equals");
			String tmpText = this.text.toUpperCase();
			for (int f = 0; f < vector.size(); f++) {
				int columnIndex = tableInfo.getColumnIndex((String) vector
						.elementAt(f));
				
				
				// Keys have the form "layerID:columnIndex", the same form parsed in searchInTable.
				if (fieldsNameSelect.contains(layerID +":"+columnIndex)) {

					// Attributes are read by position f because the feature set was fetched with
					// vector as its column list. columnIndex, looked up by name in the result's
					// table info, is what the selected-field keys refer to.
					Attribute attribute = feature.getAttribute(f);
					String tmp = attribute.toString().toUpperCase();
					String forInsertInXML = null;
					
					
					int columnType = tableInfo.getColumnType(f);
					// column types 5, 6 and 9 accept a comma as decimal separator
					if(			columnType == 9
							|| 	columnType == 6
							|| 	columnType == 5) {
						tmpText = this.text.toUpperCase().replaceAll(",", ".");
					} else {
						tmpText = this.text.toUpperCase();
					}					
					// The formatted value goes into the XML, while the comparison uses the raw
					// toString value.
					forInsertInXML = MapJUtil.format(attribute, columnType);

					
					tmp = tmp.trim().toUpperCase();
					tmpText = tmpText.trim().toUpperCase();
					// && binds tighter than ||. Equals mode compares the whole trimmed values
					// ignoring case. Contains mode looks for the text anywhere, so "main" finds
					// "MAIN ST".
					if (equalsMode && tmp.equalsIgnoreCase(tmpText)
							|| ((!equalsMode) && (tmp
									.indexOf(tmpText) != -1))) {

						find = true;

						// Only hits whose running count lies between begin and endRecord are
						// written. With begin 0 and endRecord 10, counts 0 to 9 give ten Feature
						// elements. The eleventh hit returns below unwritten, the caller raises
						// record to 11 and the scan stops, so a final count of endRecord + 1 shows
						// that more hits exist than were written.
						if (record >= begin
								&& record <= endRecord + 1) {

							if (record == endRecord)
								return find;

							// Elements are created on the first hit in a feature only. Features
							// without a hit add nothing, and further hits in the same feature only
							// add a Hit element.
							if (tableFeatureSetElement == null) {
								String layerName = com.obbelio.map.tools.display.ToolConfig.getAlias(layerID, wor);
								
								if (layerName == null) {
									LayerInterface layerI = wor.getGeoset().findLayerByID(layerID);
									layerName = layerI.getName();
								}
								
								tableFeatureSetElement = getTableFeatureSet(layerName);
								tableFeatureSetElement.setAttribute(
										TAG_TABLE_NAME, layerName);
							}
							

							// The feature id is the hit count before this feature, so ids keep
							// rising across layers.
							if (featureElement == null) {
								featureElement = insertFeature(tableFeatureSetElement,
										record);
								insertZoomAndPoint(featureElement, feature
										.getGeometry());
							}

							if (attributes == null) {

								attributes = insertAttributes(featureElement,
										feature, tableInfo, wor, layerID);

							}

							if (identifierElement == null) {

								identifierElement = insertIdentifierElement(
										tableInfo, featureElement, feature);
							}
							
							
							if (hitsElement == null) {
								hitsElement = document
										.createElement(TAG_HITS);
								featureElement.appendChild(hitsElement);
							}
							
							String columnName = null;
							String nativeColumnName = vector
									.elementAt(f)
									+ "";
							  
							columnName = com.obbelio.map.tools.display.ToolConfig.getAlias(nativeColumnName, layerID, wor);
							  
							if (columnName == null || columnName.length() == 0) {
								columnName = nativeColumnName;
							}

							insertHitElement(hitsElement, forInsertInXML, columnName);
							find = true;
						}
					}
				}
			}

		} catch (Exception e) {
			log.error("", e);
		}
		return find;
	}

	private void insertFeature() {

	}

	/**
	 * This uses the XML API to create a simple hit for a particular field value
	 */
	private void insertHitElement(Element hitsElement, String value,
			String attributeName) {
		Element el = document.createElement(TAG_HIT);
		el.setAttribute(TAG_ATTRIBUTE_NAME, attributeName);
		el.setAttribute(TAG__VALUE, value);
		hitsElement.appendChild(el);
		
	}

	/**
	 * This uses the XML API to create a feature identifier element and all of
	 * its key children
	 */
	private Element insertIdentifierElement(TableInfo tableInfo,
			Element featureElement, Feature feature) throws Exception {
		Element identifierElement = document.createElement(TAG__IDENTIFIER);
		int[] att = tableInfo.getPrimaryKeyInfo();

		// A MapInfo_ID key gives a single Key taken from that key column. Otherwise one Key is
		// written per key column, using the attributes at the primary key positions in order.
		String key = tableInfo.getColumnName(att[0]);
		if ("MapInfo_ID".equals(key)) {
			Element keyElement = document.createElement(TAG__KEY);
			keyElement.setAttribute("value", feature.getAttribute(att[0])
					.toString());
			identifierElement.appendChild(keyElement);
		} else {

			int type;
			for (int c = 0; c < att.length; c++) {

				Element keyElement = document.createElement(TAG__KEY);

				type = tableInfo.getColumnType(att[c]);
				// Format the key value, and then add it to the element

				String attributeValue = MapJUtil.format(feature
						.getAttribute(att[c]), type);

				keyElement.setAttribute("value", attributeValue);
				identifierElement.appendChild(keyElement);
			}
		}
		featureElement.appendChild(identifierElement);
		return identifierElement;

	}

	/**
	 * This uses the XML API to create an attributes element and all of its
	 * attribute children
	 */
	private Element insertAttributes(Element featureElement, Feature feature,
			TableInfo tableInfo, Workspace wor, String layerID)
			throws Exception {
		Element attributesElement = document
				.createElement(TAG__ATTRIBUTES);

		int type;
		for (int c = 0; c < feature.getAttributeCount(); c++) {

			// The MapInfo_ID column is never listed among the attributes.
			if (!"MapInfo_ID".equals(tableInfo.getColumnName(c))) {
				String columnName = null;
				String nativeColumnName = tableInfo.getColumnName(c) + "";
				
				columnName = com.obbelio.map.tools.display.ToolConfig.getAlias(nativeColumnName, layerID, wor);
				
				if (columnName == null || columnName.length() == 0) {
					columnName = nativeColumnName;
				}

				type = tableInfo.getColumnType(c);
				// Format the attribute value, and then add it to the element

				String attributeValue = MapJUtil.format(feature
						.getAttribute(c), type);
				Element attributeElement = document
						.createElement(TAG__ATTRIBUTE);
				attributeElement.setAttribute(TAG__FIELD, columnName);
				attributeElement.setAttribute(TAG__VALUE, attributeValue);
				attributesElement.appendChild(attributeElement);
			}
		}
		featureElement.appendChild(attributesElement);
		return attributesElement;
	}

	private Element insertFeature(Element tableFeatureSetElement, int record) {
		Element featureElement = document.createElement(TAG__FEATURE);
		featureElement.setAttribute("id", record + "");
		tableFeatureSetElement.appendChild(featureElement);
		return featureElement;
	}

	private void insertZoomAndPoint(Element featureElement, Geometry geom)
			throws Exception {
		/* update the zoom and the center point */
		MapJ mapj = mapWrapper.getMapJ();
		mapj.setNumericCoordSys(mapj.getDisplayCoordSys());

		// Bounds and distance units are saved so the finally block can put back the map view that
		// the zoom computation changes.
		DoubleRect actualBound = mapj.getBounds();
		LinearUnit actualDistanceUnit = mapj.getDistanceUnits();
		try {

			double zoom = mapj.getZoom();
			// A label point is preferred for points. For lines, the middle of the first point list
			// replaces it.
			DoublePoint p = geom.getLabelPoint(null);

			switch (geom.getType()) {
			// point geometry
			case Geometry.TYPE_POINT:
				/* Without a label point, use the point itself */
				if (p == null) {

					PointGeometry pgeom = (PointGeometry) geom;
					p = pgeom.getPoint(null);
				}
				break;

			// line geometry: take the middle of the first point list
			case Geometry.TYPE_LINE:

				VectorGeometry vgeom = (VectorGeometry) geom;
				int nb = vgeom.getPointListCount();

				PointList pl = vgeom.getNextPointList();
				if (pl != null) {
					nb = pl.getPointCount();
					// With an even count the midpoint of the two middle vertices is used: for 4
					// points, middle is 1, one point is skipped and points 2 and 3 are averaged.
					// With an odd count the middle vertex itself is taken: for 5 points two are
					// skipped and the third is read. Only the first point list is used.
					if ((nb % 2) == 0) {
						int middle = (nb / 2) - 1;
						double[] points = new double[4];
						for (int i = 0; i < middle; i++) {
							pl.getNextPoints(points, 0, 1);
						}
						pl.getNextPoints(points, 0, 2);
						double x = points[0] + ((points[2] - points[0]) / 2);
						double y = points[1] + ((points[3] - points[1]) / 2);
						p = new DoublePoint(x, y);
					} else {
						int middle = (nb / 2);
						double[] points = new double[2];
						for (int i = 0; i < middle; i++) {
							pl.getNextPoints(points, 0, 1);
						}
						pl.getNextPoints(points, 0, 1);
						p = new DoublePoint(points[0], points[1]);
					}
				}
				// now zoom
				mapj.setBounds(vgeom.getBounds());
				// The zoom written is the one the map takes when fitted to the geometry's bounds.
				// For points the current zoom is kept.
				zoom = mapj.getZoom();

				break;
			// region geometry
			case Geometry.TYPE_REGION:

				// now zoom
				vgeom = (VectorGeometry) geom;
				mapj.setBounds(vgeom.getBounds());
				zoom = mapj.getZoom();

				break;

			default:
				break;
			}

			// When no point was found, the centre of the geometry's bounds is used.
			if (p == null) {
				p = geom.getBounds().center();
			}

			Element xMin = document.createElement("xMin");
			xMin.appendChild(document.createTextNode(geom.getBounds().xmin
					+ ""));
			featureElement.appendChild(xMin);
			
			Element xMax = document.createElement("xMax");
			xMax.appendChild(document.createTextNode(geom.getBounds().xmax
					+ ""));
			featureElement.appendChild(xMax);
			
			Element yMin = document.createElement("yMin");
			yMin.appendChild(document.createTextNode(geom.getBounds().ymin
					+ ""));
			featureElement.appendChild(yMin);
			
			Element yMax = document.createElement("yMax");
			yMax.appendChild(document.createTextNode(geom.getBounds().ymax
					+ ""));
			featureElement.appendChild(yMax);
			
			
			// zoom
			Element zoomElement = document.createElement(TAG_ZOOM);
			zoomElement.appendChild(document.createTextNode(zoom + ""));
			featureElement.appendChild(zoomElement);

			// Point
			Element pointElement = document.createElement(TAG_POINT);
			featureElement.appendChild(pointElement);

			String centerX = p.x + "";
			Element xElement = document.createElement(TAG_X);
			xElement.appendChild(document.createTextNode(centerX));
			pointElement.appendChild(xElement);

			String centerY = p.y + "";
			Element yElement = document.createElement(TAG_Y);
			yElement.appendChild(document.createTextNode(centerY));
			pointElement.appendChild(yElement);

		} finally {
			mapj.setNumericCoordSys(mapj.getDisplayCoordSys());
			mapj.setDistanceUnits(actualDistanceUnit);
			mapj.setBounds(actualBound);
		}
	}

	private Element getTableFeatureSet(String tableName) {
		Element el = document.createElement(TAG_TABLE_FEATURE_SET);
		el.setAttribute(TAG_TABLE_NAME, tableName);
		
		// Reuses a TableFeatureSet of the same name, ignoring case, among the root's children so
		// each layer appears once. The element built above is then dropped without being appended.
		NodeList nl = document.getFirstChild().getChildNodes();

		boolean flag = true;
		for (int c = 0; c < nl.getLength(); c++) {
			Element element = (Element) nl.item(c);
			
			if (tableName.equalsIgnoreCase(element.getAttribute(TAG_TABLE_NAME))) {
				el = element;
				flag = false;
				break;
			}
		}

		if (flag) {
			document.getFirstChild().appendChild(el);
		}
		return el;

	}

	
	@Override
	public void execute() throws Exception {
		if (!isReadyToCallExecute()) {
			// With the implementation below, which always returns true, this never throws.
			throw new IllegalAccessError("Not ready to execute.");
		}

		/* warning this method appends the items xml to document */
		
		doSearch();
	}

	 /**
	 * Returns the names among the given columns for which an attribute search
	 * on the layer succeeds.
	 * 
	 * @param layer
	 *            the layer to search
	 * @param columnName
	 *            the column names to try
	 * 
	 * @return vector of searchable columns
	 * @throws Exception
	 */	
	public Vector getColumnIndexedByLayer(FeatureLayer layer,
			Enumeration columnName) throws Exception {

		Vector vector = new Vector();
		String tmp = null;
		FeatureSet fs = null;
		while (columnName.hasMoreElements()) {
			try {
				tmp = (String) columnName.nextElement();
				// A trial search for the value "0" tells whether the column accepts an attribute
				// search. Columns that throw are logged and left out.
				fs = layer.searchByAttribute(null, tmp,
						new Attribute("0"), new QueryParams(false, false, false,
								false, false, SearchType.entire));
				vector.add(tmp);
				fs.dispose();
			} catch (Exception e) {
				log.error("", e);
			}
		}

		return vector;
	}

	public int getHowManyFeature() {
		return record;
	}

	/**
	 * @returns the MapWrapper object the command will use to peform its
	 *          function.
	 */
	protected MapWrapper getMapWrapper() {
		return mapWrapper;
	}

	/**
	 * Return the text for which we're searching.
	 */
	protected String getText() {
		return text;
	}

	@Override
	public boolean isReadyToCallExecute() {
		return true;
	}

	/**
	 * 
	 * isSearchable controls whether the tool should be available on a given
	 * layer based on its visibility and whether it is selectable
	 * 
	 * @param layers A current Geoset;
	 * 
	 */
	public boolean isSearchable(Geoset layers, String layer) {
		LayerInterface temp = null;
		temp = layers.findLayerByID(layer);
		// Unknown IDs and layers that are not TableLayers are never searchable.
		if (temp != null) {
			if (!(temp instanceof TableLayer))
				return false;
		}
		if (temp != null) {
			return temp.isVisible() && ((TableLayer) temp).isSelectable();
		}
		return false;
	}

	@Override
	public void reset() {

	}

	/** Set the current locale for results. */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/** Set the MapWrapper that this command will use for all queries */
	public void setMapWrapper(MapWrapper newMapWrapper) {
		this.mapWrapper = newMapWrapper;
	}

	/**
	 * Specify the text for which we're searching. This text must not be an
	 * empty string.
	 */
	public void setText(String newText) {
		// Null is accepted; only an empty string is rejected.
		if (newText != null && newText.length() == 0) {
			throw new IllegalArgumentException(
					"Search text may not be empty string.");
		}
		this.text = newText;
	}

	/**
	 * @return Returns the selected fields.
	 */
	public HashSet getFieldsName() {

		return fieldsNameSelect;		
	}

	/**
	 * @param fieldsNameSelect The selected fields to set.
	 */
	public void setFieldsName(HashSet fieldsNameSelect) {
		this.fieldsNameSelect = fieldsNameSelect;
	}

	/**
	 * @return Returns the selected layer names.
	 */
	public HashSet getLayerIDSelect() {
		return tableNameSelect;
	}

	/**
	 * @param tableNameSelect The selected layer names to set.
	 */
	public void setLayerIDSelect(HashSet tableNameSelect) {
		this.tableNameSelect = tableNameSelect;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	/**
	 * @return the endRecord
	 */
	public int getEndRecord() {
		return endRecord;
	}

	/**
	 * @param endRecord the endRecord to set
	 */
	public void setEndRecord(int endRecord) {
		this.endRecord = endRecord;
	}


	/**
	 * @return the record
	 */
	public int getRecord() {
		return record;
	}

	/**
	 * @param record the record to set
	 */
	public void setRecord(int record) {
		this.record = record;
	}

	/**
	 * @return the begin
	 */
	public int getBegin() {
		return begin;
	}

	/**
	 * @param begin the begin to set
	 */
	public void setBegin(int begin) {
		this.begin = begin;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * @return the mode
	 */
	public String getMode() {
		return mode;
	}

}
