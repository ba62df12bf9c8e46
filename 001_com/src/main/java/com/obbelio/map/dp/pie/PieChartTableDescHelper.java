/*
 * Holds a pie chart's settings while standing in for an underlying table description. Every
 * TableDescHelper query shown here (coordinate system, key, rendition and spatial columns, table
 * name) is passed to the wrapped tableDesc, so the wrapper reports the same table. The
 * pie-specific values are plain fields, filled either by the long constructor or by setters as
 * PieChartLayerXMLHandler does. No value is validated, and lists are kept by reference.
 */
package com.obbelio.map.dp.pie;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.graphics.Rendition;

import java.util.List;

public class PieChartTableDescHelper
        implements TableDescHelper {
    /**
     * Named values for varySizeBy; setVarySizeBy accepts any string, so these are not enforced.
     */
    public static final String VARY_SIZE_BY_LOG = "log";
    public static final String VARY_SIZE_BY_SQRT = "sqrt";
    public static final String VARY_SIZE_BY_CONST = "const";

    /**
     * The delegating getters call this without a null check, so it must be non-null before any of
     * them is used.
     */
    TableDescHelper tableDesc = null;
    DataProviderHelper dataProviderHelper = null;
    Rendition rendition = null;
    boolean half;
    /**
     * Stays 0 until set, as do chartSize and atValue; the flags start false and the strings and
     * lists start null.
     */
    double angle = 0D;
    boolean counter;
    boolean fixed;
    double chartSize;
    String chartSizeUnit;
    double atValue;
    String varySizeBy;
    String borderPenStyle;
    String position;
    /**
     * Holds column names as Strings when filled by the XML handler, which writes each entry back
     * as a Column name.
     */
    List columnList;
    /**
     * Holds Brush objects when filled by the XML handler, which writes each back by its toString()
     * text.
     */
    List brushStyleList;

    /**
     * Sets only the two wrapped helpers; the pie settings keep their defaults until the setters
     * run.
     */
    public PieChartTableDescHelper(DataProviderHelper dataProviderHelper, TableDescHelper tableDesc) {
        this.tableDesc = tableDesc;
        this.dataProviderHelper = dataProviderHelper;
    }

    public PieChartTableDescHelper(DataProviderHelper dataProviderHelper, TableDescHelper tableDesc, boolean half, double angle,
            boolean counter, boolean fixed, double chartSize, String chartSizeUnit, double atValue, String varySizeBy,
            String borderPenStyle, String position, List columnList, List brushStyleList) {
        // Reuses the short constructor so the wrapped helpers are set the same way in both.
        this(dataProviderHelper, tableDesc);
        this.half = half;
        this.angle = angle;
        this.counter = counter;
        this.fixed = fixed;
        this.chartSize = chartSize;
        this.chartSizeUnit = chartSizeUnit;
        this.atValue = atValue;
        this.varySizeBy = varySizeBy;
        this.borderPenStyle = borderPenStyle;
        this.position = position;
        this.columnList = columnList;
        this.brushStyleList = brushStyleList;
    }

    public TableDescHelper getTableDescHelper() {
        return tableDesc;
    }

    public com.zalberio.dp.DataProviderHelper getDataProviderHelper() {
        return dataProviderHelper;
    }

    /**
     * Delegates to the wrapped description; throws NullPointerException if tableDesc is null.
     */
    public com.zalberio.coordsys.CoordSys getCoordSys() {
        return tableDesc.getCoordSys();
    }

    public String getLabelRenditionColumn() {
        return tableDesc.getLabelRenditionColumn();
    }

    public RenditionType getLabelRenditionColumnType() {
        return tableDesc.getLabelRenditionColumnType();
    }

    public String[] getPrimaryKeyColumns() {
        return tableDesc.getPrimaryKeyColumns();
    }

    public String getRenditionColumn() {
        return tableDesc.getRenditionColumn();
    }

    public RenditionType getRenditionType() {
        return tableDesc.getRenditionType();
    }

    public String getSpatialColumn() {
        return tableDesc.getSpatialColumn();
    }

    public String getTableName() {
        return tableDesc.getTableName();
    }


    /**
     * The XML writer calls getHalf, not an is-style getter, for this flag.
     */
    public boolean getHalf() {
        return half;
    }

    public void setHalf(boolean half) {
        this.half = half;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public boolean isCounter() {
        return counter;
    }

    public void setCounter(boolean counter) {
        this.counter = counter;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public double getChartSize() {
        return chartSize;
    }

    public void setChartSize(double chartSize) {
        this.chartSize = chartSize;
    }

    public String getChartSizeUnit() {
        return chartSizeUnit;
    }

    public void setChartSizeUnit(String chartSizeUnit) {
        this.chartSizeUnit = chartSizeUnit;
    }

    public double getAtValue() {
        return atValue;
    }

    public void setAtValue(double atValue) {
        this.atValue = atValue;
    }

    public String getVarySizeBy() {
        return varySizeBy;
    }

    public void setVarySizeBy(String varySizeBy) {
        this.varySizeBy = varySizeBy;
    }

    public String getBorderPenStyle() {
        return borderPenStyle;
    }

    public void setBorderPenStyle(String borderPenStyle) {
        this.borderPenStyle = borderPenStyle;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this helper too.
     */
    public List getColumnList() {
        return columnList;
    }

    public void setColumnList(List columnList) {
        this.columnList = columnList;
    }

    /**
     * Returns the stored list itself; the XML writer iterates it and throws NullPointerException
     * if it was never set.
     */
    public List getBrushStyleList() {
        return brushStyleList;
    }

    public void setBrushStyleList(List brushStyleList) {
        this.brushStyleList = brushStyleList;
    }
}
