/*
 * Builds a MapJ feature layer that draws a BarChartTheme as bar charts, and attaches a matching
 * cartographic legend to the theme. The constructor resolves the theme's parent layer and the MapJ
 * from the wrapper. setLayer then runs the steps in a fixed order. createLayer stacks point and
 * bar-chart table description helpers over the parent layer's helpers and configures them from the
 * theme. addLayerToMapJ inserts the result into the MapJ layer list near the parent,
 * setZoomLayering applies the zoom range, and createCartographicLegend builds the legend from the
 * new layer's bar-chart helper.
 */
package com.obbelio.map.loader;

import com.obbelio.map.dp.bar.BarChartDataProviderHelper;
import com.obbelio.map.dp.bar.BarChartTableDescHelper;
import com.obbelio.map.dp.point.PointDataProviderHelper;
import com.obbelio.map.dp.point.PointTableDescHelper;
import com.obbelio.map.dp.proxy.ProxyDataProviderHelper;
import com.obbelio.map.dp.proxy.ProxyTableDescHelper;
import com.obbelio.map.graphics.BarChartThemeLegend;
import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.LegendElement;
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

public class BarChartThemeBuilder extends ThematicBuilder
{
	/**
	 * The theme being rendered; its parent layer is resolved once in the constructor through the
	 * geoset's parent-layer lookup.
	 */
	BarChartTheme theme;
	LayerInterface parent;
	Geoset geoset;
	/**
	 * MapJ whose layer list supplies the parent FeatureLayer and receives the new chart layer.
	 */
	MapJ mapJ;

	public BarChartThemeBuilder ( MapWrapper mapWrapper, BarChartTheme theme )
	{
		super(mapWrapper);
		this.theme = theme;
		geoset = mapWrapper.getWorkspace().getGeoset();
		int layerID = geoset.getParentLayerID(theme);
		this.parent = geoset.findLayerByID(layerID);
		this.mapJ = mapWrapper.getMapJ();
	}
	
	/*
	 * This methods adds a Layer to MapJ for particular theme 
	 * set its rendition from the Attribute IDs 
	 */
	FeatureLayer createLayer() throws Exception
	{		
		// The parent's MapJ layer is found by name, which is its numeric layer ID turned into a
		// string, and the chart data is read through this layer's provider and table description
		// helpers.
		FeatureLayer parentLayer
		= ( FeatureLayer ) mapJ.getLayers().get( ( parent.getLayerID() ) + "" );

		DataProviderRef parentDataProviderRef = parentLayer.getDataProviderRef();
		DataProviderHelper parentDataProviderHelper = parentDataProviderRef.getDataProviderHelper();
		TableDescHelper parentTableDescHelper = parentLayer.getTableDescHelper();

		/** From Proxy to Point  includes geometry and relation **/
		DataProviderHelper proxyDataProviderHelper = new ProxyDataProviderHelper();
		ProxyTableDescHelper proxyTableDescHelper = new ProxyTableDescHelper(parentDataProviderHelper,parentTableDescHelper);
		TableDescHelper pointTableDescHelper = new PointTableDescHelper(parentDataProviderHelper,parentTableDescHelper);
		DataProviderHelper pointDataProviderHelper = new PointDataProviderHelper();
		// The bar-chart descriptor wraps the point descriptor, which itself wraps the parent
		// layer's helpers, so the chart layer reads the parent's data through that chain.
		BarChartTableDescHelper barChartTableDescHelper = new BarChartTableDescHelper(pointDataProviderHelper,pointTableDescHelper);	
				
		List columnList = new LinkedList();
		for(Enumeration e = theme.getThemeColumns();e.hasMoreElements();)
			columnList.add(e.nextElement());
		barChartTableDescHelper.setColumnList(columnList);
		
		barChartTableDescHelper.setNormalized(theme.getNormalized());
		barChartTableDescHelper.setStacked(theme.getStacked());
		barChartTableDescHelper.setStackedFixed(theme.getFixedSize());
		barChartTableDescHelper.setChartSize(theme.getMaxSize());
		barChartTableDescHelper.setChartSizeUnit(theme.getMaxSizeUnits());
		barChartTableDescHelper.setAtValue(theme.getAtValue());
		barChartTableDescHelper.setVarySizeBy(theme.getVarySizeBy());
		barChartTableDescHelper.setBorderPenStyle( String.valueOf (theme.getBorderPen()));
		barChartTableDescHelper.setFrameBrushStyle(String.valueOf (theme.getFrameBrush()));
		barChartTableDescHelper.setWidth(theme.getWidth());
		barChartTableDescHelper.setWidthUnit(theme.getWidthUnit());
		barChartTableDescHelper.setPosition(theme.getPosition());
		// One brush is added per theme column, indexed from 0 to getThemeColumnCount()-1 and
		// stored in its string form, so the list has the same length as the column count.
		List brushList= new LinkedList();
		for(int i=0;i<theme.getThemeColumnCount();i++)
		{
			Brush brush=theme.getStyleBrush(i);
			brushList.add(brush.toString());
		}
		barChartTableDescHelper.setBrushStyleList(brushList);
		//Create new Layer
		DataProviderRef barChartDataProviderRef = new LocalDataProviderRef( new BarChartDataProviderHelper());
		return addLayerToMapJ(barChartDataProviderRef,barChartTableDescHelper);
	}
	
	/*
	 * This methods adds a BarChart theme layer 
	 * to the source layer and
	 * adds it to the MapJ Layers
	 */
	FeatureLayer addLayerToMapJ (DataProviderRef dataProviderRef,
			                                		TableDescHelper tableDescHelper) 
	throws Exception
	{
		FeatureLayer layer = null ;
		Layers layers = mapJ.getLayers();
		// The new layer is named after the theme's own layer ID, which lets the geoset lookup
		// after insertion find the theme by that name.
		String layerName = theme.getLayerID() + ""; //"" To convert to String
		int position;
		int k = 0 ;
		// Linear search for the parent layer by name; if no layer matches, k ends equal to
		// layers.size() and nothing is inserted.
		for ( ; k < layers.size(); k++)
		{
			if ( layers.get(k).getName().equals( theme.getParent().getLayerID() + "" ) )
				break;
		}
		
		// only add the layer when the parent layer was found
		if ( k < layers.size() )
		{
			position = k;
			int i;
			// Walks toward index 0 from just before the parent, passing over ThemeLayer entries
			// until the first non-theme layer. Example: layers [A, T1, T2, Parent], with T1 and T2
			// theme layers, give k=3, the walk stops at A with i=0, and the chart goes in at
			// position 1, ahead of T1. If every earlier layer is a theme layer, i ends at -1 and
			// the position is 0.
			for (i=k-1;i>=0;i--)
			{
				LayerInterface t  = geoset.findLayerByID(layers.get(i).getName());
				if ( t instanceof ThemeLayer)
					continue;
				break;
			}
			position = i+1;
			
			if(i==layers.size())
			{
				layer = (FeatureLayer)layers.addLayer(dataProviderRef, tableDescHelper, layerName);
			}
			else
			{
				layer = (FeatureLayer)layers.insertLayer(dataProviderRef,
						tableDescHelper, position, layerName);

			}
			// Looks up the theme's own workspace entry by the inserted layer's name to read its
			// transparency.
			LayerInterface layerI  = mapWrapper.getWorkspace().getGeoset().findLayerByID(layer.getName());
			/*if layer has transparency defined, create rendition with alpha value set at feature level*/
			if(layerI.getAlpha() >= 0){
				float alpha = 0f;
				if(layerI.getAlpha() > 0){
					alpha = new Float(layerI.getAlpha()).floatValue() / 255.0f;
				}
				ThemeList tl = layer.getThemeList();
				
				Rendition rr = new RenditionImpl();			
				TranslucidityUtils.setPieChartBarChartAlphaValueTorendition(rr, alpha);
				
				// The alpha rendition is applied through an enabled OverrideTheme appended to the
				// new layer's theme list.
				OverrideTheme override = new OverrideTheme(rr, "alphaoverride090915");
		        override.setEnabled( true );
		        tl.add( override );
			}
		}
		// layer is null only when the parent was not found in the MapJ layer list, and that case
		// ends in a NullPointerException rather than a null return.
		if ( layer != null )
		{	return (FeatureLayer) layer;}

		throw new NullPointerException(
				"layer cannot be null here");
	}
	
	void setZoomLayering(FeatureLayer layer) 
	{
		//Set the zoom ranges
		if (theme.isZoomLayer())
		{
			layer.setZoomLayer(true);
			ZoomRange zoomRange = theme.getZoomRange();
			// Min and max zoom share the one unit named by the zoom range, built through
			// UnitFactory.
			LinearUnit zoomUnit = UnitFactory.createLinearUnit(zoomRange.getUnit());
			layer.setMaxZoom(new Distance(zoomRange.getMax(),zoomUnit));
			layer.setMinZoom(new Distance(zoomRange.getMin(),zoomUnit));
		}
		else
		{
			layer.setZoomLayer(false);
		}	
	}
	
	CartographicLegend createCartographicLegend (FeatureLayer layer) throws Exception
	{	
		
		int color = 0 ;
		String legendTitle = "";
		String themeName = getLegendName(theme,mapWrapper.getLocale(),mapWrapper.getWorkspace()) ; 
		List legendElementNames = new LinkedList();
		List legendLementDisplay = new LinkedList();
		
		LegendElement[] LEs = theme.getLegend().getLegendElements();
		String[] columns = theme.getThemeColumnsNames();
		
		//Note starting from Index 1 here . Index 0 corresponds to [Missing].
		for ( int k=1 ; k < LEs.length ; k++)
		{
			// Legend element k pairs with theme column k-1. For example, three columns and four
			// elements give elements 1 to 3, which fall back to columns 0 to 2 when they have no
			// name.
			LegendElement LE =  LEs[k];
			// Name priority: the override name, then the element's own name, then the column name.
			if(LE.getOverrideName() != null)
			{	legendElementNames.add(LE.getOverrideName());}
			else
			{
				if( LE.getName() != null )
				{	legendElementNames.add(LE.getName()); }
				else
				{	String s = columns[k-1]; 
					legendElementNames.add(s);
				}
			}
			// Display flags are kept as strings in a list that runs parallel to the names.
			legendLementDisplay.add(LE.getDisplay() + "");
		}
		String title = LegendUtils.getCartoLegendTitleForMapJ(themeName,(theme.getLegend()));
		// The legend reads the chart settings from the layer's table description helper, so the
		// layer must already carry the BarChartTableDescHelper set up in createLayer.
		BarChartThemeLegend legend = new BarChartThemeLegend(
											title, 
											(BarChartTableDescHelper)layer.getTableDescHelper(),
											theme.getLegend().getAscending(),
											mapWrapper.getLocale(),
											legendElementNames,
											legendLementDisplay,
											theme.getLegend().getTitleFont(),
											theme.getLegend().getRangesFont());
		
		LegendUtils.fixLegendForHeadlessSupport ( legend );
		return legend;
	}
	
	protected void setLayer() throws Exception
	{
		// Layer creation must come first, because the zoom settings, enablement and legend all act
		// on the layer it returns.
		FeatureLayer layer = createLayer();
		setZoomLayering(layer);
		
		layer.setEnabled(theme.isVisible());
		
		String title = theme.getLegend().getTitle();
		CartographicLegend legend = createCartographicLegend(layer);
		legend.setLocale(mapWrapper.getLocale());
		// The legend is stored on the theme so it can be read back later through
		// getCartoLegendObject.
		theme.setCartoLegendObject(legend);
	}
	/**
	 * Method getLegendName.
	 * @param theme
	 * @param locale
	 * @param workspace
	 * @return String
	 */
	public static String getLegendName(ThemeLayer theme, Locale locale, Workspace workspace) {

		// getBundle throws MissingResourceException when no bundle matches the base name, and
		// getString does the same for a missing key.
		ResourceBundle rb = ResourceBundle
				.getBundle("com.obbelio.map.loader.LocalString", locale);
		//try to get the alias if one was set
		String alias = ToolConfig.getAlias(theme.getParent().getLayerID(), workspace);
		// A workspace alias for the parent layer wins; the parent's own name is used only when no
		// alias is set.
		alias = alias != null ? alias : theme.getParent().getName();
		// The chosen name is passed as the single MessageFormat argument to the localized
		// bar-chart pattern.
		return MessageFormat.format(rb.getString("legend.prefix.barchart"), alias);
	}
}
