/*
 * Builds a pie-chart overlay for a thematic layer. It finds the parent feature layer in the MapJ
 * and stacks point and pie-chart table description helpers over the parent's data provider and
 * table description. It copies the theme's chart settings, columns and per-column brushes into the
 * pie helper, then inserts the layer just ahead of the run of theme layers before the parent.
 * setLayer drives the sequence: layer, zoom range, visibility, then the legend, which reads the
 * pie helper back from the new layer and so can only be built afterwards.
 */
package com.obbelio.map.loader;

import com.obbelio.map.dp.pie.PieChartDataProviderHelper;
import com.obbelio.map.dp.pie.PieChartTableDescHelper;
import com.obbelio.map.dp.point.PointDataProviderHelper;
import com.obbelio.map.dp.point.PointTableDescHelper;
import com.obbelio.map.dp.proxy.ProxyDataProviderHelper;
import com.obbelio.map.dp.proxy.ProxyTableDescHelper;
import com.obbelio.map.graphics.PieChartThemeLegend;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.util.LegendUtils;
import com.obbelio.map.util.TranslucidityUtils;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.legend.CartographicLegend;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class PieChartThemeBuilder extends ThematicBuilder
{
	PieChartTheme theme;
	LayerInterface parent;
	Geoset geoset;
	MapJ mapJ;
	
	public PieChartThemeBuilder(MapWrapper mapWrapper, PieChartTheme theme)
	{
		super(mapWrapper);
		this.theme = theme;
		this.geoset = mapWrapper.getWorkspace().getGeoset();
		// The parent is found by the numeric layer ID the geoset records for this theme; MapJ
		// lookups later use that same ID as text for the layer name.
		int layerID = geoset.getParentLayerID(theme);
		this.parent = geoset.findLayerByID(layerID);
		this.mapJ = mapWrapper.getMapJ();
	}
	
	FeatureLayer createLayer() throws Exception {
		
		// MapJ layers are named by their geoset layer ID as a string, so the parent's ID plus ""
		// is the key; the cast requires the parent to be a feature layer.
		FeatureLayer parentFeatureLayer = (FeatureLayer) mapJ.getLayers().get(this.parent.getLayerID() + "");
		
        DataProviderRef parentDPRef = parentFeatureLayer.getDataProviderRef();
        DataProviderHelper parentDPHelper = parentDPRef.getDataProviderHelper();
		TableDescHelper parentTDHelper = parentFeatureLayer.getTableDescHelper();

		new ProxyDataProviderHelper();
		
		new ProxyTableDescHelper(parentDPHelper, parentTDHelper);
		
		// The pie-chart description wraps the point helpers, and the point description wraps the
		// parent's data provider and table description, so pie data derives from the parent's
		// features.
		TableDescHelper pointTDHelper =  new PointTableDescHelper(parentDPHelper, parentTDHelper);
		DataProviderHelper pointDPHelper =  new PointDataProviderHelper();
		PieChartTableDescHelper pieTDHelper = new PieChartTableDescHelper(pointDPHelper,  pointTDHelper);
	    
	   
		List l = new LinkedList();
		Enumeration e = theme.getThemeColumns();
		while(e.hasMoreElements())
		{
			l.add(e.nextElement());
		}
		// Column order sets slice order; the brush list below is built by index over the same
		// theme columns, so brush i styles column i.
		pieTDHelper.setColumnList(l);
		pieTDHelper.setHalf(theme.getHalf());
    	pieTDHelper.setAngle(theme.getAngle());
    	pieTDHelper.setCounter(theme.getCounter());
    	pieTDHelper.setFixed(theme.getFixedSize());
    	pieTDHelper.setChartSize(theme.getMaxSize());
    	pieTDHelper.setChartSizeUnit(theme.getMaxSizeUnits());
    	pieTDHelper.setAtValue(theme.getAtValue());
    	pieTDHelper.setVarySizeBy(theme.getVarySizeBy());
    	pieTDHelper.setBorderPenStyle(theme.getBorderPen() + "");
		pieTDHelper.setPosition(theme.getPosition());
		List brushList = new LinkedList();
		for(int i=0; i< theme.getThemeColumnCount(); i++)
		{
			Brush brush = theme.getStyleBrush(i);
			brushList.add(brush.toString());
		}
		pieTDHelper.setBrushStyleList(brushList);
		DataProviderRef piedpr = new LocalDataProviderRef(new PieChartDataProviderHelper());
		return this.addLayerToMapJ(piedpr, pieTDHelper);
	}
	
	/**
	 * Inserts the layer under the name theme.getLayerID() and may attach an alpha override. If no
	 * MapJ layer is named after the parent's ID, piechartLayer stays null and a
	 * NullPointerException is thrown.
	 */
	FeatureLayer addLayerToMapJ(DataProviderRef dpRef, TableDescHelper tdHelper) throws Exception
	{
		MapJ myMap = null;
		
	    myMap = mapJ;
	    Layers layers = myMap.getLayers();
	    FeatureLayer piechartLayer = null;
	    String layerName = theme.getLayerID() + "";
	    for(int n=0; n<layers.size(); n++)
	    {
	    	if(!layers.get(n).getName().equals(theme.getParent().getLayerID() + ""))
	    	{
	    		continue;
	    	}
	    	else
	    	{
    			int i= n;
    			// walk up past the theme layers stacked directly above the parent layer
    			for(n--; n>=0; n--)
    			{
    				if(!(geoset.findLayerByID(layers.get(n).getName()) instanceof ThemeLayer))
    				{
    					break;
    				}
    			}
    			// i is the index of the first theme layer in the run directly before the parent,
    			// or the parent's own index if there is none. Example: layers [A, T1, T2, P] with
    			// P the parent: n stops at 0 on A, so i = 1 and the chart goes in at index 1,
    			// ahead of T1. If every earlier layer is a theme layer, n ends at -1 and i = 0.
    			i = n+1;
	    		
	    		if(i == layers.size())
	    		{
	    			piechartLayer = (FeatureLayer) layers.addLayer(dpRef, tdHelper, layerName);
	    		}else
	    		{
	    			piechartLayer = (FeatureLayer) layers.insertLayer(dpRef, tdHelper, i, layerName);
	    		}
	    		LayerInterface l = mapWrapper.getWorkspace().getGeoset().findLayerByID(piechartLayer.getName());
	    		// A negative alpha adds no override; otherwise the 0–255 value is scaled to 0–1,
	    		// e.g. 128 gives about 0.502, and 0 stays 0.
	    		if(l.getAlpha() >= 0)
	    		{
	    			float alpha = 0f;
	    			if (l.getAlpha() > 0)
	    				alpha = (new Float(l.getAlpha()).floatValue()) / 255;
	    			ThemeList tl = piechartLayer.getThemeList();
	    			Rendition rendition = new RenditionImpl();
	    			TranslucidityUtils.setPieChartBarChartAlphaValueTorendition(rendition, alpha);

	    			OverrideTheme overrideTheme = new OverrideTheme(rendition, "alphaoverride090915");
	    			overrideTheme.setEnabled(true);
	    			
	    			tl.add(overrideTheme);
	    		}
	    		break;
	    	}
	    }
	    if (piechartLayer != null)
			return piechartLayer;
		throw new NullPointerException("layer cannot be null here");
	}
	
	/**
	 * When zoom layering is on, min and max come from the theme's ZoomRange, both in that range's
	 * unit; when it is off, only the flag is cleared.
	 */
	void setZoomLayering(FeatureLayer layer){
		
		if (this.theme.isZoomLayer())
		{
			layer.setZoomLayer(true);
			ZoomRange zr = theme.getZoomRange();
			LinearUnit mif = UnitFactory.createLinearUnit(zr.getUnit());
			layer.setMaxZoom(new Distance(zr.getMax(), mif));
			layer.setMinZoom(new Distance(zr.getMin(), mif));
		}
		else
			layer.setZoomLayer(false);
	}
	
	
	CartographicLegend createCartographicLegend(FeatureLayer layer) throws Exception {
		int nbrange = 0;
		String display = "";
		String themeName = PieChartThemeBuilder.getLegendName(this.theme, this.mapWrapper.getLocale(), mapWrapper.getWorkspace());
		List elementn = new LinkedList();
		List display_vector = new LinkedList();
        LegendElement[] LEs = theme.getLegend().getLegendElements();
        String[] columnNames = this.theme.getThemeColumnsNames();
        // Element 0 is skipped, so element i labels theme column i-1; three columns need four
        // elements. Labels prefer the override name, then the element name, then the column name.
        for (int i = 1; i < LEs.length; i++) {
        	LegendElement LE = LEs[i];
            String name = "?";
            if(LE.getOverrideName() != null)
            {
            	name = LE.getOverrideName();
            	elementn.add(name);
            }
            else if (LE.getName() != null)
            {
            	name =  LE.getName().toString();
            	elementn.add(name);
            }
            else
            {
            	String columnName = columnNames[i-1];
                name = columnName;
            	elementn.add(name);
            }
            display_vector.add(LE.getDisplay() + "");
        }
        
        String title = LegendUtils.getCartoLegendTitleForMapJ(themeName, theme.getLegend());
		// The cast needs the layer made by createLayer, whose table description is the pie helper.
		CartographicLegend cl = new PieChartThemeLegend(title, (PieChartTableDescHelper)
				layer.getTableDescHelper(), theme.getLegend().getAscending(), this.mapWrapper.getLocale(), 
				elementn, display_vector,
				theme.getLegend().getTitleFont(), theme.getLegend().getRangesFont());
		LegendUtils.fixLegendForHeadlessSupport(cl);
		return cl;
	}
	
	@Override
	protected void setLayer() throws Exception {
		FeatureLayer layer = this.createLayer();
		this.setZoomLayering(layer);
		layer.setEnabled(this.theme.isVisible());
		
		String name = this.theme.getLegend().getTitle();
		
		CartographicLegend cl = this.createCartographicLegend(layer);
		cl.setLocale(this.mapWrapper.getLocale());
		// Only a legend with no title gets the localized name built from the parent layer.
		if(name == null)
		{
			name = PieChartThemeBuilder.getLegendName(theme, mapWrapper.getLocale(), mapWrapper.getWorkspace());
			cl.setTitle(name);
		}
		this.theme.setCartoLegendObject(cl);
	}

	/**
	 * Formats the bundle entry legend.prefix.piechart with the parent's alias from ToolConfig, or
	 * the parent's own name when there is no alias.
	 */
	public static String getLegendName(ThemeLayer thematicLayer,Locale locale, Workspace workspace) { 
		ResourceBundle res = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString",locale);
		String name = ToolConfig.getAlias(thematicLayer.getParent().getLayerID(), workspace);
		return MessageFormat.format(res.getString("legend.prefix.piechart"), new Object[] { (name != null) ? name: thematicLayer.getParent().getName()});
	}

}
