/*
 * Stand-in for the mapping engine: a layer of the map. It reads and searches its features through the
 * data provider that its reference locates, in the map's numeric coordinate system, and keeps its
 * visibility, zoom range, labels and themes.
 */
package com.zalberio.mapj;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.jdbc.QueryBuilder;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;
import java.util.Properties;

public abstract class FeatureLayer implements DataLayer {

    MapJ mapJ;
    private String name;
    private final DataProviderRef dataProviderRef;
    private final TableDescHelper tableDescHelper;
    private DataProvider dataProvider;
    private boolean enabled = true;
    private boolean selectable = true;
    private boolean autoLabel;
    private boolean zoomLayer;
    private Distance minZoom;
    private Distance maxZoom;
    private LabelProperties labelProperties = new LabelProperties();
    private ThemeList themeList = new ThemeList();
    private LabelThemeList labelThemeList = new LabelThemeList();
    private QueryBuilder queryBuilder;
    private Properties applicationProperties;

    FeatureLayer(MapJ mapJ, DataProviderRef dataProviderRef, TableDescHelper tableDescHelper, String name) {
        this.mapJ = mapJ;
        this.dataProviderRef = dataProviderRef;
        this.tableDescHelper = tableDescHelper;
        this.name = name;
    }

    /** A layer on the same data, with the same settings, themes and labels as the given one. */
    FeatureLayer(FeatureLayer layer) {
        this(layer.mapJ, layer.dataProviderRef, layer.tableDescHelper, layer.name);
        dataProvider = layer.dataProvider;
        enabled = layer.enabled;
        selectable = layer.selectable;
        autoLabel = layer.autoLabel;
        zoomLayer = layer.zoomLayer;
        minZoom = layer.minZoom;
        maxZoom = layer.maxZoom;
        labelProperties = layer.labelProperties;
        themeList = layer.themeList;
        labelThemeList = layer.labelThemeList;
        queryBuilder = layer.queryBuilder;
        applicationProperties = layer.applicationProperties;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public DataProviderRef getDataProviderRef() {
        return dataProviderRef;
    }

    public TableDescHelper getTableDescHelper() {
        return tableDescHelper;
    }

    /** The provider that the reference locates, located once. */
    DataProvider getDataProvider() throws Exception {
        if (dataProvider == null) {
            dataProvider = dataProviderRef.locateDataProvider(null);
        }
        return dataProvider;
    }

    public TableInfo getTableInfo() throws Exception {
        return getDataProvider().getTableInfo(tableDescHelper);
    }

    public String getType() {
        return "FeatureLayer";
    }

    public boolean isAnnotationLayer() {
        return tableDescHelper instanceof AnnotationTableDescHelper;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isAutoLabel() {
        return autoLabel;
    }

    public void setAutoLabel(boolean autoLabel) {
        this.autoLabel = autoLabel;
    }

    /** True when the layer is drawn only between its minimum and maximum zoom. */
    public boolean isZoomLayer() {
        return zoomLayer;
    }

    public void setZoomLayer(boolean zoomLayer) {
        this.zoomLayer = zoomLayer;
    }

    public Distance getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(Distance minZoom) {
        this.minZoom = minZoom;
    }

    public Distance getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(Distance maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** True when the layer is enabled and, for a zoom layer, the map's zoom lies within its range. */
    public boolean isVisibleAtCurrentZoom() {
        if (!enabled) {
            return false;
        }
        if (!zoomLayer || mapJ == null) {
            return true;
        }
        LinearUnit unit = mapJ.getDistanceUnits();
        double zoom = mapJ.getZoom();
        return (minZoom == null || zoom >= minZoom.getScalarValue(unit))
                && (maxZoom == null || zoom <= maxZoom.getScalarValue(unit));
    }

    public LabelProperties getLabelProperties() {
        return labelProperties;
    }

    public void setLabelProperties(BaseLabelProperties labelProperties) {
        this.labelProperties = labelProperties instanceof LabelProperties ? (LabelProperties) labelProperties
                : new LabelProperties(labelProperties);
    }

    public ThemeList getThemeList() {
        return themeList;
    }

    public LabelThemeList getLabelThemeList() {
        return labelThemeList;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public Properties getApplicationProperties() {
        return applicationProperties;
    }

    public void setApplicationProperties(Properties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public FeatureSet searchAll(List columns, QueryParams queryParams) throws Exception {
        return withRenditions(getDataProvider().queryAll(tableDescHelper, toArray(columns), mapJ.getNumericCoordSys(), queryParams), queryParams);
    }

    public FeatureSet searchWithinRectangle(List columns, DoubleRect rect, QueryParams queryParams) throws Exception {
        return withRenditions(getDataProvider().queryInRect(tableDescHelper, toArray(columns), mapJ.getNumericCoordSys(), rect,
                queryParams), queryParams);
    }

    public FeatureSet searchWithinRegion(List columns, Geometry region, QueryParams queryParams) throws Exception {
        return withRenditions(getDataProvider().queryInRegion(tableDescHelper, toArray(columns), mapJ.getNumericCoordSys(), region,
                queryParams), queryParams);
    }

    public FeatureSet searchWithinRadius(List columns, DoublePoint center, double radius, LinearUnit unit,
            QueryParams queryParams) throws Exception {
        return withRenditions(getDataProvider().queryInRadius(tableDescHelper, toArray(columns), mapJ.getNumericCoordSys(), center,
                radius, unit, queryParams), queryParams);
    }

    public FeatureSet searchAtPoint(List columns, DoublePoint point, QueryParams queryParams) throws Exception {
        return withRenditions(getDataProvider().queryAtPoint(tableDescHelper, toArray(columns), mapJ.getNumericCoordSys(), point,
                mapJ.getScreenCoordSys(), queryParams), queryParams);
    }

    public FeatureSet searchByAttribute(List columns, String attributeName, Attribute attribute,
            QueryParams queryParams) throws Exception {
        return withRenditions(getDataProvider().queryByAttribute(tableDescHelper, toArray(columns), mapJ.getNumericCoordSys(),
                attribute, attributeName, queryParams), queryParams);
    }

    public FeatureSet searchByAttributes(List columns, List attributeNames, List operators, List values,
            QueryParams queryParams) throws Exception {
        return withRenditions(getDataProvider().queryByAttributes(tableDescHelper, mapJ.getNumericCoordSys(), columns,
                attributeNames, operators, values, queryParams), queryParams);
    }

    public FeatureSet searchByPrimaryKey(List columns, PrimaryKey[] primaryKeys, QueryParams queryParams)
            throws Exception {
        return withRenditions(getDataProvider().queryByPrimaryKey(tableDescHelper, toArray(columns), mapJ.getNumericCoordSys(),
                primaryKeys, queryParams), queryParams);
    }

    public ColumnStatistics fetchColumnStatistics(String column) throws Exception {
        return getDataProvider().queryForColumnStatistics(tableDescHelper, column, QueryParams.ALL_PARAMS);
    }

    /** Adds a feature to the layer's table; the provider must be updateable. */
    public PrimaryKey addFeature(Feature feature) throws Exception {
        return updateable().addFeature(tableDescHelper, feature);
    }

    /** Adds the features the set has left to read. */
    public void addFeatureSet(FeatureSet featureSet) throws Exception {
        UpdateableDataProvider provider = updateable();
        for (Feature f = featureSet.getNextFeature(); f != null; f = featureSet.getNextFeature()) {
            provider.addFeature(tableDescHelper, f);
        }
    }

    public void removeFeature(PrimaryKey primaryKey) throws Exception {
        updateable().deleteFeature(tableDescHelper, primaryKey);
    }

    private UpdateableDataProvider updateable() throws Exception {
        DataProvider provider = getDataProvider();
        if (!(provider instanceof UpdateableDataProvider)) {
            throw new UnsupportedOperationException("The data provider of layer " + name + " cannot be updated");
        }
        return (UpdateableDataProvider) provider;
    }

    /**
     * Features read with their renditions: one the provider gives none takes the table's over the
     * default one, as the renderer draws it.
     */
    private static FeatureSet withRenditions(final FeatureSet set, QueryParams queryParams) {
        if (queryParams == null || !queryParams.getRendition()) {
            return set;
        }
        return new FeatureSet() {
            public Feature getNextFeature() throws Exception {
                Feature feature = set.getNextFeature();
                if (feature == null || feature.getRendition() != null) {
                    return feature;
                }
                FeatureImpl copy = new FeatureImpl(feature);
                Rendition rendition = RenditionImpl.getDefaultRendition();
                rendition.merge(set.getRendition());
                copy.setRendition(rendition);
                return copy;
            }

            public TableInfo getTableInfo() throws Exception {
                return set.getTableInfo();
            }

            public Rendition getRendition() throws Exception {
                return set.getRendition();
            }

            public boolean isRewindable() {
                return set.isRewindable();
            }

            public void rewind() throws Exception {
                set.rewind();
            }

            public void dispose() throws Exception {
                set.dispose();
            }
        };
    }

    private static String[] toArray(List columns) {
        return columns == null ? null : (String[]) columns.toArray(new String[columns.size()]);
    }
}
