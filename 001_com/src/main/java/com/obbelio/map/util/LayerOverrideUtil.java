/*
 * Picks the table-layer override whose zoom range contains the map's current zoom. It uses that
 * override to work out a layer's styles, alpha and rendition XML. getOverrideAtZoomLevel does the
 * lookup, and getVisualDescsList and getAlpha call it, falling back to the layer's own values when
 * no override matches. getRenditionTable applies each chosen style to the layer's first feature
 * and joins the resulting renditions as XML, or uses the layer's default rendition when none
 * result. getVisualDescription runs the same per-style conversion but returns one style. The
 * layer-based methods find the FeatureLayer in the MapJ by the layer ID turned into a string.
 */
package com.obbelio.map.util;

import com.obbelio.map.dp.advancedstyle.AdvancedStyleFeatureSetImpl;
import com.obbelio.map.om.AbstractTableLayer;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerOverride;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LayerOverrideUtil {

    private static Log log = LogFactory.getLog(LayerOverrideUtil.class);

	/**
	 * Two-argument form that passes false, so disabled overrides are never returned.
	 */
	public static TableLayerOverride getOverrideAtZoomLevel(TableDescHelper tdh,
			List<TableLayerOverride> overridesList, MapJ mapJ) {
		return getOverrideAtZoomLevel(tdh, overridesList, mapJ, false);
	}

	/*
	 * Get the first Table Layer override that applies to the current zoom level
	 * of the map.
	 *
	 * @param tdh The table description helper of the layer.
	 *
	 * @param overridesList The overrides to search.
	 *
	 * @param mapJ The map giving the zoom level and its units.
	 *
	 * @param isDisabledOK Whether disabled overrides may be returned.
	 *
	 * @return The matching override, or null if none applies.
	 */
	public static TableLayerOverride getOverrideAtZoomLevel(TableDescHelper tdh,
			List<TableLayerOverride> overridesList, MapJ mapJ, boolean isDisabledOK) {
		// Stays null when the list is null or empty, when no override matches, or when any step
		// throws.
		TableLayerOverride rc = null;
		try {
			if (overridesList != null) {
				// The map zoom is read once and re-expressed in each override's own linear units,
				// so overrides may store their ranges in different units; e.g. a map zoom of 10
				// kilometres checked against an override in miles becomes about 6.21.
				double mapZoomLevel = mapJ.getZoom();
				LinearUnit mapUnits = mapJ.getDistanceUnits();
				Iterator iter = overridesList.iterator();
				// The first match wins, so list order decides which override applies when zoom
				// ranges overlap.
				while (iter.hasNext()) {
					TableLayerOverride override = (TableLayerOverride) iter.next();
					LinearUnit overrideUnits = UnitFactory.createLinearUnit(override.getUnits());
					Distance distance = new Distance(mapZoomLevel, mapUnits);
					double distVal = distance.getScalarValue(overrideUnits);
					// A disabled override qualifies only when isDisabledOK is true.
					if (override.isAtZoomLevel(distVal) && (override.isEnabled() || isDisabledOK)) {
						rc = override;
						break;
					}
				}
			}
		} catch (Exception ex) {
			// Exceptions from unit creation, conversion or the range check are logged at info
			// level and give null instead of propagating.
			log.info("getOverrideAtZoomLevel: ", ex);
		}
		return rc;
	}

	/*
	* Get the list of Visual Description items of the table layer, or of the
	* Table Layer override that applies to the current zoom level...
	*
	* @param tableLayer The table layer.
	*
	* @param mapWrapper The map containing the layer.
	*
	* @return The list of visual descriptions.
	*/
	public static List<VisualDescription> getVisualDescsList(TableLayer tableLayer, MapWrapper mapWrapper) {
	    return getVisualDescsList(tableLayer, mapWrapper, false);	    
	}

   /**
    * Starts from the layer's own visual descriptions and replaces them as a whole with the
    * matching override's list, but only when that list is non-null; isDisabledOK goes to both the
    * layer lookup and the override search.
    */
   public static List<VisualDescription> getVisualDescsList(TableLayer tableLayer, MapWrapper mapWrapper, boolean isDisabledOK) {
       List<VisualDescription> overridesList = tableLayer.getVisualDescriptions(isDisabledOK);
       // The ID is joined with an empty string to build the key of the MapJ layer collection, and
       // the cast requires that layer to be a FeatureLayer.
       FeatureLayer fl = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(tableLayer.getLayerID() + "");
       List<TableLayerOverride> tableLayerOverrides = tableLayer.getTableLayerOverrides();
       TableDescHelper tdh = fl.getTableDescHelper();
       if (tableLayerOverrides != null) {
           TableLayerOverride override = getOverrideAtZoomLevel(tdh, tableLayerOverrides,
                   mapWrapper.getMapJ(), isDisabledOK);
           if (override != null && override.getVisualDescriptions() != null) {
               overridesList = override.getVisualDescriptions();
           }
       }
       return overridesList;
   }

	/**
	 * Alpha from a matching enabled override is used as is unless it is -1. Otherwise the layer's
	 * 0..255 alpha is divided by 255, so 128 gives about 0.502. If the layer's alpha is also -1,
	 * the result is 0.0.
	 */
	public static float getAlpha(AbstractTableLayer tableLayer, MapWrapper mapWrapper ) {
		 FeatureLayer fl = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(tableLayer.getLayerID() + "");
		 List<TableLayerOverride> overridesList = tableLayer.getTableLayerOverrides();
		 TableDescHelper tdh = fl.getTableDescHelper();
		 TableLayerOverride override = getOverrideAtZoomLevel(tdh, overridesList,
				 mapWrapper.getMapJ());
		 float alpha = override!=null?override.getAlpha():-1.0f;
		 // -1 acts as "no value" at both levels, which is why each is checked before it is used.
		 alpha = alpha!=-1.0f?alpha:
			 tableLayer.getAlpha()!=-1?
					 tableLayer.getAlpha()/255.0f:0.0f;
		 return alpha;
	}
	/**
	 * Same as the three-argument form with disabled overrides excluded.
	 */
	public static String getRenditionTable(LayerInterface tableLayer, MapWrapper mapWrapper) {
		return getRenditionTable(tableLayer, mapWrapper, false);
	}

    /**
     * Returns rendition XML documents joined by "&&", one for each style that yields a rendition
     * for the layer's geometry type, all built from the first feature of a full layer search. An
     * empty result falls back to a single rendition taken from the feature set or its first
     * feature. An exception in the outer steps returns an empty string.
     */
    public static String getRenditionTable(LayerInterface tableLayer, MapWrapper mapWrapper, boolean isDisabledOK) {
        FeatureSet fs = null;
        String renditionString = "";
        FeatureLayer fl = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(tableLayer.getLayerID() + "");
        try {
            TableDescHelper tdh = fl.getTableDescHelper();
            // The casts to TableLayer and AbstractTableLayer require a table layer; a
            // ClassCastException here is caught below and gives an empty string.
            List<VisualDescription> stylesList = getVisualDescsList((TableLayer)tableLayer, mapWrapper, isDisabledOK);
            if (stylesList != null) {
                // getAlpha ignores isDisabledOK, so alpha comes only from an enabled override or
                // from the layer itself.
                float alpha = LayerOverrideUtil.getAlpha((AbstractTableLayer)tableLayer, mapWrapper);

                fs = fl.searchAll(new ArrayList(),QueryParams.GEOM_AND_RENDITION_PARAMS);
                // This single first feature is the template every style is applied to.
                Feature f = fs.getNextFeature();
                StringBuffer renditionBuf = new StringBuffer();
                String delimiter = "";
                try {
                    Iterator<VisualDescription> it = stylesList.iterator();
                    while (it.hasNext()) {
                        VisualDescription vd = it.next();
                        // A style that fails to convert is logged and skipped, so it does not drop
                        // the styles after it.
                        try {
                            FeatureImpl newFeat = (FeatureImpl)AdvancedStyleFeatureSetImpl.createFeatureImpl(f,vd,128,alpha);
                            VisualDescription vd2 = AdvancedStyleFeatureSetImpl.getRenditionForGeometryType((FeatureImpl) newFeat,
                                   vd);
                            // A null result means the style has no rendition for this feature's
                            // geometry type. The delimiter is set only after the first entry is
                            // appended, so the string never starts with "&&".
                            if(vd2!=null) {
                                renditionBuf.append(delimiter).append(RenditionUtil.toXml(newFeat.getRendition()));
                                delimiter = "&&";
                            }
                            else {
                                log.info("getRenditionTable: Info for breakpoint");
                            }
                        } catch (Exception e) {
                            log.info("getRenditionTable: Throw away styles that are not needed");
                        }
                    }
                    renditionString = renditionBuf.toString();
                } finally {
                    // Disposing and nulling here keeps the outer finally from disposing the same
                    // feature set twice.
                    fs.dispose();
                    fs = null;
                }
            }
            MapJUtil.getGeometryType(fl);
            // Reached when the layer has no styles or none of them produced a rendition.
            if (renditionString.equals("")) {
                fs = fl.searchAll(new ArrayList(),QueryParams.GEOM_AND_RENDITION_PARAMS);
                if (fs != null) {
                    Rendition tempRendition = RenditionImpl.getDefaultRendition();
                    try {
                        Feature f = fs.getNextFeature();
                        // With a feature-set rendition, the first feature's rendition is merged
                        // onto a copy of it; font size is forced to 24 in this branch and the
                        // next.
                        if (fs.getRendition() != null) {
                            tempRendition = fs.getRendition().getCopy();
                            tempRendition.merge(f.getRendition().getCopy(), true);
                            tempRendition.setValue(Rendition.FONT_SIZE, 24);
                        } else if (f != null) {
                            Rendition renditionOriginal = f.getRendition();
                            if (renditionOriginal != null)
                            {
                                tempRendition = renditionOriginal.getCopy();
                            }
                            tempRendition.setValue(Rendition.FONT_SIZE, 24);
                        }
                        // Custom symbol color replacement is reset to none.
                        if (tempRendition.getValue(Rendition.COLOR_REPLACEMENT_MODE) != null && tempRendition.getValue(Rendition.COLOR_REPLACEMENT_MODE).toString().equalsIgnoreCase("CUSTOMSYMBOL")) {
                            tempRendition.setValue(Rendition.COLOR_REPLACEMENT_MODE, Rendition.ColorReplacmentMode.NONE);
                        }
                        renditionString = RenditionUtil.toXml(tempRendition);

                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
            renditionString = "";
        } finally {
            // Disposes a feature set left open by the fallback branch, or by an exception thrown
            // before the inner try began; disposal errors are ignored.
            if (fs != null) {
                try {
                    fs.dispose();  
                } catch (Exception qe) {
                   
                }
            }
        }
        return renditionString;
    }

    /**
     * Returns null for a SelectionTheme. For a "Global" display status it returns the first style.
     * Otherwise it returns getRenditionForGeometryType's result for the last style, because each
     * pass overwrites vd2. A layer without styles uses one default VisualDescription, and errors
     * are logged and return whatever vd2 held.
     */
    public static VisualDescription getVisualDescription(LayerInterface tableLayer, MapWrapper mapWrapper, boolean isDisabledOK) {
        FeatureSet fs = null;
       FeatureLayer fl = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(tableLayer.getLayerID() + "");
       List<VisualDescription> stylesList = null;
       VisualDescription vd2 = null;
       
       // Checked before the TableLayer cast, which a SelectionTheme would not need.
       if (tableLayer instanceof SelectionTheme) {
           return null;
       }

       try {
           stylesList = getVisualDescsList((TableLayer)tableLayer, mapWrapper, isDisabledOK);

           if (stylesList == null) {
               stylesList = new ArrayList<VisualDescription>();
               stylesList.add(new VisualDescription());
           }

           if (stylesList != null) {
               fs = fl.searchAll(new ArrayList(),QueryParams.GEOM_AND_RENDITION_PARAMS);
               Feature f = fs.getNextFeature();
               StringBuffer renditionBuf = new StringBuffer();
               String delimiter = "";
               try {
                   Iterator<VisualDescription> it = stylesList.iterator();
                   while (it.hasNext()) {
                       VisualDescription vd = it.next();
                       // Unlike getRenditionTable, alpha is 0 and no per-style catch exists, so a
                       // failing style ends the loop and leaves vd2 at the previous style's
                       // result.
                       FeatureImpl newFeat = (FeatureImpl)AdvancedStyleFeatureSetImpl.createFeatureImpl(f,vd,128,0);
                       vd2 = AdvancedStyleFeatureSetImpl.getRenditionForGeometryType((FeatureImpl) newFeat,
                              vd);
                   }
               } finally {
                   fs.dispose();
                   fs = null;
               }
           }

           if (tableLayer.getDisplayStatus() != null && tableLayer.getDisplayStatus().equalsIgnoreCase("Global")) {

               OverrideTheme th = (OverrideTheme) fl.getThemeList().getTheme("globaloverride564729001q");
               // For a Global layer the first style replaces whatever the loop produced.
               vd2 =  stylesList.get(0);
           }
       } catch (Exception e) {
           log.error("", e);
       } finally {
           try {
               if (fs != null) {
                   if (fs != null) {
                       fs.dispose();  
                   }
                }
            } catch (Exception qe) {
               
            }
        }
        return vd2;
    }
}
