/*
 * Builds an individual-value theme for a feature layer. Each legend element becomes one theme
 * entry keyed by its name, and displayed elements also become rows of a cartographic legend.
 * setLayer drives the work: it optionally counts features per element first, so the counts exist
 * before buildThemeAndLegend puts them into row labels. It then stores the legend on the
 * IndividualValue, moves a leading "default" row to the end, and inserts the theme at the front of
 * the parent layer's theme list. The `ind` model object is shared state that every step reads and
 * several steps update.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.util.LegendUtils;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.TranslucidityUtils;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.legend.CartographicLegend;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.IndividualValueTheme;
import com.zalberio.unit.Distance;
import com.zalberio.unit.UnitFactory;

import java.awt.Dimension;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndividualValueBuilder extends ThematicBuilder {
    private static Log log = LogFactory.getLog(IndividualValueBuilder.class);
    private IndividualValue ind = null;
    /**
     * -1 means "not given"; buildThemeAndLegend then derives the geometry from the workspace table
     * and the layer.
     */
    private int geometryType = -1;

    public IndividualValueBuilder(MapWrapper mapWrapper, IndividualValue ind) {
        super(mapWrapper);
        this.ind = ind;
    }

    /**
     * Lets the caller fix the geometry type instead of having it derived from the table.
     */
    public IndividualValueBuilder(MapWrapper mapWrapper, IndividualValue individualValue, int geometryType) {
        super(mapWrapper);
        ind = individualValue;
        this.geometryType = geometryType;
    }

    /**
     * Does nothing when the parent layer already holds a theme whose name is this layer ID, so
     * repeated calls do not add duplicates. Any exception is logged and swallowed, so callers
     * never see a failure here.
     */
    @Override
    protected synchronized void setLayer() throws Exception {
        MapJ mapJ = mapWrapper.getMapJ();
        CartographicLegend cartoLegend;
        FeatureLayer layer;
        try {
            // count if needed
            if (ind.getLegend().getCount()) {
                // Must run before buildThemeAndLegend, because the legend labels read
                // LE.getCount().
                count();
            }
            String parentLayerID = ind.getParent().getLayerID() + "";
            if (((FeatureLayer) mapJ.getLayers().get(parentLayerID)).getThemeList().
                    getTheme("" + ind.getLayerID()) == null) {
                layer = (FeatureLayer) mapJ.getLayers().get(parentLayerID);


                // build the theme range
                LegendElement[] legendElement = ind.getLegend().getLegendElements();
                IndividualValueTheme iValueTheme = new IndividualValueTheme(ind.getThemeColumn(), "" + ind.getLayerID());

                // Builds the theme and also stores the cartographic legend on `ind`; the
                // moveDefault step below reads that legend back through getCartoLegendObject.
                buildThemeAndLegend(iValueTheme);

                // The rows were added in the same ascending or descending order, so `first` is the
                // element behind row 0 of the legend.
                LegendElement first = null;
                if (ind.getLegend().getAscending()) {
                    first = legendElement[0];
                } else {
                    first = legendElement[legendElement.length - 1];
                }

                // if first element is default add to end
                if (first.getDisplay() && first.getName().equals("default") && layer.getTableInfo().getColumnType(
                        layer.getTableInfo().getColumnIndex(ind.getThemeColumn())) == 7) {
                    cartoLegend = (CartographicLegend) ind.getCartoLegendObject();
                    moveDefault(cartoLegend, cartoLegend.getRowCount());
                }
                setZoomLayering(iValueTheme);
                if (layer.getThemeList().size() == 0) {
                    layer.getThemeList().add(iValueTheme);
                } else {
                    // Position 0 places this theme ahead of any themes the layer already has.
                    layer.getThemeList().insert(iValueTheme, 0);
                }
                iValueTheme.setEnabled(ind.isVisible());
                ind.setTheme(iValueTheme);
                iValueTheme.setEnabled(ind.isVisible());
            }
        } catch (Exception e) {
            log.error("", e);
        }
    } // end method


    /**
     * The minimum and maximum zoom distances share the single unit of the zoom range.
     */
    private void setZoomLayering(IndividualValueTheme iValueTheme) {
        if (ind.isZoomLayer()) {
            iValueTheme.setZoom(true);
            iValueTheme.setZoomMin(new Distance(ind.getZoomRange().getMin(),
                    UnitFactory.createLinearUnit(ind.getZoomRange().getUnit())));
            iValueTheme.setZoomMax(new Distance(ind.getZoomRange().getMax(),
                    UnitFactory.createLinearUnit(ind.getZoomRange().getUnit())));
        } else {
            iValueTheme.setZoom(false);
        }
    } // end method

    // move the first element to the last order of a given legend
    private void moveDefault(CartographicLegend cartoLegend, int length) {
        String description = cartoLegend.getDescriptionAt(length - 1);
        // Renditions are copied before they are moved, so no two slots end up holding the same
        // object.
        Rendition rendition = cartoLegend.getRenditionAt(length - 1).getCopy();
        String description_;
        Rendition rendition_;
        for (int i = length - 1; i >= 0; i--) {
            if (i == 0) {
                cartoLegend.setDescriptionAt(description, length - 1);
                cartoLegend.setRenditionAt(rendition, length - 1);
            } else {
                description_ = cartoLegend.getDescriptionAt(i - 1);
                rendition_ = cartoLegend.getRenditionAt(i - 1).getCopy();
                cartoLegend.setDescriptionAt(description, i - 1);
                cartoLegend.setRenditionAt(rendition, i - 1);
                description = description_;
                rendition = rendition_;
            }
        }
    }

    /**
     * Falls back to the layer name and theme column when ToolConfig has no alias. The localized
     * pattern receives the layer name as argument {0} and the column name as {1}.
     */
    public static String getLegendName(ThemeLayer theme, Locale locale, Workspace workspace) {
        ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString", locale);
        String layerAlias = ToolConfig.getAlias(theme.getParent().getLayerID(), workspace);
        String columnAlias = ToolConfig.getAlias(theme.getThemeColumn(), theme.getParent().getLayerID(), workspace);
        String layerName = layerAlias != null ? layerAlias : theme.getParent().getName();
        String columnName = columnAlias != null ? columnAlias : theme.getThemeColumn();
        MessageFormat mf = new MessageFormat(rb.getString("legend.prefix.individualValue"));
        Object[] testArgs = {layerName, columnName};
        return mf.format(testArgs);
    } // end method

    private void resetLegendElementCounting(LegendElement[] legendElement) {
        for (int i = 0; i < legendElement.length; i++) {
            legendElement[i].resetCount();
        }
    } // end method

    /**
     * Starts from a rendition with all four opacities at 1. For vary "color" or "size" it
     * delegates to the inherited modifiers; otherwise it builds the rendition from the visual
     * description alone.
     */
    private Rendition buildRangeRendition(int resolution, VisualDescription rangeVisualDescription,
                                          String vary, int geometry) throws Exception {
        Rendition rend;
        Rendition useRend = new RenditionImpl();
        useRend.setValue(Rendition.STROKE_OPACITY, 1f);
        useRend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 1f);
        useRend.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1f);
        useRend.setValue(Rendition.FILL_OPACITY, 1f);
        if (vary != null && vary.equalsIgnoreCase("color")) {
            rend = modifyRenditionColor(useRend, rangeVisualDescription, geometry);
        } else if (vary != null && vary.equalsIgnoreCase("size")) {
            rend = modifyRenditionSize(useRend, rangeVisualDescription, resolution, geometry);
        } else {
            // Clears the description's line and may give it a default pen, so this mutates the
            // legend element's own VisualDescription. buildThemeAndLegend calls getLegendGeometry
            // before this method, so that check still sees the original line.
            rangeVisualDescription.setLine(null);
            if (rangeVisualDescription.getPen() == null) {
                rangeVisualDescription.setPen(new Pen(1, 2, 0));
            }
            rend = new VisualDescriptionRenditionBuilder(resolution, rangeVisualDescription).getRendition();
        }
        // set alpha if needed
        if (ind.getAlpha() >= 0) {
            float alpha = 0;
            if (ind.getAlpha() > 0) {
                alpha = new Float(ind.getAlpha()) / 255f;
            }
            TranslucidityUtils.setRangedIndividualAlphaToRendition(rend, alpha, false);
        }
        return rend;
    } // end method

    /**
     * Any vary other than "all" returns the same value as a brush. Only the result for the first
     * element's description is used, when the legend is created.
     */
    private int getLegendGeometry(VisualDescription vd) {
        if (ind.getVary() != null && !ind.getVary().equalsIgnoreCase("all")) {
            return Geometry.TYPE_REGION;
        } else if (vd.getBrush() != null) {
            return Geometry.TYPE_REGION;
        } else if (vd.getLine() != null) {
            return Geometry.TYPE_LINE;
        } else {
            return Geometry.TYPE_POINT;
        }
    } // end method

    /**
     * Counts, for each legend element, how many features of the parent layer match its name. Only
     * the theme column is fetched, using an MBR search with empty query parameters. Element counts
     * are reset first, so each call starts from zero.
     */
    private void count() throws Exception {
        FeatureLayer layer;
        FeatureSet featureSet = null;
        Legend legend = ind.getLegend();
        String parentLayerID = ind.getParent().getLayerID() + "";
        layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(parentLayerID);
        LegendElement[] legendElement = legend.getLegendElements();
        Vector tempVector = new Vector();
        Feature feature = null;
        tempVector.addElement(ind.getThemeColumn());
        resetLegendElementCounting(legendElement);
        QueryParams qp = new QueryParams(QueryParams.EMPTY_PARAMS);
        qp.setSearchType(SearchType.mbr);

        featureSet = layer.searchAll(tempVector, qp);

        try {
            int index = featureSet.getTableInfo().getColumnIndex(ind.getThemeColumn());
            feature = null;
            long startTime = System.currentTimeMillis();
            int nbrFeature = 0;
            // Each feature is counted at most once: the first matching element takes it and
            // `break` stops the element loop.
            while ((feature = featureSet.getNextFeature()) != null) {


                for (int j = 0; j < legendElement.length; j++) {

                    Attribute att = feature.getAttribute(index);
                    // A numeric element name is compared according to the attribute type code.
                    // Code 6 compares doubles, code 4 compares ints, code 1 treats any non-zero
                    // name as true, and any other code compares strings ignoring case. A
                    // non-numeric name is always compared as a case-insensitive string.
                    if (legendElement[j].getName() instanceof java.lang.Number) {
                        java.lang.Number number = (java.lang.Number) legendElement[j].getName();
                        if (att.getType() == 6) {
                            if (feature.getAttribute(index).getDouble() == number.doubleValue()) {
                                legendElement[j].counting();
                                break;
                            }
                        } else if (att.getType() == 4) {
                            if (feature.getAttribute(index).getInt() == number.intValue()) {
                                legendElement[j].counting();
                                break;
                            }
                        } else if (att.getType() == 1) {
                            if (feature.getAttribute(index).getBoolean() ==
                                    (number.intValue() != 0)) {
                                legendElement[j].counting();
                                break;
                            }
                        } else {
                            if (feature.getAttribute(index).getString().equalsIgnoreCase(legendElement[j].getName().toString())) {
                                legendElement[j].counting();
                                break;
                            }
                        }
                    } else  if (feature.getAttribute(index).getString().equalsIgnoreCase(legendElement[j].getName().toString())) {
                        legendElement[j].counting();
                        break;
                    }
                    // handle default in case of not being Visible
                    if (j == legendElement.length - 1 &&
                            legendElement[0].getName().equals("default") && !ind.getNoZero()) {
                        legendElement[0].counting();
                    }
                } // legend element loop
                nbrFeature++;
            }
            // The elapsed time is truncated to whole seconds by integer division, so runs under
            // one second log 0.
            log.debug("IndividualValueBuilder.setLayer.counting time=" + ((System.currentTimeMillis() - startTime) / 1000) +
                    " for " + nbrFeature + " features.");

        } finally {
            // Disposes the feature set even when matching throws.
            featureSet.dispose();
        }

    } // end method

    /**
     * Walks the elements in legend order, reversed when the legend is not ascending. For each
     * element it builds a rendition and adds a theme entry. For each displayed element it also
     * adds a legend row with its own separately built rendition. The legend is created lazily on
     * the first element, so its geometry comes only from that element's visual description.
     */
    private void buildThemeAndLegend(IndividualValueTheme iValueTheme) throws Exception {
        int maxLength = 0;
        ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString", mapWrapper.getLocale());
        CartographicLegend cartoLegend = null;
        Legend legend = ind.getLegend();
        String parentLayerID = ind.getParent().getLayerID() + "";

        FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(parentLayerID);
        Table table = mapWrapper.getWorkspace().getTable(ind.getParent().getName());
        // A geometryType passed to the constructor takes precedence over the value derived from
        // the table.
        int geometry = geometryType == -1 ?
                MapJUtil.getGeometryType(table, layer) : geometryType;
        TableInfo tInfo = layer.getTableInfo();
        LegendElement[] legendElement = legend.getLegendElements();
        for (int i = 0; i < legendElement.length; i++) {
            LegendElement LE = null;
            if (ind.getLegend().getAscending()) {
                LE = legendElement[i];
            } else {
                LE = legendElement[legendElement.length - 1 - i];
            }

            VisualDescription visualDescription = LE.getVisualDescription();
            int legendGeometry = getLegendGeometry(visualDescription);
            Rendition rendition = buildRangeRendition(
                    mapWrapper.getWorkspace().getScreenResolution(),
                    visualDescription, ind.getVary(), geometry);

            if (cartoLegend == null) {
                String title = LegendUtils.getCartoLegendTitleForMapJ(getLegendName(
                        ind, mapWrapper.getLocale(), mapWrapper.getWorkspace()), ind.getLegend());
                cartoLegend = new CartographicLegend(title, legendGeometry);
                cartoLegend.setMaximumSize(new Dimension(1160, 20000));
                cartoLegend.setTitleFont(ind.getLegend().getTitleFont());
                cartoLegend.setLegendKeyFont(ind.getLegend().getRangesFont());
            }

            // Elements skipped here get neither a legend row nor a theme entry.
            if (tInfo.getColumnType(tInfo.getColumnIndex(ind.getThemeColumn())) != 7 &&
                    LE.getName() instanceof String) {
                // cards cannot be added with a string name
                log.warn("Cannot assign string name class to an ind theme with numeric field ("
                        + ind.getThemeColumn() + "): " + "\"" + LE.getName().toString() + "\"");
            } else {
                // add carto legend row
                if (LE.getDisplay()) {
                    // Label precedence is override name, then a localized "default", then the
                    // locale-formatted number, then toString. For example, the number 1234.5 in an
                    // English locale with count 12 becomes "1,234.5 (12)".
                    String name = null;
                    if (LE.getOverrideName() == null && LE.getName().equals("default")) {
                        name = rb.getString("legend.element.default");
                    } else if (LE.getOverrideName() != null) {
                        name = LE.getOverrideName();
                    } else if (LE.getName() instanceof java.lang.Number) {
                        name = NumberFormat.getInstance(mapWrapper.getLocale()).format(
                                ((java.lang.Number) LE.getName()).doubleValue());
                    } else {
                        name = LE.getName().toString();
                    }
                    if (ind.getLegend().getCount()) {
                        name += " (" + LE.getCount() + ")";
                    }
                    if (name.length() > maxLength) {
                        maxLength = name.length();
                    }
                    Rendition rangeRendition = buildRangeRendition(
                            mapWrapper.getWorkspace().getScreenResolution(),
                            visualDescription, ind.getVary(), geometry);
                    cartoLegend.addRow(rangeRendition, LegendUtils.processLegendString(name));
                }
                // add the card
                iValueTheme.add(
                        new Attribute(LE.getName()), rendition);
            }
        } // end element loop

        // The finished legend is stored on `ind`, where setLayer retrieves it.
        LegendUtils.fixLegendForHeadlessSupport(cartoLegend);
        ind.setCartoLegendObject(cartoLegend);
    } // end method

} // end class definition
