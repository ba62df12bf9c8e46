/*
 * Serializes a Workspace into WOR text with CRLF line ends. The output starts with a header, then
 * Open Table or query lines for persistent tables, ordered so that each query follows the tables
 * it reads. Then come the Map From and window lines, shade statements for themes, a numbered Set
 * Map block per persistent layer, and then group and legend blocks. Shade numbers come from
 * hashShadeIndex, which writeWORFileGeoset fills with one counter per persistent table layer
 * before any theme is written; processShadeIndex then advances the counter of each theme's parent
 * table layer.
 */
package com.obbelio.map.writer.wor;

import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LabelOverride;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.MapUtils;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.QueryTable;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerOverride;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.Zoom;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.parser.wor.GroupHandler;
import com.obbelio.map.session.SessionInfoUtil;
import com.zalberio.mapj.LabelProperties;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes a Workspace object in the WOR ascii format.
 */
public class WORWriter {
    /**
     * Logging facility
     */
    private static final Log log = LogFactory.getLog(WORWriter.class);
    /**
     * Maps a Geoset to how many times writeMapFromTable has been called for it, so that it knows
     * when to put a comma or a line break before the next name.
     */
    private Hashtable hashGeosetMapFromWritten = new Hashtable();
    /**
     * Maps each persistent table layer to the last shade number given out for it. An entry starts
     * at the layer's 0-based position among persistent table layers, and each theme on that layer
     * raises it by one.
     */
    private Hashtable hashShadeIndex = new Hashtable();
    private Workspace workspace = null;
    /**
     * Default version used if the workspace has none
     */
    protected static int DEFAULT_VERSION = 600;

    /**
     * @param workspace the workspace to write.
     */
    public WORWriter(Workspace workspace) {
        this.workspace = workspace;
    }

    /**
     * Writes the whole workspace in one pass. hashShadeIndex entries for the current persistent
     * table layers are reset at the start of each call.
     */
    public void write(Writer writer) throws IOException {
        writeWORFileGeoset(writer);
    }

    /**
     * A stored version of 0 means "not set", so the default is written in its place. The label
     * code also uses this value to decide whether Follow Path is allowed.
     */
    private int getVersion() {
        return (workspace.getVersion() == 0) ? DEFAULT_VERSION : workspace.getVersion();
    }

    private void writeWORAlpha(int alpha, Writer writer) throws IOException {
        writer.write("\r\n    Alpha " + alpha);
    }

    /**
     * The sections must come in this order: tables first, because the Map From and shade lines
     * refer to table and layer names opened above them. The shade counters must also be filled
     * before any theme is written.
     */
    private void writeWORFileGeoset(Writer writer) throws IOException {
        Geoset geoset = workspace.getGeoset();
        String charset = workspace.getMICharset();

        writer.write("!Workspace\r\n");
        writer.write("!Version " + getVersion() + "\r\n");
        writer.write("!Charset " + (charset == null ? "" : charset) + "\r\n");
        // orderTables puts every non-query table before the queries, and each query after its
        // source tables. Non-persistent tables are then skipped here.
        String[] tableNames = orderTables(workspace.getTableNames());
        for (int i = 0; i < tableNames.length; i++) {
            Table table = workspace.getTable(tableNames[i]);
            if (SessionInfoUtil.isPersistent(workspace, table)) {
                if (table instanceof QueryTable) {
                    writeWORQuery((QueryTable) table, writer);
                } else {
                    // Any persistent table that is not a QueryTable must be a PersistentTable, or
                    // this cast throws ClassCastException.
                    writeOpenTable(tableNames[i], (PersistentTable) table, writer);
                }
            }
        }

        writer.write("Map From ");
        // The group expression, if any, is the only content appended after "Map From" here. An
        // empty or null result leaves the line as just "Map From ".
        String groupExp = GroupHandler.stringifyGroupExp(workspace);
        if (!StringUtils.isEmpty(groupExp))
            writer.write(groupExp);
        writer.write("\r\n");
        writer.write("  Position (1,1) Units \"in\"\r\n");
        writer.write("  Width 6 Units \"in\" Height 4 Units \"in\"\r\n");
        // A stored Set Window statement is written as is, in place of the default scrollbar and
        // autoscroll line.
        if (workspace.getSetWindow() != null)
            writer.write(workspace.getSetWindow() + "\r\n");
        else
            writer.write("Set Window FrontWindow() ScrollBars On Autoscroll On\r\n");
        writer.write("Set Map\r\n");

        // The coordinate system is written through its toString, so that method must already
        // produce a full WOR clause.
        writer.write(geoset.getCoordSys() + "\r\n");

        writer.write("  Center (" + geoset.getCenter().getX() + "," + geoset.getCenter().getY() + ")\r\n");

        writeWorZoom(geoset.getZoom(), writer);
        Workspace wks = workspace;
        writer.write("  Preserve " + geoset.getPreserveScale() + " Display " + geoset.getDisplayScale() + "\r\n");
        writer.write("  Distance Units \"" + geoset.getDisplayDistanceUnit() + "\" Area Units \"" + geoset.getDisplayAreaUnit() + "\" XY Units \"" + geoset.getDisplayXYUnit() + "\"\r\n");
        if (geoset.getDistanceType() != null)
            writer.write("  Distance Type " + geoset.getDistanceType() + "\r\n");

        // Numbers persistent table layers in geoset order, skipping theme layers and
        // non-persistent ones. For example, layers [T1 persistent, theme, T2 not persistent, T3
        // persistent] give T1→0 and T3→1.
        int index = 0;
        for (int i = 0; i < geoset.size(); i++) {
            if (geoset.layerAt(i) instanceof TableLayer) {
                if (SessionInfoUtil.isPersistent(workspace, geoset.layerAt(i))) {
                    hashShadeIndex.put(geoset.layerAt(i), new Integer(index));
                    index++;
                }
            }
        }
        // Themes are written walking from the last layer to the first. writeWORThematic writes
        // nothing for a layer that is not a theme, so table layers pass through this loop
        // silently.
        for (int i = geoset.size() - 1; i >= 0; i--) {
            if (SessionInfoUtil.isPersistent(workspace, geoset.layerAt(i))) {
                writeWORThematic(geoset.layerAt(i), writer);
            }
        }
        // Layers are numbered from 1 in geoset order, counting only persistent layers. The legend
        // loop below repeats the same counting so that "layer n" there names the same layer.
        writer.write("Set Map\r\n");
        int index1 = 0;
        for (int i = 0; i < geoset.size(); i++) {
            if (SessionInfoUtil.isPersistent(workspace, geoset.layerAt(i))) {
                index1++;
                writer.write("  Layer " + index1 + "\r\n");
                writeWORLayer(geoset.layerAt(i), writer);
                writer.write("\r\n");
            }
        }
        if (!workspace.getGeoset().getAllGroups().isEmpty())
            writer.write(GroupHandler.stringifyGroupInstruct(workspace));
        // The counter advances even for a layer with no legend, because writeWORLegend returns
        // after the caller has already counted it. This keeps the numbers aligned with the Set Map
        // block.
        int index2 = 0;
        for (int i = 0; i < geoset.size(); i++) {
            if (SessionInfoUtil.isPersistent(workspace, geoset.layerAt(i))) {
                index2++;
                writeWORLegend(geoset.layerAt(i), writer, index2);
            }
        }
        if (workspace.getCartographicLegend() != null) {
            new CartographicLegendWriter(workspace, writer);
        }
    }

    /**
     * The stored query text is written verbatim as one statement line.
     */
    private void writeWORQuery(QueryTable table, Writer writer) throws IOException {
        writer.write(table.getQuery() + "\r\n");
    }

    /**
     * Writes the file name alone when the table sits directly in the workspace directory, and the
     * full path otherwise. File.compareTo compares abstract pathnames only, so ".." segments and
     * links are not resolved before the comparison.
     */
    private void writeOpenTable(String name, PersistentTable table, Writer writer) throws IOException {
        String path = table.getFile().toString();
        File dir = new File(workspace.getPath());
        if (table.getFile().getParentFile().compareTo(dir) == 0)
            path = table.getFile().getName();
        // The trailing ".tab" is cut off regardless of case, so "/data/roads.TAB" becomes
        // "/data/roads", or "roads" if /data is the workspace path.
        if (path.toLowerCase().endsWith(".tab"))
            path = path.substring(0, path.length() - ".tab".length());

        // The alias after "As" is written without quotes, so it must already be a valid WOR name.
        writer.write("Open Table \"" + path + "\" As " + name + " Interactive\r\n");
    }

    /**
     * Appends one layer name to the Map From list of a geoset. The counter goes up on every call,
     * including calls with an empty name.
     */
    private void writeMapFromTable(TableLayer layer, Writer writer, Geoset geoset) throws IOException {
        Integer counter = (Integer) hashGeosetMapFromWritten.get(geoset);
        if (counter == null) {
            counter = new Integer(0);
        }
        String strname = (layer.getName()).trim();
        if (strname != "") {
            if (counter.intValue() != 0) {
                writer.write(",");
                // A comma goes before every name but the first. A line break follows the comma
                // when counter-1 is a multiple of 6 and counter is not 1. For example, counter 7
                // breaks the line before the eighth name, and counter 13 before the fourteenth.
                if (((counter.intValue() - 1) % 6 == 0) && (counter.intValue() != 1)) {
                    writer.write("\r\n  ");
                }
            }
            writer.write(layer.getName().trim());
        }
        counter = new Integer(counter.intValue() + 1);
        hashGeosetMapFromWritten.put(geoset, counter);
    }

    private void writeWorZoom(Zoom zoom, Writer writer) throws IOException {
        // The zoom value and its unit are written as "Zoom <value> Units "<unit>"".
        String paraZ = zoom.getZoom() + " Units \"" + zoom.getUnit() + "\"";
        writer.write("  Zoom " + paraZ + "\r\n");
    }

    /**
     * These are independent ifs, not else-ifs. A layer that is an instance of several theme types
     * writes one shade statement for each, and a layer of none of these types writes nothing.
     */
    private void writeWORThematic(LayerInterface layer, Writer writer) throws IOException {
        if (layer instanceof RangedTheme) {
            RangedTheme ranged = (RangedTheme) layer;
            writeWORThematicRanged(ranged, writer);
        }
        if (layer instanceof IndividualValue) {
            IndividualValue individualValue = (IndividualValue) layer;
            writeWORThematicIndividualValue(individualValue, writer);
        }
        if (layer instanceof GradSymbol) {
            GradSymbol gradSymbol = (GradSymbol) layer;
            writeWORThematicGradSymbol(gradSymbol, writer);
        }
        if (layer instanceof PieChartTheme) {
            PieChartTheme pieSymbol = (PieChartTheme) layer;
            writeWORThematicPieChartTheme(pieSymbol, writer);
        }
        if (layer instanceof BarChartTheme) {
            BarChartTheme barSymbol = (BarChartTheme) layer;
            writeWORThematicBarChartTheme(barSymbol, writer);
        }
    }

    private void writeWORThematicRanged(RangedTheme ranged, Writer writer) throws IOException {
        // The shade number comes from processShadeIndex, which also advances the parent layer's
        // counter. Calling it more than once per theme would skip a number.
        writer.write("shade " + processShadeIndex(ranged) + " with " + ranged.getThemeColumn() + " ranges");
        writer.write(" apply " + ranged.getApply() + " use " + ranged.getUse() + " ");
        VisualDescription vd = ranged.getUseVisualDescription();
        // The "use" style picks exactly one source: the brush first, then the line, then the
        // symbol. A background color of -1 means "none", so only the two-argument Brush form is
        // written then.
        if (vd.getBrush() != null) {
            int bgColor = vd.getBrush().getBackgroundColor();
            if (bgColor == -1) {
                writer.write("Brush (" + vd.getBrush().getPattern() + "," + vd.getBrush().getColor() + ")\r\n");
            } else {
                writer.write("Brush (" + vd.getBrush().getPattern() + "," + vd.getBrush().getColor() + "," + vd.getBrush().getBackgroundColor() + ")\r\n");
            }
        } else if (vd.getLine() != null) {
            writer.write("Line (" + vd.getLine().getThickness() + "," + vd.getLine().getPattern() + "," + vd.getLine().getColor() + ")\r\n");
        } else if (vd.getSymbol() != null) {
            Symbol symbol = vd.getSymbol();
            writer.write((symbol).toString() + "\r\n");
        }
        RangeElement[] temp = ranged.getRanges().getRangeElements();
        Legend legendWor = ranged.getLegend();
        legendWor.getLegendElements();

        // Each range is written as "min: max" followed by its style. The separator depends on
        // whether this is the last element, so the last range gets a plain line end before
        // "default".
        for (int i = 0; i < temp.length; i++) {
            writer.write("  " + temp[i].getMinimalValue() + ": " + temp[i].getMaximalValue());
            writeWORVisualDescription(temp[i].getVisualDescription(), writer);
            if (i != temp.length - 1)
                writer.write(" ,\r\n");
            else
                writer.write("\r\n");
        }
        // The default row is always written, even when the range array is empty.
        writer.write("  default");
        writeWORVisualDescription(ranged.getDefaultVisualDescription(), writer);

        writer.write("\r\n");
    }

    private void writeWORThematicIndividualValue(IndividualValue iv, Writer writer) throws IOException {
        // The "apply" clause appears only when getVary() is not null.
        writer.write("shade " + processShadeIndex(iv) + " with " + iv.getThemeColumn() + " values" + (iv.getVary() != null ? " apply " + iv.getVary() : "") + "\r\n");
        Legend legendWor = iv.getLegend();
        LegendElement[] legendElementWor = legendWor.getLegendElements();
        for (int i = 0; i < legendElementWor.length; i++) {
            LegendElement element = legendElementWor[i];
            // The legend's "default" element is skipped here because the default style is written
            // separately after the loop. Names that are Strings are quoted, and any other name
            // type, such as a number, is written with toString.
            if (!element.getName().equals("default")) {
                writer.write("  ");
                if (element.getName() instanceof String) {
                    writer.write("\"" + element.getName() + "\"");
                } else {
                    writer.write(element.getName().toString());
                }

                writeWORVisualDescription(element.getVisualDescription(), writer);
                // The separator is chosen by position in the full element array, including any
                // skipped "default" element.
                if (i != legendElementWor.length - 1)
                    writer.write(" ,\r\n");
                else
                    writer.write("\r\n");
            }
        }
        writer.write("  default");
        writeWORVisualDescription(iv.getDefautVisualDescription(), writer);
        writer.write("\r\n");
    }

    private void writeWORThematicGradSymbol(GradSymbol gs, Writer writer) throws IOException {
        writer.write("shade " + processShadeIndex(gs) + " with " + gs.getThemeColumn() + " graduated");

        // The size scale always runs from 0.0:0 up to atValue:round(maxSize). For example, atValue
        // 1000 and maxSize 24.6 give "0.0:0 1000:25".
        writer.write(" " + "0.0:0" + " " + gs.getAtValue() + ":" + Math.round(gs.getMaxSize()));

        writeWORVisualDescription(gs.getVisualDescription(), writer);
        // The inflect style is optional and is written only when it is present.
        if (gs.getInflectVisualDescription() != null) {
            writer.write(" inflect");
            writeWORVisualDescription(gs.getInflectVisualDescription(), writer);
        }
        writer.write(" vary size by \"" + gs.getVarySizeBy() + "\"");
        writer.write("\r\n");
    }

    private void writeWORThematicBarChartTheme(BarChartTheme bct, Writer writer) throws IOException {
        String[] colNames = bct.getThemeColumnsNames();
        String toConcat = "";
        // Column names are joined by commas without spaces. For example, {"A","B","C"} gives
        // "A,B,C".
        for (int i = 0; i < colNames.length; i++) {
            if (i == 0)
                toConcat = colNames[i];
            else
                toConcat = toConcat + "," + colNames[i];
        }

        writer.write("shade " + processShadeIndex(bct) + " with " + toConcat + " ");
        // Worked cases: if not normalized and not stacked, the output is "bar ". If stacked only,
        // it is "stacked bar". If normalized only, it is "bar normalized ". If both, it is "bar
        // normalized stacked bar".
        if (bct.getNormalized())
            writer.write("bar normalized ");
        else if (!bct.getStacked())
            writer.write("bar ");
        if (bct.getStacked())
            writer.write("stacked bar");
        if (bct.getFixedSize())
            writer.write(" fixed");
        writer.write("\r\n Max Size " + bct.getMaxSize() + " Units \"" + bct.getMaxSizeUnits() + "\" ");
        // An atValue of 0.0 means "no size variation", so the At Value and Vary Size By clause is
        // dropped entirely.
        if (bct.getAtValue() != 0.0)
            writer.write("At Value " + bct.getAtValue() + " Vary Size By \"" + bct.getVarySizeBy() + "\"");
        writer.write("\r\n  border");
        writeWORPen(bct.getBorderPen(), writer);
        // The frame brush is optional. Width, position and the style list are always written.
        if (bct.getFrameBrush() != null) {
            writer.write(" frame");
            writeWORBrush(bct.getFrameBrush(), writer);
        }

        writer.write(" width " + bct.getWidth());

        if (bct.getWidthUnit() != null)
            writer.write(" units \"" + bct.getWidthUnit() + "\"");
        writer.write(" position " + bct.getPosition());
        writer.write("\r\n  style " + "\r\n");
        // One style brush is written per theme column, and index i must match colNames[i]. Each
        // brush after the first goes on a new line after " ,".
        for (int i = 0; i < colNames.length; i++) {
            if (i == 0) {
                writer.write("   ");
                writeWORBrush(bct.getStyleBrush(i), writer);
            } else {
                writer.write(" ,\r\n   ");
                writeWORBrush(bct.getStyleBrush(i), writer);
            }
        }
        writer.write("\r\n");
    }

    private void writeWORThematicPieChartTheme(PieChartTheme pct, Writer writer) throws IOException {
        String[] colNames = pct.getThemeColumnsNames();
        String toConcat = "";
        for (int i = 0; i < colNames.length; i++) {
            if (i == 0)
                toConcat = colNames[i];
            else
                toConcat = toConcat + "," + colNames[i];
        }

        writer.write("shade " + processShadeIndex(pct) + " with " + toConcat + " ");

        // "half pie" is used for half pies and "pie" otherwise. The angle and the optional
        // "counter" and "fixed" flags follow in a fixed order.
        if (pct.getHalf())
            writer.write("half pie Angle ");
        else
            writer.write("pie Angle ");

        writer.write(pct.getAngle() + " ");
        if (pct.getCounter())
            writer.write("counter");
        if (pct.getFixedSize())
            writer.write(" fixed");
        writer.write(" Max Size " + pct.getMaxSize() + " Units \"" + pct.getMaxSizeUnits() + "\" ");
        // As with bar charts, an atValue of 0.0 omits the At Value and Vary Size By clause.
        if (pct.getAtValue() != 0.0)
            writer.write("At Value " + pct.getAtValue() + " Vary Size By \"" + pct.getVarySizeBy() + "\"");
        writer.write("\r\n  border");
        writeWORPen(pct.getBorderPen(), writer);
        writer.write(" position " + pct.getPosition());
        writer.write("\r\n  style " + "\r\n");

        // Each column gets its own style brush by index, comma-separated across lines, just as in
        // the bar chart writer.
        for (int i = 0; i < colNames.length; i++) {
            if (i == 0) {
                writer.write("   ");
                writeWORBrush(pct.getStyleBrush(i), writer);
            } else {
                writer.write(" ,\r\n   ");
                writeWORBrush(pct.getStyleBrush(i), writer);
            }
        }

        writer.write("\r\n");
    }

    /**
     * Writes every non-null part, in symbol, brush, pen, line order. Each helper writes its own
     * leading space, so the parts run together without commas.
     */
    private void writeWORVisualDescription(VisualDescription vd, Writer writer) throws IOException {
        if (vd.getSymbol() != null) {
            writeWORSymbol(vd.getSymbol(), writer);
        }
        if (vd.getBrush() != null) {
            writeWORBrush(vd.getBrush(), writer);
        }
        if (vd.getPen() != null) {
            writeWORPen(vd.getPen(), writer);
        }
        if (vd.getLine() != null) {
            writeWORLine(vd.getLine(), writer);
        }
    }

    /**
     * Any layer that is not a TableLayer is cast to ThemeLayer. Persistent layers of another kind
     * would throw here.
     */
    private void writeWORLayer(LayerInterface layer, Writer writer) throws IOException {
        if (layer instanceof TableLayer) {
            writeWORLayerTable((TableLayer) layer, writer);
        } else {
            writeWORLayerTheme((ThemeLayer) layer, writer);
        }
    }

    private void writeWORLayerTable(TableLayer tableLayer, Writer writer) throws IOException {
        // Worked cases: an invisible layer gives "Display Off". A visible layer with status
        // "Value" gives "Display Value". A visible layer whose status is null or "Off" gives
        // "Display Graphic".
        if (!tableLayer.isVisible())
            writer.write("    Display Off");
        else if ((tableLayer.getDisplayStatus() != null) && (!"Off".equals(tableLayer.getDisplayStatus())))
            writer.write("    Display " + tableLayer.getDisplayStatus());
        else
            writer.write("    Display Graphic");

        List<VisualDescription> vDescriptions;
        // The list of visual descriptions takes priority over the single override description.
        // Only the list path also writes the layer font.
        if (((vDescriptions = tableLayer.getVisualDescriptions()) != null) && (vDescriptions.size() > 0)) {
            writer.write("\r\n    Global");
            writeWORVisualDesription(vDescriptions, tableLayer.getFont(), writer);
        } else if (tableLayer.getOverrideVisualDescription() != null) {
            writer.write("\r\n    Global");
            writeWORVisualDescription(tableLayer.getOverrideVisualDescription(), writer);
        }

        if (!tableLayer.isSelectable()) {
            writer.write("\r\n    Selectable Off");
        }
        // The zoom range is written on its own line only when the layer is a zoom layer.
        if (tableLayer.isZoomLayer()) {
            writer.write("\r\n   ");
            writeWORZoomRange(tableLayer.getZoomRange(), writer);
        }
        List<TableLayerOverride> overrides;
        if ((overrides = tableLayer.getTableLayerOverrides()) != null) {
            for (TableLayerOverride override : overrides) {
                // Each override starts on its own line. Its zoom range is written only when
                // getZoomLevel() is not null.
                writer.write("\r\n    Override Add  \"Layer Display Override\" ");
                if (override.getZoomLevel() != null)
                    writeWORZoomRange(override.getZoomRange(), writer);
                writer.write("    Enable " + override.getEnableFlag());
                // Override alpha is a fraction scaled to 0–255. For example, 0.5 gives
                // Math.round(127.5) = 128. A value of 0 or below omits the clause.
                if (override.getAlpha() > 0)
                    writer.write("    Alpha " + Math.round(override.getAlpha() * 255));
                writer.write("\r\n");
                // Override styles go on the next line, indented, and reuse the layer's font.
                if (((vDescriptions = override.getVisualDescriptions()) != null) && (vDescriptions.size() > 0)) {
                    writer.write("        ");
                    writeWORVisualDesription(vDescriptions, tableLayer.getFont(), writer);
                }
            }
        }

        // Extra layer properties are written one per line, each through toString, after a blank
        // line break.
        if (tableLayer.layerPropertiesCount() > 0) {
            writer.write("\r\n");

            for (int i = 0; i < tableLayer.layerPropertiesCount(); i++)
                writer.write("    " + tableLayer.layerPropertiesAt(i) + "\r\n");
        }

        if (tableLayer.getLabel() != null) {
            writeWORLabel(tableLayer.getLabel(), writer);
        }

        // An alpha of 0 or below means "not set", and nothing is written. The same rule applies to
        // the label alpha below.
        if (tableLayer.getAlpha() > 0)
            writeWORAlpha(tableLayer.getAlpha(), writer);

        if ((tableLayer.getLabel() != null) && (tableLayer.getLabel().getAlpha() > 0))
            writer.write("    LabelAlpha " + Math.round(tableLayer.getLabel().getAlpha()));
    }

    /**
     * Writes all pens first, then all brushes, symbols and lines, in list order within each kind.
     * Entries of one kind are joined by " , ". Different kinds are only separated by the leading
     * space each helper writes. The font, if any, comes last. Write failures are logged and
     * rethrown.
     */
    private void writeWORVisualDesription(List<VisualDescription> vDescriptions, Font font, Writer writer) throws IOException {
        try {
            int i = 0;
            String separator = "";
            // The separator is reset before each kind's loop, so " , " appears only between two
            // entries of the same kind. For example, two descriptions that each have a pen and a
            // brush give " Pen (a) ,  Pen (b) Brush (c) ,  Brush (d)".
            for (i = 0; i < vDescriptions.size(); i++) {
                if (vDescriptions.get(i).getPen() != null) {
                    if (!"".equals(separator))
                        writer.write(separator);
                    writeWORPen((vDescriptions.get(i)).getPen(), writer);

                    separator = " , ";
                }
            }

            separator = "";
            for (i = 0; i < vDescriptions.size(); i++) {
                if (vDescriptions.get(i).getBrush() != null) {
                    if (!"".equals(separator))
                        writer.write(separator);
                    writeWORBrush((vDescriptions.get(i)).getBrush(), writer);
                    separator = " , ";
                }
            }

            separator = "";
            for (i = 0; i < vDescriptions.size(); i++) {
                if (vDescriptions.get(i).getSymbol() != null) {
                    if (!"".equals(separator))
                        writer.write(separator);
                    writeWORSymbol((vDescriptions.get(i)).getSymbol(), writer);
                    separator = " , ";
                }
            }

            separator = "";
            for (i = 0; i < vDescriptions.size(); i++) {
                if (vDescriptions.get(i).getLine() != null) {
                    if (!"".equals(separator))
                        writer.write(separator);
                    writeWORLine((vDescriptions.get(i)).getLine(), writer);
                    separator = " , ";
                }
            }
            if (font != null) {
                writeWORFont(font, writer);
            }
        } catch (IOException e) {
            WORWriter.log.error((Object) e);
            throw e;
        }
    }

    private void writeWORLayerTheme(ThemeLayer themeI, Writer writer) throws IOException {
        try {
            // Theme layers are written as "Value" when visible and "Off" otherwise. They are
            // always marked Selectable Off.
            writer.write("    Display " + ((themeI.isVisible()) ? "Value" : "Off"));
            writer.write("\r\n    Selectable Off");
            if (themeI.isZoomLayer()) {
                ZoomRange zoomRange = themeI.getZoomRange();
                writer.write("\r\n   ");
                writeWORZoomRange(zoomRange, writer);
            }
            if (themeI.getAlpha() > 0)
                writeWORAlpha(themeI.getAlpha(), writer);
        } catch (IOException e) {
            WORWriter.log.error((Object) e);
            throw e;
        }
    }

    /**
     * A layer without a legend writes nothing. Its position number is still used up by the caller.
     */
    private void writeWORLegend(LayerInterface layer, Writer writer, int position) throws IOException {
        Legend legend = layer.getLegend();
        if (legend == null)
            return;

        writer.write("set legend\r\n");
        writer.write("  layer " + position + "\r\n");
        writeWORThemeLegend(legend, writer, position);
    }

    private void writeWORThemeLegend(Legend legend, Writer writer, int position) throws IOException {

        writer.write("    display " + getOnOffValue(legend.getDisplay()) + "\r\n");
        writer.write("    shades " + getOnOffValue(legend.getShades()) + "\r\n");
        writer.write("    symbols " + getOnOffValue(legend.getSymbols()) + "\r\n");
        writer.write("    lines " + getOnOffValue(legend.getLines()) + "\r\n");
        writer.write("    count " + getOnOffValue(legend.getCount()) + "\r\n");
        if (legend.getTitle() == null)
            writer.write("    title auto");
        else
            writer.write("    title \"" + legend.getTitle() + "\"");
        // The font size is written 2 less than stored. Adding 16777216 to getRGB() removes the
        // alpha byte of an opaque color: for opaque red, -65536 + 16777216 = 16711680 = 0xFF0000.
        writer.write(" Font (\"" + getStringNameFont(legend.getTitleFont().getName()) + "\"," + (legend.getTitleFont()).getStyle() + "," + (legend.getTitleFont().getSize() - 2) + "," + (legend.getTitleFontColor().getRGB() - -16777216) + ")\r\n");


        // The subtitle uses the same font conversion as the title. "auto" is written in place of a
        // quoted text when there is no subtitle.
        if (legend.getSubTitle() == null)
            writer.write("    subtitle auto Font (\"" + getStringNameFont(legend.getSubtitleFont().getName()) + "\"," + (legend.getSubtitleFont()).getStyle() + "," + (legend.getSubtitleFont().getSize() - 2) + "," + (legend.getSubtitleFontColor().getRGB() - -16777216) + ")\r\n");
        else
            writer.write("    subtitle \"" + legend.getSubTitle() + "\" Font (\"" + getStringNameFont(legend.getSubtitleFont().getName()) + "\"," + (legend.getSubtitleFont()).getStyle() + "," + (legend.getSubtitleFont().getSize() - 2) + "," + (legend.getSubtitleFontColor().getRGB() - -16777216) + ")\r\n");

        writer.write("    ascending " + getOnOffValue(legend.getAscending()) + "\r\n");
        writer.write("    ranges Font (\"" + getStringNameFont(legend.getRangesFont().getName()) + "\"," + (legend.getRangesFont()).getStyle() + "," + (legend.getRangesFont().getSize() - 2) + "," + (legend.getRangesFontColor().getRGB() - -16777216) + ")\r\n");


        // A row whose override name is null or the literal string "null" is written as "auto".
        // Rows are comma-separated, and the last one ends with a plain line end.
        for (int i = 0; i < legend.getRowVector().size(); i++) {
            LegendElement legendElement = ((LegendElement) legend.getRowVector().elementAt(i));
            if (legendElement.getOverrideName() == null || legendElement.getOverrideName().equals("null"))
                writer.write("      auto");
            else
                writer.write("      \"" + legendElement.getOverrideName() + "\"");
            writer.write(" display " + getOnOffValue(legendElement.getDisplay()));
            if (i + 1 != legend.getRowVector().size())
                writer.write(" ,\r\n");
            else
                writer.write("\r\n");
        }
    }

    private void writeWORSymbol(Symbol symbol, Writer writer) throws IOException {
        // For bitmap symbols, the color is written masked to its low 24 bits. For example,
        // 0xFF00FF00 becomes 0x00FF00. A clone is changed so that the caller's Symbol keeps its
        // value; if cloning fails, the original color is written unmasked.
        if (symbol.getBitmapName() != null) {
            try {
                symbol = (Symbol) symbol.clone();
                symbol.setColor(symbol.getColor() & 0xFFFFFF);
            } catch (CloneNotSupportedException e) {
                WORWriter.log.error((Object) e);
            }
        }
        writer.write(" " + symbol.toString());
    }

    private void writeWORBrush(Brush brush, Writer writer) throws IOException {
        int bgColor = brush.getBackgroundColor();
        // A background color of -1 means "no background". The two-argument form is then written,
        // and the three-argument form otherwise.
        if (bgColor == -1) {

            writer.write(" Brush (" + brush.getPattern() + "," + brush.getColor() + ")");
        } else {

            writer.write(" Brush (" + brush.getPattern() + "," + brush.getColor() + "," + brush.getBackgroundColor() + ")");

        }
    }

    private void writeWORPen(Pen pen, Writer writer) throws IOException {

        // The stored thickness is in points and is converted to pixels using the workspace screen
        // resolution before it is written. Line thickness below gets the same conversion.
        writer.write(" Pen (" + MapUtils.transformPointsToPixels(workspace.getScreenResolution(), pen.getThickness()) + "," + pen.getPattern() + "," + pen.getColor() + ")");

    }

    private void writeWORLine(Line line, Writer writer) throws IOException {
        writer.write(" Line (" + MapUtils.transformPointsToPixels(workspace.getScreenResolution(), line.getThickness()) + "," + line.getPattern() + "," + line.getColor() + ")");
    }

    private void writeWORFont(Font font, Writer writer) throws IOException {
        // The font style is first converted to WOR flag bits by getFontStyle. A back color of -1
        // means "none", and the closing parenthesis then follows the fore color directly.
        writer.write(" Font (\"" + font.getDescription() + "\"," + getFontStyle(font.getStyle(), font.getExtStyle()) + "," + font.getSize() + "," + font.getForecolor());
        if (font.getBackcolor() != -1) {
            writer.write("," + font.getBackcolor() + ")");
        } else
            writer.write(")");
    }

    private void writeWORLabel(Label label, Writer writer) throws IOException {
        writer.write("\r\n    Label Line " + getWORLineType(label) + " Position " + getWORPosition(label));
        writeWORFont(label.getFont(), writer);
        writeWORPen(label.getPen(), writer);
        writer.write("\r\n      With " + label.getWithSQL());
        final String props = " Auto " + getOnOffValue(label.getAuto()) + " Overlap " + getOnOffValue(label.getOverlap()) + " Duplicates " +
                getOnOffValue(label.getDuplicate()) + " Offset " + label.getOffset();
        // Follow Path is written only when the version is at least 900 and the label follows a
        // path. Otherwise a Parallel flag is written. Both forms share the same trailing
        // properties.
        if ((getVersion() >= 900) && label.getLabelFollowingPath()) {
            writer.write("\r\n      Follow Path" + props);
        } else {
            writer.write("\r\n      Parallel " + getOnOffValue(label.getParallel()) + props);
        }
        // if the label is not auto save the zoom range
        // otherwise save only if it is active
        writer.write("\r\n      Visibility");
        // Worked cases: a non-auto label with a range writes the range. An auto label with an
        // active range writes the range. An auto label with an inactive or null range falls back
        // to "On" or "Off" from getVisibility().
        if (label.getZoomRange() != null && (label.getAuto() == false || (label.getZoomRange().isActive() && label.getAuto() == true)))
            writeWORZoomRange(label.getZoomRange(), writer);
        else if (label.getVisibility())
            writer.write(" On");
        else
            writer.write(" Off");

        // Label overrides are appended after the visibility clause, one per override, in list
        // order.
        for (LabelOverride override : label.getOverrides())
            WORLabelOverrideWriter.writeOverrides(override, writer);
    }

    private void writeWORZoomRange(ZoomRange zoomRange, Writer writer) throws IOException {
        // The zoom range is written as "(min, max)" with its unit, and always with a leading
        // space.
        writer.write(" Zoom (" + zoomRange.getMin() + ", " + zoomRange.getMax() + ") Units \"" + zoomRange.getUnit() + "\"");
    }

    private String getWORLineType(Label label) {
        int lineType = label.getLineType();

        // Any line type other than these three constants maps to an empty string.
        if (lineType == Label.miLineTypeNone)
            return "None";
        else if (lineType == Label.miLineTypeSimple)
            return "Simple";
        else if (lineType == Label.miLineTypeArrow)
            return "Arrow";
        else
            return "";
    }

    private String getWORPosition(Label label) {
        // Names are mirrored relative to the alignment. A right-aligned, vertically centered label
        // is "Left". A bottom-aligned, centered label is "Above". A top-aligned, left-aligned
        // label is "Below right". Any other combination gives an empty string.
        if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_CENTER) &&
                label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_CENTER))
            return "Center";
        else if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_RIGHT) &&
                label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_CENTER))
            return "Left";
        else if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_LEFT) &&
                label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_CENTER))
            return "Right";
        else if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_RIGHT) &&
                label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_BOTTOM))
            return "Above left";
        else if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_CENTER) &&
                label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_BOTTOM))
            return "Above";
        else if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_LEFT) &&
                label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_BOTTOM))
            return "Above right";
        else if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_RIGHT) &&
                label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_TOP))
            return "Below left";
        else if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_CENTER) &&
                label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_TOP))
            return "Below";
        else if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_LEFT) &&
                label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_TOP))
            return "Below right";
        else
            return "";
    }

    /**
     * Returns "on" or "off", depending on the <code>value</code> parameter.
     *
     * @param value the specified value.
     * @return "on" or "off"
     */
    private String getOnOffValue(boolean value) {
        if (value)
            return "on";
        else
            return "off";
    }

    /**
     * Converts the font style and extended style flags to the WOR font style value.
     */
    public static int getFontStyle(int style, int extStyle) {
        // Each known style or extended style bit is tested and mapped to its WOR bit, and unknown
        // bits are dropped. For example, bold plus italic plus halo gives WOR_BOLD | WOR_ITALIC |
        // WOR_HALO.
        int styleWor = 0;
        if ((extStyle & Font.EXTSTYLE_HALO) == Font.EXTSTYLE_HALO)
            styleWor = styleWor | Font.WOR_HALO;
        if ((extStyle & Font.EXTSTYLE_ALL_CAPS) == Font.EXTSTYLE_ALL_CAPS)
            styleWor = styleWor | Font.WOR_ALL_CAPS;
        if ((extStyle & Font.EXTSTYLE_DBLSPACE) == Font.EXTSTYLE_DBLSPACE)
            styleWor = styleWor | Font.WOR_EXPANDED;
        if ((style & Font.STYLE_ITALIC) == Font.STYLE_ITALIC)
            styleWor = styleWor | Font.WOR_ITALIC;
        if ((style & Font.STYLE_BOLD) == Font.STYLE_BOLD)
            styleWor = styleWor | Font.WOR_BOLD;
        if ((style & Font.STYLE_UNDER) == Font.STYLE_UNDER)
            styleWor = styleWor | Font.WOR_UNDERLINE;
        if ((style & Font.STYLE_OUTLINE) == Font.STYLE_OUTLINE)
            styleWor = styleWor | Font.WOR_OUTLINE;
        if ((style & Font.STYLE_SHADOW) == Font.STYLE_SHADOW)
            styleWor = styleWor | Font.WOR_SHADOW;
        return styleWor;
    }

    private String getStringNameFont(String description) {
        // Only the exact spellings "SansSerif" and "sansserif" become "Arial". Other spellings,
        // such as "SANSSERIF", pass through unchanged.
        if (description.equals("SansSerif"))
            return "Arial";
        else if (description.equals("sansserif"))
            return "Arial";
        return description;
    }

    private int processShadeIndex(ThemeLayer theme) {
        // Finds the theme's parent layer by its parent ID and returns that layer's counter plus
        // one, then stores the new value. Two themes on the persistent table layer at position 0
        // get 1 and then 2. The parent must be a key in hashShadeIndex, or intValue() throws
        // NullPointerException.
        int index = -1;
        LayerInterface layer = workspace.getGeoset().findLayerByID(workspace.getGeoset().getParentLayerID(theme));
        Integer storedIndex = (Integer) hashShadeIndex.get(layer);
        index = storedIndex.intValue();
        index++;
        storedIndex = new Integer(index);
        hashShadeIndex.put(layer, storedIndex);
        return index;
    }

    private String[] orderTables(String[] tableNames) {
        // Non-queries sort before queries. A query sorts after another query that it reads from,
        // and every other pair compares as 0. Arrays.sort on objects is stable, so pairs that
        // compare as 0 keep their original order.
        Arrays.sort(tableNames, new Comparator() {

            @Override
            public boolean equals(Object obj) {
                return false;
            }

            @Override
            public int compare(Object o1, Object o2) {
                Table t1 = workspace.getTable((String) o1);
                Table t2 = workspace.getTable((String) o2);
                if ((t1 instanceof QueryTable) && (!(t2 instanceof QueryTable)))
                    return 1;
                if ((!(t1 instanceof QueryTable)) && (t2 instanceof QueryTable))
                    return -1;

                if ((t1 instanceof QueryTable) && (t2 instanceof QueryTable)) {
                    try {
                        Table[] tables = ((QueryTable) t1).getSourceTables(workspace);
                        for (int i = 0; i < tables.length; i++) {
                            if (tables[i].equals(t2))
                                return 1;
                        }
                        tables = ((QueryTable) t2).getSourceTables(workspace);
                        for (int i = 0; i < tables.length; i++) {
                            if (tables[i].equals(t1))
                                return -1;
                        }
                    } catch (Exception e) {
                        WORWriter.log.error((Object) e);
                    }
                }
                return 0;
            }
        });
        // Sorting alone can leave a query before a source that it reaches only through another
        // table. That is why dependency placement runs as a second pass.
        placeSourcesFirst(tableNames);
        return tableNames;
    }

    /**
     * Keeps the sorted order, but moves each query after every table it selects from.
     */
    private void placeSourcesFirst(String[] tableNames) {
        // Each round takes the first remaining name that reads none of the other remaining names;
        // if every name does, it takes the first. For example, [Q2, Q1, T], where Q2 reads Q1 and
        // Q1 reads T, becomes [T, Q1, Q2].
        List<String> remaining = new ArrayList<String>(Arrays.asList(tableNames));
        for (int k = 0; k < tableNames.length; k++) {
            int pick = 0;
            for (int i = 0; i < remaining.size(); i++) {
                if (!dependsOnAny(remaining.get(i), remaining)) {
                    pick = i;
                    break;
                }
            }
            tableNames[k] = remaining.remove(pick);
        }
    }

    private boolean dependsOnAny(String name, List<String> names) {
        // A table that is not a query never depends on anything. A query depends on a name when
        // one of its source tables equals that name's table; its own name is skipped.
        Table t = workspace.getTable(name);
        if (!(t instanceof QueryTable))
            return false;
        try {
            Table[] tables = ((QueryTable) t).getSourceTables(workspace);
            for (int i = 0; i < tables.length; i++) {
                for (String other : names) {
                    if (!other.equals(name) && tables[i].equals(workspace.getTable(other)))
                        return true;
                }
            }
        } catch (Exception e) {
            WORWriter.log.error((Object) e);
        }
        return false;
    }


}
