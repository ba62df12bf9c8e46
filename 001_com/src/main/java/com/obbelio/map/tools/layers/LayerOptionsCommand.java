/*
 * Prepares the style shown in a layer options dialog. execute reads the layer's override rendition
 * and style list, then, for an overrideable layer, trims its override visual description to the
 * pen, brush, line or symbol that fits the layer's geometry, filling in defaults where they are
 * missing. mapWrapper and layerInterface must be set through their setters before execute or
 * getFeature is called. When there is no style list, the XML rendition is rebuilt from that
 * description at the workspace screen resolution; getFeature separately fetches the layer's first
 * feature.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.loader.VisualDescriptionRenditionBuilder;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Overrideable;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.LayerOverrideUtil;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.servlets.Command;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages the functionality of the LayerOptionsCommand
 * command.
 * 
 */
public class LayerOptionsCommand implements Command {
	private static final Log log = LogFactory
			.getLog(LayerOptionsCommand.class);

	private MapWrapper mapWrapper = null;
	private LayerInterface layerInterface = null;
	/**
	 * Reassigned on each getFeature call and disposed before that call returns.
	 */
	private FeatureSet featureSet = null;
	

	/**
	 * Stays empty unless setMapBasicString is called, since nothing else here writes it.
	 */
	private String mapBasicString = "";
	private VisualDescription visualDescription;
	private String visualDescriptionAsXML=null;
	private HttpServletRequest request = null;

	/**
	 * Builds the visual description of the layer override and its XML rendition,
	 * keeping only the style elements that match the layer geometry.
	 */
	public void execute() throws Exception {	
		boolean getOverrideOnly = true;
		// This override-only XML is what callers get when the style list below is not null;
		// otherwise it is replaced at the end of execute.
		visualDescriptionAsXML=LayerOverrideUtil.getRenditionTable(layerInterface,mapWrapper, getOverrideOnly);
		// The cast requires layerInterface to be a TableLayer, so any other type throws here,
		// before the Overrideable check.
		List<VisualDescription> stylesList = LayerOverrideUtil.getVisualDescsList((TableLayer)layerInterface,mapWrapper,getOverrideOnly);	
		if (layerInterface instanceof Overrideable) {
			Overrideable vdLayer= (Overrideable)layerInterface;			
			Layers layers = mapWrapper.getMapJ().getLayers();
			FeatureLayer layer = (FeatureLayer) layers.get(layerInterface
					.getLayerID()
					+ "");
			Table table = mapWrapper.getWorkspace().getTable(layerInterface.getName());
			visualDescription = vdLayer.getOverrideVisualDescription();
			// The geometry decides which style elements survive; a line layer, for example, keeps
			// only its line, and gets the default line if it has none.
			int geom = MapJUtil.getGeometryType(table, layer);
			if (visualDescription != null) {			
				/*
				 * Keep only the style elements matching the geometry
				 * (2: line, 1: point, otherwise region).
				 */
				if  (geom==Geometry.TYPE_LINE){
					visualDescription.setBrush(null);
					visualDescription.setPen(null);
					visualDescription.setSymbol(null);
					if (visualDescription.getLine()==null){
						visualDescription.setLine(Line.getDefaultLine());
					}
				}else if  (geom==Geometry.TYPE_POINT){
					visualDescription.setBrush(null);
					visualDescription.setLine(null);
					visualDescription.setPen(null);
					if (visualDescription.getSymbol()==null){
						visualDescription.setSymbol(Symbol.getDefaultSymbol());
					}				
				}else {
					visualDescription.setLine(null);
					visualDescription.setSymbol(null);
					// Defaults are added only when both pen and brush are missing, so a region
					// that has just a brush keeps its pen null.
					if (visualDescription.getPen()==null&&visualDescription.getBrush()==null){
						visualDescription.setPen(Pen.getDefaultPen());
						visualDescription.setBrush(Brush.getDefaultBrush());
					}
				}
			} else {			
				// With no override, a description is built holding only the default for the
				// geometry; the constructor order used here is brush, line, pen, symbol.
				if  (geom==Geometry.TYPE_LINE){
					visualDescription = new VisualDescription(null, com.obbelio.map.om.Line
						.getDefaultLine(), null, null);
				}else if  (geom==Geometry.TYPE_POINT){
					visualDescription = new VisualDescription(null, null, null, com.obbelio.map.om.Symbol
							.getDefaultSymbol());
				}else {
					visualDescription = new VisualDescription(com.obbelio.map.om.Brush
							.getDefaultBrush(), null, com.obbelio.map.om.Pen
							.getDefaultPen(), null);
				
				}				
			}
		}
		// If the layer is not Overrideable, visualDescription keeps whatever it held before,
		// whether set through setVisualDescription or null, and that value is what gets rendered.
		if (stylesList==null){
			int resolution = mapWrapper.getWorkspace().getScreenResolution();		
			VisualDescriptionRenditionBuilder bldr = new VisualDescriptionRenditionBuilder(
					resolution, visualDescription);
			visualDescriptionAsXML = RenditionUtil.toXml(bldr.getRendition());
		}
		
	}

	public boolean isReadyToCallExecute() {
		return true;
	}

	public void reset() {

	}

	public Feature getFeature() {
		MapJ mapJ = mapWrapper.getMapJ();

		FeatureLayer layer = (FeatureLayer) mapJ.getLayers().get(
				layerInterface.getLayerID() + "");
		featureSet = null;
		Feature feature = null;
		try {
			// Searches every feature by bounding rectangle with an empty column list and keeps
			// only the first; an error is logged and null is returned.
			featureSet = layer.searchAll(new Vector(), new QueryParams(true,
					true, false, false, false, SearchType.mbr));	
			feature = featureSet.getNextFeature();
		} catch (Exception e) {
			log.error(e);
		} finally {
			try {
				// Errors from dispose are ignored, so the feature already read, or null, is still
				// returned.
				if (featureSet != null)
					featureSet.dispose();
			} catch (Exception e) {
				//do nothing
			}
		}
		return feature;
	}

	public MapWrapper getMapWrapper() {
		return mapWrapper;
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

	public LayerInterface getLayerInterface() {
		return layerInterface;
	}

	public void setLayerInterface(LayerInterface layerInterface) {
		this.layerInterface = layerInterface;
	}

	public String getMapBasicString() {
		return mapBasicString;
	}

	public String getVisualDescriptionAsXML() {
		return visualDescriptionAsXML;
	}
	public void setMapBasicString(String mapBasicString) {
		this.mapBasicString = mapBasicString;
	}

	public VisualDescription getVisualDescription() {
		return visualDescription;
	}

	public void setVisualDescription(VisualDescription visualDescription) {
		this.visualDescription = visualDescription;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

}
