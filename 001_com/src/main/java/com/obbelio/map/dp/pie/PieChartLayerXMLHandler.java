/*
 * Reads and writes a pie-chart layer as XML around an underlying data source.
 * createTableDescHelper takes a map layer element and finds its ProxyTable. It asks the handler
 * picked by the inner Connection's protocol to build the underlying table and data provider
 * helpers, then wraps them in a PieChartTableDescHelper filled from the PieChart element's
 * attributes and its column and brush lists. createQueryElement goes the other way: it unwraps
 * that helper, lets the inner handler write its connection and query elements, and appends a
 * PieChart element built from the helper's fields. The shared JDOM factory builds every
 * PieChart-related element.
 */
package com.obbelio.map.dp.pie;

import com.obbelio.map.om.Brush;
import com.obbelio.map.parser.wor.AbstractStatement;
import com.obbelio.mapj.LayerXMLHandlerFactory;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.DefaultJDOMFactory;

public class PieChartLayerXMLHandler extends LayerXMLHandlerImpl {

    /**
     * Element and attribute names shared by reading and writing; renaming one stops XML written
     * under the old name from being read back.
     */
    private static final String PIE_CHART = "PieChart";
    private static final String HALF = "half";
    private static final String ANGLE = "angle";
    private static final String COUNTER = "counter";
    private static final String FIXED = "fixed";
    private static final String CHART_SIZE = "chartSize";
    private static final String CHART_SIZE_UNIT = "chartSizeUnit";
    private static final String AT_VALUE = "atValue";
    private static final String VARY_SIZE_BY = "varySizeBy";
    private static final String BORDER_PEN_STYLE = "borderPenStyle";
    private static final String POSITION = "position";
    private static final String COLUMN_LIST = "ColumnList";
    private static final String COLUMN = "Column";
    private static final String BRUSH_LIST = "BrushList";
    private static final String BRUSH = "Brush";
    private static final String NAME = "name";

    private static final String CONN_URL = "Url";
    /**
     * Passed as the first argument to MapCommonElements.createConnection when this layer writes
     * its own Connection element.
     */
    private static final String PIECHART_PREFIX = "piechart:";
    private static final int PIECHART_PREFIX_LENGTH = PIECHART_PREFIX.length();

    private static final String IMAGE_PROVIDER_URL = "imageProviderURL";

    DefaultJDOMFactory factory = new DefaultJDOMFactory();

    /**
     * Returns a new provider on each call; the connection element is not read.
     */
    public DataProvider createDataProvider(Element connection) throws Exception {
        return new PieChartDataProvider();
    }

    public DataProviderHelper createDataProviderHelper(Element connection) throws Exception {
        return new PieChartDataProviderHelper();
    }

    /**
     * Precondition: mapLayerElt needs a ProxyTable child holding Connection and PieChart; JDOM
     * getChild returns null when a child is missing, and the next call on it then throws
     * NullPointerException.
     */
    public TableDescHelper createTableDescHelper(Element mapLayerElt)
            throws Exception {
        Element proxyTableElt = mapLayerElt.getChild("ProxyTable");
        Element serverQueryElt = proxyTableElt.getChild("ServerQuery");
        Element connectionElt = proxyTableElt.getChild("Connection");
        String protocol = getProtocol(connectionElt);
        // The underlying table is described by the handler registered for its own protocol, not by
        // this class.
        LayerXMLHandler handler = LayerXMLHandlerFactory.getLayerXMLHandler(protocol);
        TableDescHelper tableDescHelper = handler.createTableDescHelper(proxyTableElt);
        DataProviderHelper dataProviderHelper = handler.createDataProviderHelper(connectionElt);
        PieChartTableDescHelper tableDesc = new PieChartTableDescHelper(dataProviderHelper, tableDescHelper);
        Element element = proxyTableElt.getChild(PIE_CHART);
        // Boolean.valueOf yields true only for the text "true" in any case, so half="TRUE" gives
        // true while half="yes" or a missing attribute gives false; the Double.valueOf calls
        // instead throw NullPointerException on a missing attribute and NumberFormatException on
        // bad text.
        tableDesc.setHalf(Boolean.valueOf(element.getAttributeValue(HALF)).booleanValue());
        tableDesc.setAngle(Double.valueOf(element.getAttributeValue(ANGLE)).doubleValue());
        tableDesc.setCounter(Boolean.valueOf(element.getAttributeValue(COUNTER)).booleanValue());
        tableDesc.setFixed(Boolean.valueOf(element.getAttributeValue(FIXED)).booleanValue());
        tableDesc.setChartSize(Double.valueOf(element.getAttributeValue(CHART_SIZE)).doubleValue());
        // String attributes are stored as given, or null when absent.
        tableDesc.setChartSizeUnit(element.getAttributeValue(CHART_SIZE_UNIT));
        tableDesc.setAtValue(Double.valueOf(element.getAttributeValue(AT_VALUE)).doubleValue());
        tableDesc.setVarySizeBy(element.getAttributeValue(VARY_SIZE_BY));
        tableDesc.setBorderPenStyle(element.getAttributeValue(BORDER_PEN_STYLE));
        tableDesc.setPosition(element.getAttributeValue(POSITION));
        tableDesc.setColumnList(getColumnList(element.getChild(COLUMN_LIST)));
        tableDesc.setBrushStyleList(getBrushList(element.getChild(BRUSH_LIST)));
        return tableDesc;
    }

    /**
     * Collects each child's name attribute in document order; child element names are not checked,
     * and a child without a name adds null.
     */
    List getColumnList(Element columnListElement) {
        List list = columnListElement.getChildren();
        List returnList = new ArrayList(list.size());
        for (Iterator it = list.iterator(); it.hasNext();) {
            String column = ((Element) it.next()).getAttributeValue(NAME);
            returnList.add(column);
        }
        return returnList;
    }

    /**
     * Each child's text is parsed into a Brush by AbstractStatement.parseBrush, keeping document
     * order; a parse failure ends the method with that exception.
     */
    List getBrushList(Element brushListElement)
            throws Exception {
        List list = brushListElement.getChildren();
        List returnList = new ArrayList(list.size());
        for (Iterator it = list.iterator(); it.hasNext();) {
            String brushString = ((Element) it.next()).getText();
            Reader reader = new StringReader(brushString);
            Brush brush = AbstractStatement.parseBrush(reader);
            returnList.add(brush);
            reader.close();
        }
        return returnList;
    }

    /**
     * Both arguments are ignored: the connection carries only the pie-chart prefix.
     */
    public Element createConnectionElement(DataProviderRef dataProviderRef,
            DataProviderHelper dataProviderHelper)
            throws Exception {
        return MapCommonElements.createConnection(
                PIECHART_PREFIX,
                null,
                null,
                null);
    }

    /**
     * Precondition: the helper must be a PieChartTableDescHelper, or the cast throws
     * ClassCastException.
     */
    public Element createQueryElement(TableDescHelper inTableDescHelper) throws Exception {
        PieChartTableDescHelper pieChartTableDescHelper = (PieChartTableDescHelper) inTableDescHelper;
        DataProviderHelper dataProviderHelper = pieChartTableDescHelper.getDataProviderHelper();
        TableDescHelper tableDescHelper = pieChartTableDescHelper.getTableDescHelper();
        // Here the inner handler is looked up from the wrapped DataProviderHelper, whereas reading
        // looks it up by the Connection's protocol.
        LayerXMLHandler handler = LayerXMLHandlerFactory.getLayerXMLHandler(dataProviderHelper);
        DataProviderRef ref = new LocalDataProviderRef(dataProviderHelper);
        // Children are added in a fixed order: inner connection, inner query, then PieChart.
        Element element = new Element("ProxyTable");
        Element subConnectionElement = handler.createConnectionElement(ref, dataProviderHelper);
        element.addContent(subConnectionElement);
        Element subQueryElement = handler.createQueryElement(tableDescHelper);
        element.addContent(subQueryElement);
        Element pieChartElement = createBarCharElement(pieChartTableDescHelper);
        element.addContent(pieChartElement);
        return element;
    }

    /**
     * String.valueOf turns a null string field into the text "null", so a null chartSizeUnit is
     * written as "null"; borderPenStyle alone is skipped when null, so reading it back yields null
     * again. Numbers round-trip through text, e.g. angle 45.0 is written "45.0" and parsed back to
     * 45.0.
     */
    Element createBarCharElement(PieChartTableDescHelper tableDescHelper) {
        Element element = factory.element(PIE_CHART);
        element.setAttribute(HALF, String.valueOf(tableDescHelper.getHalf()));
        element.setAttribute(ANGLE, String.valueOf(tableDescHelper.getAngle()));
        element.setAttribute(COUNTER, String.valueOf(tableDescHelper.isCounter()));
        element.setAttribute(FIXED, String.valueOf(tableDescHelper.isFixed()));
        element.setAttribute(CHART_SIZE, String.valueOf(tableDescHelper.getChartSize()));
        element.setAttribute(CHART_SIZE_UNIT, String.valueOf(tableDescHelper.getChartSizeUnit()));
        element.setAttribute(AT_VALUE, String.valueOf(tableDescHelper.getAtValue()));
        element.setAttribute(VARY_SIZE_BY, String.valueOf(tableDescHelper.getVarySizeBy()));
        if (tableDescHelper.getBorderPenStyle() != null) {
            element.setAttribute(BORDER_PEN_STYLE, String.valueOf(tableDescHelper.getBorderPenStyle()));
        }
        element.setAttribute(POSITION, String.valueOf(tableDescHelper.getPosition()));
        element.addContent(createElementColumnList(tableDescHelper));
        element.addContent(createElementBrushList(tableDescHelper));
        return element;
    }

    /**
     * Writes one Column element per list entry, in list order; each entry must be a String or the
     * cast throws ClassCastException, and a null list throws NullPointerException.
     */
    Element createElementColumnList(PieChartTableDescHelper tableDescHelper) {
        Element element = factory.element(COLUMN_LIST);
        List list = tableDescHelper.getColumnList();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Element columnElement = factory.element(COLUMN);
            columnElement.setAttribute(NAME, (String) it.next());
            element.addContent(columnElement);
        }
        return element;
    }

    /**
     * Each brush is written as its toString() text, which getBrushList later hands to
     * AbstractStatement.parseBrush, so reading it back depends on that text being accepted there.
     */
    Element createElementBrushList(PieChartTableDescHelper tableDescHelper) {
        Element element = factory.element(BRUSH_LIST);
        List list = tableDescHelper.getBrushStyleList();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Element brushElement = factory.element(BRUSH);
            brushElement.addContent(it.next().toString());
            element.addContent(brushElement);
        }
        return element;
    }
}
