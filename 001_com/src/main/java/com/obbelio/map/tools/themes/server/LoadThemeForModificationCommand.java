/*
 * Prepares an existing theme for editing. execute looks the theme up by layer ID, clones it, and
 * fills a ThematicInfos supplied by the caller with the settings an editor needs. It reads the
 * parent layer and dispatches on the theme's class to a loader that records the distribution type,
 * theme type, column names and table name. It then adds the layer ID, geometry type and value type
 * that every theme gets. The clone and the infos are read back through getTheme and
 * getThematicInfos.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.themes.ThemeUtils;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.servlets.Command;
import com.zalberio.mapj.FeatureLayer;

import java.util.Enumeration;
import java.util.Locale;

/**
 * Loads an existing theme layer into a clone and its ThematicInfos for modification.
 */
public class LoadThemeForModificationCommand implements Command, KBucketer
{
	// attributes
	private MapWrapper mapWrapper = null;
	private String layerID = null; // IN OUT ?
    /**
     * Not created here: it must be supplied through setThematicInfos before execute writes into
     * it, and isReadyToCallExecute does not check it.
     */
    private ThematicInfos thematicInfos = null; //OUT
    private ThemeLayer theme = null; // OUT
    /**
     * Used only to pick a default legend title, taken from the theme's localized name, when the
     * theme's legend has no title.
     */
    private java.util.Locale locale = null; // IN
            
	public void execute() throws Exception 
	{		
        Workspace workspace = mapWrapper.getWorkspace();
        Geoset geoset = workspace.getGeoset();
        // layerID must name a theme layer; the cast fails for any other kind of layer.
        ThemeLayer themeOriginal = (ThemeLayer) geoset.findLayerByID(layerID);

        /*
        * Set up the various controls to display the details
        * if modifying of theme layer
        */        
        int parentID = geoset.getParentLayerID(themeOriginal);
        String tableName = geoset.findLayerByID(parentID).getName();
        
        
        // clone wizard theme
        theme = (ThemeLayer)themeOriginal.clone();
        theme.setParent(geoset.findLayerByID(parentID)); 
        // Only the clone is changed: its parent is set and its layer ID becomes -1, while the
        // original in the geoset keeps its own ID.
        theme.setLayerID(-1); // override layerID set
        
        
        // A theme of none of these five classes gets no loader, so only the fields set after this
        // block are filled.
        if (theme instanceof RangedTheme) 
		{
			this.loadThematicRanged((RangedTheme)theme, tableName);
		} 
		else if (theme instanceof GradSymbol) 
		{
			this.loadThematicGradSymbol((GradSymbol)theme, tableName);
		} 
		else if (theme instanceof IndividualValue) 
		{
			this.loadThematicIndividualValue((IndividualValue)theme, tableName);
		} 
		else if (theme instanceof BarChartTheme) 
		{
			this.loadThematicBarChart((BarChartTheme)theme, tableName);
		} 
		else if (theme instanceof PieChartTheme) 
		{
			this.loadThematicPieChart((PieChartTheme)theme, tableName);
		}
		
        thematicInfos.setLayerID(String.valueOf(parentID));
         
		// MapJ layers are keyed by the parent ID as a string, while the workspace table is found
		// by the parent layer's name; both are needed for the geometry type.
		FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(parentID+"");
		LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(parentID);
		Table table = mapWrapper.getWorkspace().getTable(li.getName());
		thematicInfos.setGeometryType(MapJUtil.getGeometryType(table, layer));
		thematicInfos.setValueType(ThemeUtils.getColumnTypeExpression(layer, theme.getThemeColumn()));

		// Set the default legend title if none exists
		if(theme.getLegend() != null && theme.getLegend().getTitle() == null)
			theme.getLegend().setTitle(theme.getThemeName(this.locale));
        
	}	
	

	
    public boolean isReadyToCallExecute() 
	{
		if (mapWrapper == null || layerID == null) {return false;}
		return true;
	}  

    private void loadThematicRanged(RangedTheme ranged, String tableName) throws Exception
    {
        this.thematicInfos.setDistributionType(ranged.getDistribution());
        this.thematicInfos.setFieldName(ranged.getThemeColumn());
        this.thematicInfos.setTableName(tableName);
        this.thematicInfos.setThemeType("classified");
        RangeElement[] res = ranged.getRanges().getRangeElements();
        this.thematicInfos.setRangesType("color");
        // The ranges type starts as "color" and becomes "size" once any element's symbol size
        // differs from the previous element's. For example, sizes 8, 8, 12 switch it at the third
        // element, and it never switches back.
        for(int i=0; i<res.length; i++)
        {
        	if ((i > 0) &&
        		(res[i].getVisualDescription().getSymbol() != null) &&
        		(res[i].getVisualDescription().getSymbol().getSize() != res[i-1].getVisualDescription().getSymbol().getSize()))
        	{
        		// Les symbols ne conviennent pas au ranged, c'est du rangedproportional
        		this.thematicInfos.setRangesType("size");
        	}
        }
        
        // set total feature
        if (thematicInfos.getDistributionType() == -1)
        {
        	// A distribution of -1 is rewritten as custom. The features in each range of the clone
        	// are then counted against the parent MapJ layer, and the total is stored on the
        	// ranged theme.
        	thematicInfos.setDistributionType(DISTRIBUTION_TYPE_CUSTOM);

    		// Arrives at the same parent ID as execute, starting again from layerID through the
    		// geoset.
    		int parentId = mapWrapper.getWorkspace().getGeoset().getParentLayerID((ThemeLayer) mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID));
             FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(parentId+"");
        	
        	int total = UpdateRangedDistributionCommand.setNumberFeatureByRange(ranged, layer);
        	ranged.setTotalFeature(total);
        }
    }
	
    private void loadThematicGradSymbol(GradSymbol grad, String tableName) throws Exception
    {			
        // Graduated symbols are recorded as proportional with size ranges, while individual values
        // are recorded as individual with colour ranges.
        this.thematicInfos.setDistributionType(DISTRIBUTION_TYPE_PROPORTIONAL);
        this.thematicInfos.setThemeType("proportional");
        this.thematicInfos.setFieldName(grad.getThemeColumn());
        this.thematicInfos.setTableName(tableName);
        this.thematicInfos.setRangesType("size");        
    }
    
	private void loadThematicIndividualValue(IndividualValue individual, String tableName) throws Exception
	{		 
        this.thematicInfos.setDistributionType(DISTRIBUTION_TYPE_INDIVIDUAL);
        this.thematicInfos.setThemeType("individual");
        this.thematicInfos.setFieldName(individual.getThemeColumn());
        this.thematicInfos.setTableName(tableName);
        this.thematicInfos.setRangesType("color");        
	}
	
	private void loadThematicBarChart(BarChartTheme bct, String tableName) throws Exception
	{		 
        this.thematicInfos.setDistributionType(DISTRIBUTION_TYPE_PROPORTIONAL);
        this.thematicInfos.setThemeType("barchart");
		// Each theme column is appended to the field name list in enumeration order, while
		// single-column themes use setFieldName.
		Enumeration e = bct.getThemeColumns();
		int i = 0;
		while(e.hasMoreElements()) {
			this.thematicInfos.addFieldName((String)e.nextElement());
			++i;
		}
        this.thematicInfos.setTableName(tableName);
	}
	
	private void loadThematicPieChart(PieChartTheme pct, String tableName) throws Exception
	{		 
        this.thematicInfos.setDistributionType(DISTRIBUTION_TYPE_PROPORTIONAL);
        this.thematicInfos.setThemeType("piechart");
		Enumeration e = pct.getThemeColumns();
		int i = 0;
		while(e.hasMoreElements()) {
			this.thematicInfos.addFieldName((String)e.nextElement());
			++i;
		}
        this.thematicInfos.setTableName(tableName);
	}

    public void reset() {
    //no reset
	}
		
	// APIs    

	public String getLayerID() 
	{
		return layerID;
	}

	public void setLayerID(String layerID)
	{
		this.layerID = layerID;
	}
	
	public ThematicInfos getThematicInfos()
	{
		return thematicInfos;
	}

	public void setThematicInfos(ThematicInfos thematicInfos) 
	{
		this.thematicInfos = thematicInfos;
	}


	public ThemeLayer getTheme() 
	{
		return theme;
	}

	public void setTheme(ThemeLayer theme) 
	{
		this.theme = theme;
	}

	public MapWrapper getMapWrapper() 
	{
		return mapWrapper;
	}

	public void setMapWrapper(MapWrapper mapWrapper) 
	{
		this.mapWrapper = mapWrapper;
	}	
	
	public java.util.Locale getLocale() {
		return locale;
	}
	public void setLocale(java.util.Locale locale) {
		this.locale = locale;
	}
}
