/*
 * Wraps one source feature and passes all calls through except getRendition. That method returns
 * an image symbol whose URL query string carries the chart settings, this feature's values for the
 * chart columns, optional per-column maxima and the brush styles. The value and brush lists are
 * semicolon-separated in column-list order and must have equal length. Values are read by column
 * name through the source TableInfo, so the feature must contain every chart column.
 */
package com.obbelio.map.dp.bar;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class BarChartFeatureImpl implements Feature {

    Feature feature = null;
    BarChartTableDescHelper tableDescHelper = null;
    TableInfo tableInfo;
    /**
     * Null when the chart is not normalized; otherwise one maximum per chart column, in column
     * order.
     */
    double[] maximums;

    public BarChartFeatureImpl(Feature feature, TableInfo tableInfo, BarChartTableDescHelper tableDescHelper,
            double[] maximums) {
        this.feature = feature;
        this.tableDescHelper = tableDescHelper;
        this.tableInfo = tableInfo;
        this.maximums = maximums;
    }

    public Attribute getAttribute(int i) throws Exception {
        return feature.getAttribute(i);
    }

    public int getAttributeCount() {
        return feature.getAttributeCount();
    }

    public Geometry getGeometry() throws Exception {
        return feature.getGeometry();
    }

    public PrimaryKey getPrimaryKey() throws Exception {
        return feature.getPrimaryKey();
    }

    public MIRaster getRaster() throws Exception {
        return feature.getRaster();
    }

    public Rendition getRendition() throws Exception {
        // The URL is rebuilt on each call from the current feature's attribute values.
        URL url = createURLFromTableDescHelper();
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.IMAGE);
        r.setValue(Rendition.SYMBOL_URL, url.toString());
        return r;
    }

    public Rendition getLabelRendition() throws Exception {
        return feature.getLabelRendition();
    }

    URL createURLFromTableDescHelper() throws Exception {
        URL url = new URL("koremlocal:///");
        StringBuffer sb = new StringBuffer(256);
        sb.append("?type=bar&normalized=");
        sb.append(tableDescHelper.getNormalized());
        sb.append("&stacked=");
        sb.append(tableDescHelper.getStacked());
        sb.append("&stackedFixed=");
        sb.append(tableDescHelper.getStackedFixed());
        sb.append("&chartSize=");
        sb.append(tableDescHelper.getChartSize());
        sb.append("&chartSizeUnit=");
        // URLEncoder.encode throws NullPointerException on null, so the chart size unit, width
        // unit and position must be set. Only the three optional styles below are null-checked.
        sb.append(URLEncoder.encode(tableDescHelper.getChartSizeUnit(), "utf-8"));
        sb.append("&atValue=");
        sb.append(tableDescHelper.getAtValue());
        if (tableDescHelper.getVarySizeBy() != null) {
            sb.append("&varySizeBy=");
            sb.append(URLEncoder.encode(tableDescHelper.getVarySizeBy(), "utf-8"));
        }
        if (tableDescHelper.getBorderPenStyle() != null) {
            sb.append("&borderPenStyle=");
            sb.append(URLEncoder.encode(tableDescHelper.getBorderPenStyle(), "utf-8"));
        }
        if (tableDescHelper.getFrameBrushStyle() != null) {
            sb.append("&frameBrushStyle=");
            sb.append(URLEncoder.encode(tableDescHelper.getFrameBrushStyle(), "utf-8"));
        }
        sb.append("&width=");
        sb.append(tableDescHelper.getWidth());
        sb.append("&widthUnit=");
        sb.append(URLEncoder.encode(tableDescHelper.getWidthUnit(), "utf-8"));
        sb.append("&position=");
        sb.append(URLEncoder.encode(tableDescHelper.getPosition(),"utf-8"));
        // getValueList also checks that the brush count equals the column count and throws
        // IllegalStateException otherwise.
        sb.append("&valueList=" + URLEncoder.encode(getValueList(),"utf-8"));
        if (maximums != null) {
            // A non-null but empty maxima array fails here, which also protects the index-0 read
            // in getMaxValueList.
            assertTrue(maximums.length >0);
            sb.append("&maxValueList=" + URLEncoder.encode(getMaxValueList(),"utf-8"));
        }
        sb.append("&brushStyleList=" + URLEncoder.encode(getBrushList(),"utf-8"));

        // The whole query string must stay under 1000 characters or a RuntimeException without a
        // message is thrown.
        assertTrue(sb.length() < 1000);

        // The base URL and the query string are joined as plain text, so the query string starts
        // right after the trailing slash of the base.
        return new URL(url + sb.toString());
    }

    /**
     * Needs at least one element. For example, maxima [40.0, 10.0] give "40.0;10.0".
     */
    String getMaxValueList() throws Exception {
        StringBuffer sb = new StringBuffer(100);

        sb.append(maximums[0]);

        for (int i = 1; i < maximums.length; i++) {
            sb.append(';');
            double value = maximums[i];
            sb.append(value);
        }

        return sb.toString();
    }

    /**
     * For example, a feature with 12 in column a and 3.5 in column b gives "12.0;3.5", the same
     * order that getMaxValueList and getBrushList use.
     */
    String getValueList() throws Exception {
        if (tableDescHelper.getBrushStyleList().size() != tableDescHelper.getColumnList().size())
            throw new IllegalStateException(
                    "the number of brush define do not equal the number of column specified");

        List list = tableDescHelper.getColumnList();
        Iterator it = list.iterator();
        StringBuffer sb = new StringBuffer(100);
        if (it.hasNext()) {
            double value = getValue((String)it.next());
            sb.append(value);
            while (it.hasNext()) {
                sb.append(';');
                value = getValue((String)it.next());
                sb.append(value);
            }
            return sb.toString();
        }

        throw new IllegalStateException(
                "no columns define for bar chart");
    }

    double getValue(String column) throws Exception {
        // The column index comes from the source table info because the attribute positions are
        // those of the source result.
        int index = tableInfo.getColumnIndex(column);
        Attribute attribute = feature.getAttribute(index);
        return attribute.getDouble();
    }

    /**
     * Each brush is written by its toString form, in the same order as the columns.
     */
    String getBrushList() throws Exception {
        List list = tableDescHelper.getBrushStyleList();
        Iterator it = list.iterator();
        StringBuffer sb = new StringBuffer(100);
        if (it.hasNext()) {
            Object brush = it.next();
            sb.append(brush);
            while (it.hasNext()) {
                sb.append(';');
                brush = it.next();
                sb.append(brush);
            }
            return sb.toString();
        }

        throw new IllegalStateException(
                "no brushs define for bar chart");
    }



    /**
     * Throws on its own, whether or not Java assertions are enabled.
     */
    private void assertTrue(boolean b) {
        if (!b)
            throw new RuntimeException();
    }
}
