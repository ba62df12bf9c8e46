/*
 * Adds an already built theme object to the workspace geoset under a layer, then creates its
 * rendering with the builder for its theme type. The caller sets the map wrapper, theme and layer
 * ID before calling execute. Individual value and ranged themes also need a geometry type: it is
 * either set through setGeometryType or read from the theme's parent feature layer on first use
 * and kept. While debug is on, the geoset and MapJ layer names are logged before and after the
 * insert and the build.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.loader.BarChartThemeBuilder;
import com.obbelio.map.loader.Builder;
import com.obbelio.map.loader.GradSymbolBuilder;
import com.obbelio.map.loader.IndividualValueBuilder;
import com.obbelio.map.loader.PieChartThemeBuilder;
import com.obbelio.map.loader.RangedThemeBuilder;
import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.GeometryDependent;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.servlets.Command;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InsertNewThemeCommand implements Command, GeometryDependent 
{
	private static final Log log = LogFactory.getLog(InsertNewThemeCommand.class);
	private MapWrapper mapWrapper = null;
	private ThemeLayer theme = null;
	private String layerID = null;
	private Table table = null; // OUT
	/**
	 * Starts true, so the logging loops run on every execute; whether anything is written still
	 * depends on the logger's debug level.
	 */
	private boolean debug = true;
	
	public void execute() throws Exception 
	{
		// add new theme layer to geoset
	    Geoset geoset = mapWrapper.getWorkspace().getGeoset();

	    if (debug)
	    {
		    // debug
	        for (int i=0; i<geoset.size(); i++)
	        {
	        	log.debug("    InsertNewThemeCommand.execute.beforeAdd.layerInterface["+i+"]="+geoset.layerAt(i).getName());
	        }
	    }
	    
	    // The insert must come first: identifyGeometry asks the geoset for the theme's parent
	    // layer, which it only knows after this call.
	    geoset.addNewThemeToTable(layerID, theme);
	    
	    if (debug)
	    {
		    // debug
	        for (int j=0; j<geoset.size(); j++)
	        {
	        	log.debug("    InsertNewThemeCommand.execute.afterAdd.layerInterface["+j+"]="+geoset.layerAt(j).getName()
	        			+" layerID="+geoset.layerAt(j).getLayerID());
	        }
	    }
	    
	    
	    // build the new theme associated with mapJ layer
	    if (debug)
	    {
	        // debug
	        MapJ mapj = mapWrapper.getMapJ();
	        for (int k=0; k<mapj.getLayers().size(); k++)
	        {
	        	log.debug("    InsertNewThemeCommand.execute.beforeBuild.mapjLayer.name["+k+"]="
	        			+mapj.getLayers().get(k).getName());
	        }
	    }

		Builder builder = null;
		
		// Only individual value and ranged builders take a geometry type; the others are built
		// from the map wrapper and theme alone.
		if (theme instanceof IndividualValue) {
			builder = new IndividualValueBuilder(mapWrapper, (IndividualValue)theme, identifyGeometry(geoset));
		} else if (theme instanceof RangedTheme) {
			builder = new RangedThemeBuilder(mapWrapper, (RangedTheme)theme, identifyGeometry(geoset));
		} else if (theme instanceof GradSymbol) {
			builder = new GradSymbolBuilder(mapWrapper, (GradSymbol)theme);
		} else if (theme instanceof BarChartTheme) {
			builder = new BarChartThemeBuilder(mapWrapper, (BarChartTheme)theme);
		} else if (theme instanceof PieChartTheme) {
			builder = new PieChartThemeBuilder(mapWrapper, (PieChartTheme)theme);
		}		
		
		builder.build();
	    
	    if (debug)
	    {
	        // debug
	        MapJ mapj = mapWrapper.getMapJ();
	        for (int k=0; k<mapj.getLayers().size(); k++)
	        {
	        	log.debug("    InsertNewThemeCommand.execute.afterBuild.mapjLayer.name["+k+"]="
	        			+mapj.getLayers().get(k).getName());
	        }
	    }
	}
		
	/**
	 * layerID is not checked, although execute passes it to the geoset.
	 */
	public boolean isReadyToCallExecute() 
	{
		if (mapWrapper == null || theme == null) {return false;}
		return true;
	}
	
	public void reset() {} //no reset

	public void setTheme(ThemeLayer theme) {
		this.theme = theme;
	}

	// APIs
	public void setMapWrapper(MapWrapper mapWrapper) 
	{
		this.mapWrapper = mapWrapper;
	}
	
	public void setLayerID(String layerID) 
	{
		this.layerID = layerID;
	}
	
	public Table getTable()
	{
		return table;
	}
	
    /**
     * The parent ID is turned into a string to key the MapJ layer lookup. The type found is stored
     * in the field, so later calls and getGeometryType return it without another lookup.
     */
    private int identifyGeometry(Geoset geoset) throws Exception
    {
		if (geometryType == DEFAULT_GEOMETRY) 
		{   
			// geometry type not set yet: read it from the parent layer
			String parentId = geoset.getParentLayerID(theme) + "";
			FeatureLayer fLayer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(parentId);
			geometryType = MapJUtil.getGeometryType(fLayer);
		}       
        return geometryType;
    }
    
	public int getGeometryType() {
		return geometryType;
	}
	
	public void setGeometryType(int geometryType) {
		this.geometryType = geometryType;
	}
	
	/**
	 * DEFAULT_GEOMETRY marks the type as not set, which makes identifyGeometry read it from the
	 * parent layer.
	 */
	private int geometryType = DEFAULT_GEOMETRY;
}
