/*
 * Applies a translucency level to map layers and their themes by writing opacity values into
 * renditions. A layer request resolves the layer by id in both the workspace model and the
 * engine's layer list. It records the level on the model as an integer from 0 to 255, then puts a
 * new override theme at the end of the layer's theme list, carrying the opacity in its renditions.
 * setSubAlpha does the per-rendition work, including the first stroke marker and its symbol shape;
 * a negative alpha resets opacities to 1. Thematic layers are dispatched by type: individual,
 * ranged and selection themes are edited in place, while chart and graduated-symbol themes go
 * through an override theme created on demand.
 */
package com.obbelio.map.util;

import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.Bin;
import com.zalberio.theme.IndividualValueTheme;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.ThemeList;

import java.awt.Color;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All members are static and share only the logger; every map-specific state comes in through
 * parameters or the map store.
 */
public class TranslucidityUtils {
	private static Log log = LogFactory.getLog(TranslucidityUtils.class);
	
	/**
	 * Used only by the id-based setAlphaLayer to reach the workspace and engine objects of one map
	 * instance.
	 */
	private static MapWrapper getMapWrapper(String mapInstanceKey) {
		return MapStore.getMapWrapper(mapInstanceKey);
	}
	
	/**
	 * The same layerId must name a layer in both the engine's Layers collection and the workspace
	 * geoset, since both lookups feed the overload below; the cast assumes the engine layer is a
	 * FeatureLayer.
	 */
	public static void setAlphaLayer(String layerId, String mapInstanceKey, float alpha, boolean forceAlpha) throws Exception{
		//
		// Gets the current workspace
		//
		MapWrapper mapWrapper = getMapWrapper(mapInstanceKey);
		Workspace workspace = mapWrapper.getWorkspace();
		//
		// Gets the root layer corresponding to the workspace
		//
		Geoset geoset = workspace.getGeoset();
		//
		// Gets the MapJ Object
		//
		MapJ mapJ = mapWrapper.getMapJ();
		//
		// Gets the layers collection from MapJ Object
		//
		Layers layers = mapJ.getLayers();
		//
		// Gets the MapInfo engine layer pointed by id
		//
		FeatureLayer layer = (FeatureLayer)layers.get(layerId);
		//
		// Gets the corresponding layer from root layer
		//
		LayerInterface layerI = geoset.findLayerByID(layerId);
		// This fixed name is also the name every replacement theme is built with in the overload,
		// so a later call finds and replaces the theme an earlier call created.
		setAlphaLayer(layerI, layer, "globaloverride564729001q", alpha, forceAlpha);
	}

	/**
	 * Sets the Alpha to the layer using global override theme
	 * @param layerI the layer description to update with the alpha level
	 * @param mLayer the MapInfo feature layer to modify
	 * @param alpha the alpha to apply to the feature layer
	 * @param forceAlpha force the alpha change even if previous level is zero
	 * @param overrideThemeName the name of the override theme to change
	 * @throws Exception
	 */
	public static void setAlphaLayer(LayerInterface layerI, FeatureLayer mLayer, String overrideThemeName, float alpha, boolean forceAlpha) throws Exception {
		ThemeList themeList = mLayer.getThemeList();
		OverrideTheme theme;
		Rendition rend = null, symbol = null, line = null;
		int themeUsedIdx = -1;
		// A null name never matches equalsIgnoreCase, so themeUsedIdx stays -1 and the else
		// branch builds a new override theme.
		theme = (OverrideTheme)themeList.getTheme(overrideThemeName);
		// Before the search, the model layer gets the level scaled to 0..255 and truncated, so
		// alpha 0.5 gives (int)127.5 = 127, while a negative alpha is stored as -1.
		OverrideTheme themeTmp = null;

		// if the low alpha level is set to not use, the alpha value at setAlpha is set to -1
		if (alpha < 0)
			layerI.setAlpha(-1);
		else
			layerI.setAlpha((int)(alpha*255));
		
		// first get the existing Theme using global override theme
		for (int i = 0; i < themeList.size(); i++)
		{
			// Only the first enabled override theme whose name matches ignoring case is recorded;
			// later matches are skipped because themeUsedIdx is no longer negative.
			if (themeList.elementAt(i) instanceof OverrideTheme)
			{
				themeTmp = (OverrideTheme)themeList.elementAt(i);
				if (themeTmp.isEnabled() && themeUsedIdx < 0 && themeTmp.getName().equalsIgnoreCase(overrideThemeName))
				{
					themeUsedIdx = i;
				}
			}
		}
		
		themeTmp = null;
		OverrideTheme themeOver;
		// Reuse needs both the scan hit and the name lookup to give an enabled theme; its
		// renditions are edited in place without a native rendition, so existing zero opacities
		// change only when forceAlpha is true.
		if(themeUsedIdx >= 0 && theme != null && theme.isEnabled())
		{
			themeTmp = ((OverrideTheme)themeList.elementAt(themeUsedIdx));
			rend = themeTmp.getRegionRendition();
			if(rend != null )
				rend = setSubAlpha(rend, alpha, null, forceAlpha);
			symbol = themeTmp.getPointRendition();
			if(symbol != null)
				symbol = setSubAlpha(symbol, alpha, null,  forceAlpha);
			line = themeTmp.getLineRendition();
			if(line != null)
				line = setSubAlpha(line, alpha, null, forceAlpha);
			
			Rendition common = themeTmp.getCommonRendition();
			if(common != null)
				common = setSubAlpha(common, alpha, null, forceAlpha);
			
			// When the old theme has a common rendition, the new theme is built from it alone and
			// its region, line and point renditions are not carried over.
			if(common != null)
				themeOver = new OverrideTheme(common, "globaloverride564729001q");
			else
				themeOver = new OverrideTheme(rend, line, symbol, "globaloverride564729001q");
			themeOver.setEnabled(true);
			// The old theme is removed by reference here; the replacement is appended further
			// down, so it ends up last in the list.
			mLayer.getThemeList().remove(theme);	
		}
		// otherwise, we have to modify natively or create a new override theme
		else
		{
			
			// Reads the native rendition of the first feature
			// ==> this rendition is used to check if we need to apply alpha level on it or not 
			Rendition nativeRendition = null;
			try
			{
				// Only the first feature of an unfiltered search is read, with renditions
				// included; its fill and stroke opacity decide whether setSubAlpha may set those
				// values, so a zero native fill keeps the override fill untouched. The FeatureSet
				// is disposed even if reading fails.
				FeatureSet fs = mLayer.searchAll(new ArrayList(), QueryParams.GEOM_AND_RENDITION_PARAMS);
				try
				{
					Feature feature = fs.getNextFeature();
					if (feature != null)
						nativeRendition = feature.getRendition();
				}
				finally
				{
					fs.dispose();
				}
			}
			catch (Exception e)
			{
				// A failed search is only logged; processing goes on with a null native rendition,
				// which lets setSubAlpha apply the level without the native check.
				log.error("Unable to extract native rendition for alpha processing purpose...", e);
			}
			
			// Fresh renditions hold no opacity values, so fill and stroke opacity read as null and
			// take alpha directly whenever the native check allows.
			rend = new RenditionImpl();
			rend = setSubAlpha(rend, alpha, nativeRendition, forceAlpha);
			symbol = new RenditionImpl();
			symbol = setSubAlpha(symbol, alpha, nativeRendition, forceAlpha);
			line = new RenditionImpl();
			line = setSubAlpha(line, alpha, nativeRendition, forceAlpha);
			themeOver = new OverrideTheme(rend,line, symbol, "globaloverride564729001q");
			themeOver.setEnabled(true);
			// A theme found by name but disabled or not matched by the scan is removed here too,
			// so it does not stay beside the new one.
			if(theme != null)
				mLayer.getThemeList().remove(theme);
		}
		// The new theme is appended in every case, whether the list is empty or not and whether an
		// old theme was reused.
		if(mLayer.getThemeList().size() == 0)
		{
			mLayer.getThemeList().add(themeOver);	
		}
		else
		{
			if(themeUsedIdx < 0)
				mLayer.getThemeList().add(themeOver);
			else
				mLayer.getThemeList().add(themeOver);
		}
	}

	/**
	 * removes all alpha value from a rendition
	 * @param rend
	 * @return
	 */
	public static Rendition removeAlpha(Rendition rend){
		if(rend != null){
			rend.setValue(Rendition.FILL_OPACITY, 1);
			rend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 1);
			rend.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1);
			rend.setValue(Rendition.STROKE_OPACITY, 1);
		}
		return rend;
	}

	/**
	 * Edits and returns the given rendition. Negative alpha resets it through removeAlpha;
	 * otherwise fill and stroke opacity are set only if the native value is absent or nonzero, and
	 * then only if the own value is null, nonzero or force is true. Example: native fill 0.8, own
	 * fill 0, force false keeps fill 0; force true sets it to alpha.
	 */
	public static Rendition setSubAlpha(Rendition rend, float alpha, Rendition nativeRendition, boolean force){
		
		if(alpha < 0){
			rend = removeAlpha(rend);
		}else{
			if(nativeRendition == null || nativeRendition.getFloat(Rendition.FILL_OPACITY) == null || (nativeRendition.getFloat(Rendition.FILL_OPACITY).floatValue() != 0))
			{
				if(rend.getFloat(Rendition.FILL_OPACITY) == null)
					rend.setValue(Rendition.FILL_OPACITY, alpha);
				else if(rend.getFloat(Rendition.FILL_OPACITY).floatValue() != 0){
					rend.setValue(Rendition.FILL_OPACITY, alpha);
				}else if(force)
					rend.setValue(Rendition.FILL_OPACITY, alpha);
			}
			
			// A halo filter effect gets a fully transparent symbol background whatever the alpha;
			// any other effect follows alpha, and the foreground always does.
			if(rend.getValue(Rendition.FILTER_EFFECTS) == Rendition.FilterEffects.HALO)
				rend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 0.0f);
			else
				rend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, alpha);
			rend.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, alpha);
			if(nativeRendition == null || nativeRendition.getFloat(Rendition.STROKE_OPACITY) == null || (nativeRendition.getFloat(Rendition.STROKE_OPACITY).floatValue() != 0))
			{
				if(rend.getFloat(Rendition.STROKE_OPACITY) == null)
					rend.setValue(Rendition.STROKE_OPACITY, alpha);
				else if(rend.getFloat(Rendition.STROKE_OPACITY).floatValue() != 0){
					rend.setValue(Rendition.STROKE_OPACITY, alpha);
				}else if(force)
					rend.setValue(Rendition.STROKE_OPACITY, alpha);
			}
		}
		// Only the first entry of the stroke marker array is adjusted, and this also runs for a
		// negative alpha, so a reset clears the marker's opacities as well.
		Rendition.Marker[] renArray = new Rendition.Marker[1];
		Rendition.Marker mark = new Rendition.Marker(rend);
		Rendition markRend = new RenditionImpl();
		renArray = (Rendition.Marker[])rend.getValue(Rendition.STROKE_MARKERARRAY);
		
		if(renArray != null && renArray.length > 0){
			mark = renArray[0];
			markRend = mark.getRendition();
			if(alpha < 0){
				markRend = removeAlpha(markRend);
			}else
			{
				if(markRend.getFloat(Rendition.FILL_OPACITY) == null)
					markRend.setValue(Rendition.FILL_OPACITY, alpha);
				else if(markRend.getFloat(Rendition.FILL_OPACITY).floatValue() != 0){
					markRend.setValue(Rendition.FILL_OPACITY, alpha);
				}else if(force)
					markRend.setValue(Rendition.FILL_OPACITY, alpha);
				if(markRend.getFloat(Rendition.STROKE_OPACITY) == null)
					markRend.setValue(Rendition.STROKE_OPACITY, alpha);
				else if(markRend.getFloat(Rendition.STROKE_OPACITY).floatValue() != 0){
					markRend.setValue(Rendition.STROKE_OPACITY, alpha);
				}else if(force)
					markRend.setValue(Rendition.STROKE_OPACITY, alpha);
				// The marker background becomes transparent only when it is black and uses a halo;
				// the symbol shape nested in the marker then follows the same fill, stroke and
				// background rules.
				if(Color.black.equals(markRend.getValue(Rendition.SYMBOL_BACKGROUND)) && markRend.getValue(Rendition.FILTER_EFFECTS) == Rendition.FilterEffects.HALO)
					markRend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 0.0f);
				else
					markRend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, alpha);
				markRend.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, alpha);
				Rendition.SymbolShape symShape = (Rendition.SymbolShape)markRend.getValue(Rendition.SYMBOL_SHAPE); 
				if(symShape != null){
					Rendition shapeRend = symShape.getRendition();
					if(shapeRend.getFloat(Rendition.FILL_OPACITY) == null)
						shapeRend.setValue(Rendition.FILL_OPACITY, alpha);
					else if(shapeRend.getFloat(Rendition.FILL_OPACITY).floatValue() != 0){
						shapeRend.setValue(Rendition.FILL_OPACITY, alpha);
					}else if(force)
						shapeRend.setValue(Rendition.FILL_OPACITY, alpha);
					if(shapeRend.getFloat(Rendition.STROKE_OPACITY) == null)
						shapeRend.setValue(Rendition.STROKE_OPACITY, alpha);
					else if(shapeRend.getFloat(Rendition.STROKE_OPACITY).floatValue() != 0){
						shapeRend.setValue(Rendition.STROKE_OPACITY, alpha);
					}else if(force)
						shapeRend.setValue(Rendition.STROKE_OPACITY, alpha);
					if(shapeRend.getValue(Rendition.SYMBOL_BACKGROUND) == Color.black && shapeRend.getValue(Rendition.FILTER_EFFECTS) == Rendition.FilterEffects.HALO)
						shapeRend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 0.0f);
					else
						shapeRend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, alpha);
					shapeRend.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, alpha);
				}
			}
		}
		return rend;
	}
	
	/**
	 * Label renditions only get symbol foreground and background opacity; the optional model Label
	 * records the 0..255 level, so 0.25 gives 63, or -1 when alpha is negative. Returns the same
	 * properties object.
	 */
	public static BaseLabelProperties setAlphaLabel(BaseLabelProperties labelProperties, Label label, float alpha) {
		if(alpha < 0){
			removeAlpha(labelProperties.getRendition());
			if (label != null)
				label.setAlpha(-1);
		}else{
			labelProperties.getRendition().setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, alpha);
			labelProperties.getRendition().setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, alpha);
			if (label != null)
				label.setAlpha((int)(alpha * 255));
		}
		return labelProperties;
	}

	//
	// THEMATIC ALPHA SETTING
	//
	public static void setAlphaValueToThematic(ThemeLayer themeLayer, FeatureLayer featureLayer, float alpha)
	{
		// if alpha is < 0 that mean we set alpha level to 100%.
		// Use case : if we set alpha level on a vector layer and we then set alpha level to use = NO in the Tool, the alpha is removed from layer BUT
		// the Thematic set on it doesn't know anything about it. Using alpha < 0, we are sure that the alpha is removed from the thematic 
		if (alpha < 0)
			alpha = 1f;
		
		// Because a negative alpha became 1 above, every helper receives a level and always forces
		// it over zero opacities; theme layers of other types are left unchanged.
		if (themeLayer instanceof IndividualValue)
		{
			setIndividualAlphaValue((IndividualValue)themeLayer, alpha, true);
		}
		else if (themeLayer instanceof BarChartTheme || themeLayer instanceof PieChartTheme)
		{
			setPieChartBarChartAlphaValue(featureLayer, alpha, true);
		}
		else if (themeLayer instanceof GradSymbol)
		{
			setGradSymbolAlphaValue(featureLayer, alpha, true);
		}
		else if (themeLayer instanceof RangedTheme)
		{
			setRangedAlphaValue((RangedTheme)themeLayer, alpha, true);
		}
		else if (themeLayer instanceof SelectionTheme)
		{
			setSelectionAlphaValue((SelectionTheme)themeLayer, alpha, true);
		}
	}

	/**
	 * Each attribute's rendition is edited in place; attributes without a rendition are skipped
	 * and a null attribute array does nothing. The cast assumes the wrapped theme holds individual
	 * values.
	 */
	public static void setIndividualAlphaValue(IndividualValue theme, float alpha, boolean forceAlpha)
	{
		IndividualValueTheme ivt =  (IndividualValueTheme)theme.getTheme();
		Attribute [] attrArray = ivt.getAttributes();
		if (attrArray != null) 
		{
			for (int i = 0; i < attrArray.length;i++)
			{
				Attribute attr = attrArray[i];
				Rendition rendition = ivt.getRendition(attr);
				if (rendition != null)
					setRangedIndividualAlphaToRendition(rendition, alpha, forceAlpha);
			}
		}
	}

	/**
	 * Each bin's rendition is edited in place; a null wrapped theme leaves everything unchanged.
	 */
	public static void setRangedAlphaValue(RangedTheme theme, float alpha, boolean forceAlpha)
	{
		com.zalberio.theme.RangedTheme rt = (com.zalberio.theme.RangedTheme)theme.getTheme();
		if (rt != null)
		{
			for (int i = 0; i < rt.getSize(); i++ )
			{
				Bin bin = (Bin) rt.elementAt(i);
				setRangedIndividualAlphaToRendition(bin.getRendition(), alpha, forceAlpha);
			}
		}
	}

	/**
	 * Edits the one rendition held by the wrapped selection theme.
	 */
	public static void setSelectionAlphaValue(SelectionTheme theme, float alpha, boolean forceAlpha)
	{
		com.zalberio.theme.SelectionTheme st = (com.zalberio.theme.SelectionTheme)theme.getTheme();
		setRangedIndividualAlphaToRendition(st.getRendition(), alpha, forceAlpha);
	}

	/**
	 * Uses the opacity rules of setSubAlpha without the native check or marker handling: stroke
	 * and fill are set unless currently 0 and not forced, the background becomes 0 for a black
	 * halo, and the foreground always takes alpha. Example: fill 0 with forceAlpha true becomes
	 * alpha.
	 */
	public static void setRangedIndividualAlphaToRendition(Rendition rendition, float alpha, boolean forceAlpha)
	{
		// STROKE_OPACITY
		if(rendition.getFloat(Rendition.STROKE_OPACITY) == null)
			rendition.setValue(Rendition.STROKE_OPACITY, alpha);
		else if(rendition.getFloat(Rendition.STROKE_OPACITY).floatValue() != 0)
			rendition.setValue(Rendition.STROKE_OPACITY, alpha);
		else if(forceAlpha)
			rendition.setValue(Rendition.STROKE_OPACITY, alpha);
		// SYMBOL_BACKGROUND_OPACITY
		if(Color.black.equals(rendition.getValue(Rendition.SYMBOL_BACKGROUND)) && rendition.getValue(Rendition.FILTER_EFFECTS) == Rendition.FilterEffects.HALO)
			rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 0.0f);
		else
			rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, alpha);
		// SYMBOL_FOREGROUND_OPACITY
		rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, alpha);
		// FILL_OPACITY
		if(rendition.getFloat(Rendition.FILL_OPACITY) == null)
			rendition.setValue(Rendition.FILL_OPACITY, alpha);
		else if(rendition.getFloat(Rendition.FILL_OPACITY).floatValue() != 0)
			rendition.setValue(Rendition.FILL_OPACITY, alpha);
		else if(forceAlpha)
			rendition.setValue(Rendition.FILL_OPACITY, alpha);
	}
	//
	// PieChart and BarChart
	//
	public static void setPieChartBarChartAlphaValue(FeatureLayer featureLayer, float alpha, boolean forceAlpha)
	{
		// The override theme is fetched or created first; a created one starts with an empty
		// common rendition, which is then edited.
		OverrideTheme override = getOverrideTheme(featureLayer, "alphaoverride090915");
		if (override.getCommonRendition() == null) return;
		setPieChartBarChartAlphaValueTorendition(override.getCommonRendition(), alpha);
	}
	
	/**
	 * Sets fill, stroke and symbol opacity to alpha without conditions and clears parallel lines
	 * and stroke markers on the override rendition.
	 */
	public static void setPieChartBarChartAlphaValueTorendition(Rendition rend, float alpha)
	{
		rend.setValue(Rendition.FILL_OPACITY, alpha);
		rend.setValue(Rendition.STROKE_OPACITY, alpha);
		rend.setValue(Rendition.STROKE_PARALLELARRAY, Rendition.PARALLELARRAY_NONE);
		rend.setValue(Rendition.STROKE_MARKERARRAY, Rendition.MARKERARRAY_NONE);
		rend.setValue(Rendition.STROKE_PARALLELARRAY, Rendition.PARALLELARRAY_NONE);
		rend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, alpha);
		rend.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, alpha);
	}

	//
	// GradSymbol
	//
	public static void setGradSymbolAlphaValue(FeatureLayer featureLayer, float alpha, boolean forceAlpha)
	{
		OverrideTheme override = getOverrideTheme(featureLayer, "alphaoverride090915");
		if (override.getCommonRendition() == null) return;
		setGradSymbolAlphaValueTorendition(override.getCommonRendition(), alpha);
	}
	/**
	 * Graduated symbols keep a fully transparent symbol background, and only the foreground
	 * follows alpha.
	 */
	public static void setGradSymbolAlphaValueTorendition(Rendition rend, float alpha)
	{
		rend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 0);
		rend.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, alpha);
	}

	//
	// Utils methods
	//
	private static OverrideTheme getOverrideTheme(FeatureLayer featureLayer, String featureLayerName)
	{
		OverrideTheme theme = (OverrideTheme)featureLayer.getThemeList().getTheme(featureLayerName);
		if (theme == null)
		{
            ThemeList tl = featureLayer.getThemeList();
            Rendition rr = new RenditionImpl();
            theme = new OverrideTheme(rr, "alphaoverride090915");
            theme.setEnabled(true);
            tl.add(theme);
		}
		return theme;
	}
}
