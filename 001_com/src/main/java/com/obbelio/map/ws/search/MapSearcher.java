/*
 * Finds the map features under a screen click and packages their attributes, and optionally their
 * geometry bounds, into a SearchResult with one LayerResult per layer that has hits. The
 * constructor resolves the map wrapper by key and fixes the locale, number format and date format
 * used to format values. Both public searchAtPoint methods lock the shared map wrapper and filter
 * the geoset's layers, skipping theme layers, hidden layers and layers outside their zoom range.
 * For each layer left, they call searchLayerAtPoint, which picks a point-containment or
 * buffered-rectangle search, walks the feature set, and builds column info once plus one feature
 * result per hit.
 */
package com.obbelio.map.ws.search;

import com.obbelio.map.graphics.HitCommand;
import com.obbelio.map.graphics.HitCommandFactory;
import com.obbelio.map.graphics.RegionHitCommand;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapSearcher {

	private static final Log log = LogFactory.getLog(MapSearcher.class);
	private MapWrapper mapWrapper;
	private WorkspaceProperties wsp;
	/**
	 * Passed to HitCommandFactory.create for every layer searched, so set it before searching.
	 */
	private int geometry=0;
	/**
	 * After construction this is never null unless the formatingLocale setting parses to null, so
	 * the locale checks in buildFeatureResult normally pass.
	 */
	private Locale locale=null;
	/**
	 * When true, buildFeatureResult attaches bounds and a reference point to each feature; it also
	 * sets the geometry flag on the query. The SearchConfig overload raises it temporarily and
	 * restores it afterwards.
	 */
	private boolean keepGeometryInfo;
	private NumberFormat numberFormat;
	private DateFormat dateformat;
	/**
	 * Captured by the sort comparator in getAllColumnNamesList to look up field display order.
	 */
	private Workspace workspace;


	public void setGeometryType(int geometry) {
		this.geometry=geometry;		
	}
	
	public void setKeepGeometryInfo(boolean keepGeometryInfo) {
		this.keepGeometryInfo = keepGeometryInfo;
	}

	/**
	 * A null locale means the default locale, unless the formatingLocale setting overrides it.
	 */
	public MapSearcher(String mapInstanceKey) throws Exception{
		this(mapInstanceKey, null);
	}
	
	public MapSearcher(String mapInstanceKey, Locale locale) throws Exception{
		this.mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		this.wsp = mapWrapper.getWorkspace().getProperties();
		this.workspace=mapWrapper.getWorkspace();
		// Locale must be set first because setNumberFormat and setDateFormat both read the locale
		// field.
		this.setLocale(locale);
		this.setNumberFormat();
		this.setDateFormat();
	}

	/**
	 * Searches every non-theme geoset layer that passes the workspace display flags, with no
	 * per-layer result limit. Columns are chosen from field-level flags.
	 */
	public SearchResult searchAtPoint(int mouseX, int mouseY) throws Exception {
		log.debug("searchAtPoint(int mouseX, int mouseY)");
		SearchResult result = new SearchResult();

		DoublePoint dp = new DoublePoint(mouseX, mouseY);
		QueryParams qp = new QueryParams(SearchType.entire, keepGeometryInfo, true, false, false, false);

		// The loop changes MapJ state (distance units, numeric coordinate system), so the wrapper
		// stays locked for the whole search to keep concurrent searches on the same map from
		// interleaving.
		synchronized (mapWrapper) {
			MapJ mapJ = mapWrapper.getMapJ();
			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			mapJ.setDistanceUnits(UnitFactory.createLinearUnit(geoset.getZoom().getUnit()));
			Layers mLayers = mapJ.getLayers();

			for (int i = 0; i < geoset.size(); i++) {

				if (geoset.layerAt(i) instanceof ThemeLayer) { // NOT SUPPORT
																// ThemeLayer
					continue;
				}

				TableLayer tableLayer = (TableLayer) geoset.layerAt(i);
				String wspKeyForLayer = "display.tool.com.obbelio.map.tools.info.client.InfoMapToolInfo.layer." + tableLayer.getLayerID(); // compatibility
				String wspKeyForLayer2 = "display.layer." + tableLayer.getLayerID() + ".tool.info"; // new
				// Both info keys must be absent or "true". The layer must be selectable or have
				// the newer key explicitly "true", because the third test defaults to "false". It
				// must be visible and, if zoom-limited, lie strictly inside the zoom range.
				// Example: a non-selectable layer 7 passes only when
				// display.layer.7.tool.info=true.
				if (wsp.getProperty(wspKeyForLayer, "true").equals("true")
						&& wsp.getProperty(wspKeyForLayer2, "true").equals("true") // new
						&& (tableLayer.isSelectable() || wsp.getProperty(wspKeyForLayer2, "false").equals("true")) 
						&& tableLayer.isVisible()
						&& (!tableLayer.isZoomLayer() || (mapJ.getZoom() > tableLayer.getZoomRange().getMin() && mapJ
								.getZoom() < tableLayer.getZoomRange().getMax()))) {

					// MapJ layers are keyed by the layer ID as a string.
					FeatureLayer mLayer = (FeatureLayer) mLayers.get("" + tableLayer.getLayerID());
					
					long t1= System.currentTimeMillis();					
					TableInfo tableInfo = mLayer.getTableInfo();
					long t2= System.currentTimeMillis();
					
					log.debug("=== TABLE INFO ON LAYER === (ms): " + (t2-t1));
					
					// This overload works in display coordinates; the SearchConfig overload uses
					// the layer table's coordinate system instead.
					mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

					List<String> listing = new ArrayList<String>(); ;
					if (tableInfo != null) {
					    for (int j = 0; j < tableInfo.getColumnCount(); j++) {
							// The per-field key display.layer.<id>.field.<col>.tool.info wins,
							// then the older InfoMapToolInfo per-field key, then the layer's
							// selectable flag. Example: on a selectable layer, a column with
							// neither key set is listed.
							if (!tableInfo.getColumnName(j).equals("MapInfo_ID")
									&&
									// compatibility
									wsp.getProperty("display.layer." + tableLayer.getLayerID()
											+ ".field." + tableInfo.getColumnName(j)
											+ ".tool.info", wsp.getProperty("display.tool.com.obbelio.map.tools.info.client.InfoMapToolInfo.layer." + tableLayer.getLayerID() + "." + tableInfo.getColumnName(j), tableLayer.isSelectable() + "")).equals("true")) {
								    listing.add(tableInfo.getColumnName(j));
								
								}
						
					    }
					}
				

					// The list only acts as a membership filter: output columns follow table
					// order. -1 disables the per-layer limit.
					LayerResult lr = searchLayerAtPoint(mapWrapper, tableLayer, mLayer, dp, qp, listing, -1);
					if (lr != null) {
						result.addLayerResult(lr);
					}
				} // skip layers not visible
			}
		}
		return result;
	}

	/**
	 * Searches only the layers named in the config, in config order, found by ID or else by name.
	 * Workspace display flags are not checked. A per-layer limit and a running total cap the
	 * results.
	 */
	public SearchResult searchAtPoint(int mouseX, int mouseY, SearchConfig config) throws Exception {
		log.debug("searchAtPoint(int mouseX, int mouseY, SearchConfig config)");
		SearchResult result = new SearchResult();

		DoublePoint dp = new DoublePoint(mouseX, mouseY);
		QueryParams qp = new QueryParams(SearchType.entire, config.isGeometry() || keepGeometryInfo, true, false, false, false);

		synchronized (mapWrapper) {
			// buildFeatureResult reports geometry when the config or the caller asks for it.
			boolean savedKeepGeometryInfo = keepGeometryInfo;
			// Geometry is needed when either the caller or the config asks for it. The field is
			// shared with buildFeatureResult, so it is restored in the finally block, including on
			// the early return.
			keepGeometryInfo = keepGeometryInfo || config.isGeometry();
			try {
			MapJ mapJ = mapWrapper.getMapJ();
			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			mapJ.setDistanceUnits(UnitFactory.createLinearUnit(geoset.getZoom().getUnit()));
			Layers mLayers = mapJ.getLayers();

			int counter = 0;
			log.debug("maxtotalResults="+config.getMaxTotalResults());
			
			for (LayerConfig lc : config.getLayers()) {

				LayerInterface tempLi = null;
				if (lc.getLayerId() != null) {
					log.debug("using layerid "+lc.getLayerId()+" from layerconfig to find layer interface");
					tempLi = geoset.findLayerByID(lc.getLayerId());
				} else {
					log.debug("using name "+lc.getName()+" from layerconfig to find layer interface");
					tempLi = geoset.findLayerByName(lc.getName());
				}
				if (tempLi == null) {
					continue;
				}

				if (tempLi instanceof ThemeLayer) { // NOT SUPPORT
													// ThemeLayer
					continue;
				}
				TableLayer tableLayer = (TableLayer) tempLi;

				// skip layers not visible
				if (!tableLayer.isVisible()) {
					continue;
				}
				// Same open zoom interval as the other overload: a zoom equal to either bound
				// skips the layer.
				if (tableLayer.isZoomLayer()
						&& (mapJ.getZoom() <= tableLayer.getZoomRange().getMin() || mapJ.getZoom() >= tableLayer
								.getZoomRange().getMax())) {
					continue;
				}

				FeatureLayer mLayer = (FeatureLayer) mLayers.get("" + tableLayer.getLayerID());
				mapJ.setNumericCoordSys(mLayer.getTableInfo().getCoordSys());

				// A null column list in the layer config means all columns, in ToolConfig order.
				List<String> columnList = lc.getColumnsName() != null ? Arrays.asList(lc.getColumnsName()) : null;
				if (columnList == null) {
					columnList = getAllColumnNamesList(tableLayer, mLayer);
				}

				int max = lc.getMaxResults();
				log.debug("maxResults="+max);
				// The limit shrinks to what remains of the total when the layer has no limit or
				// would overshoot. Example: total 10, counter 7, layer max 5 gives 7+5>10, so
				// max=3. A layer max of 0 also gives 3. With no total (<=0) the layer max is kept.
				if (config.getMaxTotalResults() > 0 && (lc.getMaxResults() <= 0 || (counter + lc.getMaxResults()) > config.getMaxTotalResults())) {
					max = config.getMaxTotalResults() - counter;
				}

				LayerResult lr = searchLayerAtPoint(mapWrapper, tableLayer, mLayer, dp, qp, columnList, max);
				if (lr != null) {
					result.addLayerResult(lr);
					counter += lr.getResults().length;
					// Layers after this one are skipped once the running count reaches the total.
					if (config.getMaxTotalResults() > 0 && counter >= config.getMaxTotalResults()) {
						return result;
					}
				}
			}

			} finally {
				keepGeometryInfo = savedKeepGeometryInfo;
			}
		}
		return result;
	}

	/**
	 * Queries all columns so attribute indexes match the result TableInfo; columnList only picks
	 * what is reported. Returns null when nothing is hit or no listed column exists. Search errors
	 * are logged and whatever was built so far is returned. The feature set is always disposed.
	 */
	private LayerResult searchLayerAtPoint(MapWrapper mapWrapper, TableLayer li, FeatureLayer mLayer, DoublePoint dp,
			QueryParams qp, List<String> columnList, int maxResults) throws Exception {

		List<String> allColumns = getAllColumnNamesList(li, mLayer);

		log.debug("searching... " + li.getName());

		LayerResult result = null;

		FeatureSet fs = null;
		try {

			// ----------------------
			// the hit command depends on the geometry
			// contained in the layer (e.g. LINE vs REGION)
			// ----------------------
			HitCommand hitCommand = null;
			try {
				long t1 = System.currentTimeMillis();
				// If creation fails, hitCommand stays null and the layer is searched like a
				// region, with every returned feature accepted.
				hitCommand = HitCommandFactory.create(mLayer,geometry);
				long t2 = System.currentTimeMillis();
				log.debug("=== HitCommandFactory.create === time(ms): " + (t2 - t1));
			}
			catch (Exception e) {
				log.warn("The geometry type is probably UNDEFINED, considering it like region, progably a grid...", e);
			}
			
						
			// Regions, or an unknown geometry, use point containment in numeric coordinates. Lines
			// and points use an MBR search over a pixel buffer around the click, scaled by screen
			// resolution, and isHit then confirms each candidate. qp is shared across layers in
			// one call, so setGeometry(true) stays on for later layers.
			if(hitCommand==null||hitCommand instanceof RegionHitCommand) {
			
			DoublePoint mapDp = mapWrapper.getMapJ().transformScreenToNumeric(dp);
			
			// AtPoint searches for containment
			qp.setSearchType(SearchType.entire);
												

			long t1 = System.currentTimeMillis();
			fs = mLayer.searchAtPoint(allColumns, mapDp, qp);
			long t2 = System.currentTimeMillis();
			log.debug("=== SEARCH AT POINT === time(ms): " + (t2 - t1));
			
			} else {
				// lines and points: search a buffer rectangle around the click
				qp.setGeometry(true);
				
				DoubleRect dRect=hitCommand.buildPointBuffer(dp.x, dp.y, hitCommand.getBufferRectangleSize(), mapWrapper.getWorkspace().getScreenResolution()) ;
				DoubleRect rectBufferNum=mapWrapper.getMapJ().transformScreenToNumeric(dRect) ;

				qp.setSearchType(SearchType.mbr);

				long t1 = System.currentTimeMillis();
				fs = mLayer.searchWithinRectangle(allColumns, rectBufferNum, qp);
				long t2 = System.currentTimeMillis();
				log.debug("=== SEARCH IN RECTANGLE === time(ms): " + (t2 - t1));
				
			}
			
			long t1 = System.currentTimeMillis();
			TableInfo ti = fs.getTableInfo();
			long t2 = System.currentTimeMillis();
			log.debug("=== TABLE INFO ON RESULT === time(ms): " + (t2 - t1));
			
			Table table = mapWrapper.getWorkspace().getTable(li.getName());
			Feature feature = null;
			// This flag lets the loop run after a failed read with a null feature: the body is
			// skipped and the next read is tried.
			boolean exceptionOnNextFeature = false;
			try {
				feature = fs.getNextFeature();
			} catch (Exception ex) {
				// a failed read does not end the loop; the next feature is tried
				exceptionOnNextFeature = true;
			}
			int counter = 0;
			while ((feature != null)||(exceptionOnNextFeature)) {
                if (feature!=null){
				
                	
                	log.debug("feature found");
				
                    // A null hitCommand accepts every feature the search returned.
                    if (hitCommand == null || hitCommand.isHit(mapWrapper, mLayer, feature, dp.x, dp.y)) {
					// first feature found for the layer?
					if (counter == 0) {

						String name = li.getName();
					
						String alias = table.getMetadata().get(
								"\\Identification\\Citation\\Citation Information\\Title");
						log.debug("alias for "+name+" is "+alias);
					
						alias = wsp.getProperty("display.layer." + li.getLayerID()+".alias",alias);
						log.debug("alias for "+name+" is "+alias);
							
						if (isEmpty(alias)) {
							alias = name;
						}

						result = new LayerResult(name, alias);
						log.debug("alias for "+name+" is "+result.getAlias());
						result.setLayerId(li.getLayerID()+"");
						result.setFeatureResultInfo(buildFeatureInfoResult(ti, li, fs, columnList));

						if (result.getFeatureResultInfo().getColumnsInfo().length == 0) {
							return null;
						}
					}

					result.addResultFeature(buildFeatureResult(ti, feature, columnList));
					
					counter++;

				}  else {
					// not hit by the click
					 log.debug("feature discarded");
				}

				// Checked only after a real feature; a maxResults of 0 or below never matches, so
				// the layer is unlimited.
				if (maxResults > 0 && counter == maxResults) {
					return result;
				}
                }
				try {
					feature = fs.getNextFeature();
					exceptionOnNextFeature = false;
				} catch (Exception ex) {
					// a single failed read does not end the loop; two failed reads in a row do
					if (exceptionOnNextFeature) {
						break;
					}
					feature = null;
					exceptionOnNextFeature = true;
				}
			}

		} catch (Exception ex) {
			log.debug("Error while searching the layer: " + li.getName(), ex);
		} finally {
			if (fs != null) {
				fs.dispose();
			}
		}

		return result;
	}

	/**
	 * Walks the table's columns in order and reports those in columnList. Dates (type 8) and
	 * numerics are wrapped with locale-formatted text; numerics also get StringUtil's rounded
	 * form. If reading an attribute fails, the warning is logged and the value object is still
	 * added, keeping positions aligned with the column info.
	 */
	private FeatureResult buildFeatureResult(TableInfo ti, Feature f, List<String> columnList) throws Exception {
		FeatureResult rf = new FeatureResult();
		for (int i = 0; i < ti.getColumnCount(); i++) {

			FeatureValueResult fvr = new FeatureValueResult();

			String name = ti.getColumnName(i);

			if (columnList.contains(name)) {
				Object attribute = null;
				try {
					Attribute att = f.getAttribute(i);
					
					fvr.setValue((att.isNull()) ? null : att.get());
					
					//dates...
					if (!att.isNull() && att.getType() == 8 &&  locale!=null) { //Date
						attribute=dateformat.format(att.getDate());
						fvr= new FeatureDateValueResult(attribute,fvr.getValue());
						
					}
					
					//numbers...
					else if (att.isNumeric() && locale!=null) {
						String number=numberFormat.format(att.getDouble());
						attribute=number;
						fvr= new FeatureNumericValueResult(attribute,fvr.getValue());
						((FeatureNumericValueResult)fvr).setFormattedRoundedValue(StringUtil.convertNumber(att.getDouble(), locale));
					}
				
				} catch (Exception ex) {
					log.warn("Not able to get attribute ["+i+"]: "+ex.getMessage(), ex);
				}

				rf.addFeatureValue(fvr);
			}

		}
		
		if (keepGeometryInfo) {
			FeatureGeometryInfo fgi = new FeatureGeometryInfo();
			fgi.setYmin(f.getGeometry().getBounds().ymin);
			fgi.setXmin(f.getGeometry().getBounds().xmin);
			fgi.setYmax(f.getGeometry().getBounds().ymax);
			fgi.setXmax(f.getGeometry().getBounds().xmax);
			fgi.setType(f.getGeometry().getType());
			
			// points keep their own coordinate, other geometries use the center of their bounds
			DoublePoint p;
			// Points report their own coordinate; other geometries report the center of their
			// bounds.
			if (fgi.getType() == Geometry.TYPE_POINT) { // point geometry
				PointGeometry pg = (PointGeometry) f.getGeometry();
				p = pg.getPoint(null);
			} else {
				p = f.getGeometry().getBounds().center();
			}
			
			fgi.setY(p.y);
			fgi.setX(p.x);
			
			rf.setFeatureGeometryInfo(fgi);
		}
		
		
		return rf;
	}

	/**
	 * Builds one ColumnInfo per listed column, in table order. The label comes from metadata,
	 * overridden by display.layer.<id>.field.<col>.alias. An empty label becomes null rather than
	 * falling back to the name.
	 */
	private FeatureInfoResult buildFeatureInfoResult(TableInfo ti, TableLayer li, FeatureSet fs, List<String> columnList)
			throws Exception {
		FeatureInfoResult rfi = new FeatureInfoResult();
		Table table = mapWrapper.getWorkspace().getTable(li.getName());

		rfi.setPrimaryKey(ti.getPrimaryKeyInfo());

		for (int i = 0; i < ti.getColumnCount(); i++) {
			String name = ti.getColumnName(i);
			String metadataKey = "\\Entity and Attribute Information\\" + name + "\\Attribute Label";
			if (columnList.contains(name)) {

				String alias = table.getMetadata().get(metadataKey);
				alias = wsp.getProperty("display.layer." + li.getLayerID()
						+ ".field." + name + ".alias", alias);

				if (alias != null && alias.length() == 0) {
					alias = null;
				}

				String type = ColumnInfo.findColumnTypeByMIType(ti.getColumnType(i));

				rfi.addColumnInfo(new ColumnInfo(name, alias, type));
			}

		}

		return rfi;
	}

	/**
	 * Lists every table column except MapInfo_ID, sorted by ToolConfig.getOrder for this layer.
	 * Collections.sort is stable, so columns with equal order keep table order. Returns an empty
	 * list when the layer has no table info.
	 */
	private List<String> getAllColumnNamesList(TableLayer li, FeatureLayer mLayer) throws Exception {



		TableInfo tableInfo = mLayer.getTableInfo();
		List<String> listing = new ArrayList<String>(); ;
		if (tableInfo != null) {
		    for (int i = 0; i < tableInfo.getColumnCount(); i++) {
				if (!tableInfo.getColumnName(i).equals("MapInfo_ID")){						
				    listing.add(tableInfo.getColumnName(i));
				
				}
		    }
		}
	    // The anonymous comparator reads the workspace through this final local.
	    final Workspace temp=workspace;
	    
	    Collections.sort(listing, new Comparator<String>(){

			public int compare(String o1, String o2) {
				return ToolConfig.getOrder(o1, li.getLayerID(),temp) - ToolConfig.getOrder(o2,li.getLayerID(), temp);
			}
		});
        
		return listing;
		
	   
	}

	/**
	 * Returns true for null or the zero-length string; whitespace counts as non-empty.
	 */
	public static boolean isEmpty(String value) {
		if (value == null || value.equals(""))
			return true;
		return false;
	}



	//------------------------//
	// INTERNATION AND FORMAT //
	//------------------------//
	private void setLocale(Locale locale) {
		// A null argument falls back to the JVM default locale. A non-empty formatingLocale
		// setting from Tools then overrides either one.
		this.locale=locale;
		if(locale==null)
			this.locale=Locale.getDefault();
		if(!Tools.getString("formatingLocale", "").equals(""))
			this.locale=Tools.getLocaleFromString(Tools.getString("formatingLocale", ""));
		
	}
	
	private void setNumberFormat() {
		
		// Used for the formatted text of numeric attributes.
		numberFormat=NumberFormat.getInstance(locale);
		

	}
	
	private void setDateFormat() {
		// The short style is used for the formatted text of date attributes.
		dateformat=DateFormat.getDateInstance(DateFormat.SHORT, locale);
		
		
	}

}
