package com.obbelio.map.tools.layers;

import com.obbelio.map.loader.ThematicBuilder;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.util.LayerOverrideUtil;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.servlets.Command;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.ThemeList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages the functionality of the LayerControl command.
 */
public class LayerControlCommand implements Command {
	
	private static final Log log = LogFactory.getLog(LayerControlCommand.class);
	
	/*
	 * The ids of the layers
	 * that the user wants the legends to be displayed.
	 */
	private Integer [] legendsToDisplay = null;
	/*
	 * This variable is the MapWrapper that is being managed
	 * by this instance of LayerControlComand.
	 */ 
	private MapWrapper mapWrapper = null;	
	public static final String STYLE_SEPARATOR = "&&";	

	/**
	 * This method in this implementation does not do anything.
	 * It is necessary to override it in order for an instance of
	 * this class to be executed.
	 */
	public void execute() throws Exception {

		//nothing.

	}

	public boolean isReadyToCallExecute() {
		return true;
	}

	public void reset() {

	}

	/**
	 * This method accepts a parameters a string with the ids of the layers that the user wants to display
	 * the legend of.  It parses it and places the ids in an array.
	 * @param legendsString
	 */
	public void setLegendsToDisplay(String legendsString) {
		// A null value or the literal text "null" means no legends, which leaves an empty array.
		if ( legendsString == null || legendsString.equals("null") )
			legendsString="";
		StringTokenizer st = new StringTokenizer(legendsString, ",");
		// The array is sized by countTokens, and StringTokenizer skips empty tokens, so "3,,5"
		// gives two IDs. A non-numeric token throws NumberFormatException.
		legendsToDisplay = new Integer [st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			legendsToDisplay[i] = Integer.valueOf(st.nextToken());
		}
	}

	/**
	 * This method allows the caller to know if the legend for a particular layer should be displayed.
	 * @param layerID
	 * @return
	 */
	public boolean isLegendToDisplay(int layerID) {

		boolean b = false;
		// setLegendsToDisplay must have run first, since the array starts out null.
		for (int i = 0; i < legendsToDisplay.length;i++) {
			if (legendsToDisplay[i].intValue() == layerID) {
				b = true;
				break;
			}
		}
		return b;

	}

	/**
	 * This method gets the name to be displayed for a particular layer on the left panel.
	 * @param li
	 * @param mapWrapper
	 * @return
	 */
	public String getLayerName(LayerInterface li, MapWrapper mapWrapper) {
		// Names longer than 40 characters keep their first 39 and gain "...", so a 41-character
		// name comes back 42 characters long.
		String layerName;
		Workspace workspace = mapWrapper.getWorkspace();
		//If it's not a thematic layer
		if (!(li instanceof ThemeLayer)) {
			// Non-thematic layers use the configured alias when it is non-empty, and their own
			// name otherwise.
			String alias = ToolConfig.getAlias(li.getLayerID(), workspace);
			if (alias == null || alias.equalsIgnoreCase("") )
				layerName = li.getName();
			else
				layerName = alias;
		}
		else {
			// Theme layers are named by ThematicBuilder in the locale stored under
			// "preferredLocale".
			layerName = ThematicBuilder.getThemeName((ThemeLayer)li, (Locale)mapWrapper.getAttribute("preferredLocale"), workspace);
		}
		//If the name is too large cut it off.
		if ( layerName.length() > 40)
			layerName = layerName.substring(0, 39) + "..."; 
		return layerName;
	}

	/**
	 * This method checks to see if the labels for a particular layer are set to be 
	 * automatically displayed.
	 * @param li
	 * @return true if the labels are set to automatically display. false otherwise.
	 */
	public boolean isLabelVisible(LayerInterface li) {
		boolean b = false;
		if (li instanceof Labelable) {
			Labelable layer = (Labelable)li;
			// Labels count as visible only for a Labelable layer that has a label with auto set.
			if (layer.getLabel() != null)
				b = (layer.getLabel()).getAuto();
		}
		return b;
	}

	/**
	 * This method checks to see if the labels for a particular layer are set
	 * for zoom layering.
	 * @param li
	 * @return false if not for a Labelable, or Labelable loabel or the Labelable LabelZoomRange is null.
	 * 		Otherwise the LabelZoomRange is active.
	 */
	public boolean isLabelZoomLayering(LayerInterface li) {
		boolean b = false;
		if (li instanceof Labelable) {
			Labelable layer = (Labelable)li;
			// Both the label and its zoom range must exist, otherwise the answer is false.
			if ((layer.getLabel() != null) && (layer.getLabel().getZoomRange() != null)) {
				b = layer.getLabel().getZoomRange().isActive();
			}
		}
		return b;
	}


	/**
	 * Returns a rendition representing the symbol, line, or fill
	 * style for the specified layer.
	 * @param li
	 * @param mapWrapper
	 * @return
	 */
	public String getRenditionString(LayerInterface li, MapWrapper mapWrapper) throws UnsupportedEncodingException {
		String renditionString = "";
		// Table layers use the override rendition and selection themes use their MapJ theme. Any
		// other layer gives an empty string, which is still encoded.
		if (li instanceof TableLayer) {
			try {
				renditionString = getRenditionTable(li, mapWrapper);
			} catch (Exception ex) {
				// A failure while building the table rendition is logged at error level and leaves
				// the empty string.
				log.error("getRenditionString: could not build table rendition", ex);
			}
		} else if (li instanceof SelectionTheme) {
			renditionString = getRenditionSelectionTheme(li, mapWrapper);
		}

		// The XML is URL-encoded as UTF-8 so it can travel in a query string; spaces become "+".
		renditionString = URLEncoder.encode(renditionString, "utf-8");
		return renditionString;
	}

	/**
	 * Return a rendition string based on the MapInfo selection theme of the layer.
	 * @param li
	 * @param mapWrapper
	 * @return
	 */
	public String getRenditionSelectionTheme(LayerInterface li, MapWrapper mapWrapper){
		String renditionString = "";
		SelectionTheme selection = (SelectionTheme)li;
		// The selection theme is looked up by its own ID in the theme list of its parent's feature
		// layer.
		FeatureLayer layer       = (FeatureLayer)(mapWrapper.getMapJ().getLayers().get(selection.getParent().getLayerID() + ""));
		ThemeList tl 			 = layer.getThemeList();
		com.zalberio.theme.SelectionTheme theme = (com.zalberio.theme.SelectionTheme)(tl.getTheme(selection.getLayerID() + ""));
		// When no theme matches, the empty string is returned.
		if (theme != null) {
			renditionString = RenditionUtil.toXml(theme.getRendition());
		}
		return renditionString;
	}

	/*
	 * Returns the rendition of the given table layer, as built by LayerOverrideUtil.
	 */
	public String getRenditionTable(LayerInterface li, MapWrapper mapWrapper){
		return LayerOverrideUtil.getRenditionTable(li, mapWrapper);
	}

	public static VisualDescription getVisualDescription(LayerInterface li, MapWrapper mapWrapper, boolean isDisabledOK) {
		return LayerOverrideUtil.getVisualDescription(li, mapWrapper, isDisabledOK);
	}

	/**
	 * Returns the geometry type of the layer as determined by MapJUtil.getGeometryType.
	 * The result is cached in the map wrapper.
	 * @param li
	 * @param mapWrapper
	 * @return the geometry type. If it can not be determined, 0 is returned.
	 */
	public Integer getGeometry(LayerInterface li, MapWrapper mapWrapper) {

		MapJ mapJ = mapWrapper.getMapJ();
		Layers layers = mapJ.getLayers();
		FeatureLayer layer = (FeatureLayer)layers.get(li.getLayerID() + "");
		FeatureSet featureSet = null;

		//default to 0
		Integer geometry = new Integer(0);

	
		// A layer ID with no MapJ layer is treated as a theme, and its parent's feature layer is
		// used instead.
		if ( layer == null ) {
			ThemeLayer theme = (ThemeLayer)li;
			layer = (FeatureLayer)layers.get(theme.getParent().getLayerID() + "");
		}
		
		/*
		 * Only compute the geometry if it is not cached yet.
		 */
		if ( mapWrapper.getAttribute("geometry" + li.getLayerID() )==null )	{
			// The cache key is "geometry" plus the layer ID, so layer 12 is stored under
			// "geometry12".
			try {
				if (li instanceof ThemeLayer) {
					LayerInterface liParent = ((ThemeLayer)li).getParent();
					String parentName = liParent.getName();
					 // For themes, the geometry comes from the parent's table and feature layer.
					 layer = (FeatureLayer)layers.get(liParent.getLayerID() + ""); 
					geometry =
						new Integer(MapJUtil.getGeometryType(mapWrapper.getWorkspace().getTable(parentName), layer));

				}
				else {
					geometry = 
						new Integer(MapJUtil.getGeometryType(mapWrapper.getWorkspace().getTable(((TableLayer)li).getName()),layer));

				}
			}
			/*
			 * On any error keep the default geometry
			 */
			catch (Exception e) {
				// The default 0 is still cached below, so a failed lookup is not retried for this
				// map.
				log.error(e);
			}
			/*
			 * Store the geometry of this layer so we don't have to compute
			 * it every time.
			 */
			mapWrapper.setAttribute("geometry" + li.getLayerID(), geometry);
		}
		else {
			geometry = (Integer)mapWrapper.getAttribute("geometry" + li.getLayerID());
		}

		return geometry;
	}

	public boolean isRasterImage(LayerInterface layerI, MapWrapper mapWrapper) {
		try {			
			// Only table layers can be rasters. Any other layer, or any lookup failure, gives
			// false.
			if (!(layerI instanceof TableLayer)) {
				return false;
			}
			MapJ map = mapWrapper.getMapJ();
			Layers layers = map.getLayers();
			String layerID = String.valueOf(layerI.getLayerID());
			FeatureLayer layer = (FeatureLayer)layers.get(layerID);
			TableInfo tableInfo = layer.getTableInfo();
			return tableInfo != null && tableInfo.hasRaster();
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	public boolean isWMS(LayerInterface layerI) {
		boolean wms = false;
		try {
			if (layerI instanceof TableLayer) {
				TableLayer tl = (TableLayer)layerI;
				// This uses the mapWrapper field, so setMapWrapper must be called first, unlike
				// the methods that take the wrapper as an argument.
				String type = mapWrapper.getWorkspace().getTable(tl.getName()).getMapInfoTable().getType();
				if (type != null) {
					type = type.trim();
					// The type is trimmed and compared without case, so " wms " counts as WMS.
					if (type.equalsIgnoreCase("WMS")) {
						wms = true;
					} 
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
		return wms;
	}

	public MapWrapper getMapWrapper() {
		return mapWrapper;
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}
}
