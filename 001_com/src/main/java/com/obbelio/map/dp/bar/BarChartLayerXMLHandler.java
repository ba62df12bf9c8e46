/*
 * Reads and writes the XML for a map layer that draws bar charts on top of another table source.
 * createTableDescHelper reads a ProxyTable element. It finds the handler for the wrapped
 * Connection's protocol and lets that handler build the inner table description and data provider
 * helper. It then wraps both in a BarChartTableDescHelper, filled from the BarChart child's
 * attributes, its column names and its parsed brushes. createQueryElement goes the other way: the
 * inner helper's handler supplies the Connection and query elements, and a BarChart element built
 * from the same names is appended, so the reading and writing paths must keep these constants and
 * formats in step.
 */
package com.obbelio.map.dp.bar;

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

public class BarChartLayerXMLHandler extends LayerXMLHandlerImpl
{	
  /**
   * Each name below is used both when reading and when writing the BarChart element, so one edit
   * changes both sides at once.
   */
  private static final String BAR_CHART = "BarChart";
  private static final String NORMALIZED = "normalized";
  private static final String STACKED = "stacked";
  private static final String STACKED_FIXED = "stackedFixed";
  private static final String CHART_SIZE = "chartSize";
  private static final String CHART_SIZE_UNIT = "chartSizeUnit";
  private static final String AT_VALUE = "atValue";
  private static final String VARY_SIZE_BY = "varySizeBy";
  private static final String BORDER_PEN_STYLE = "borderPenStyle";
  private static final String FRAME_BRUSH_STYLE = "frameBrushStyle";
  private static final String WIDTH = "width";
  private static final String WIDTH_UNIT = "widthUnit";
  private static final String POSITION = "position";
  private static final String COLUMN_LIST = "ColumnList";
  private static final String COLUMN = "Column";
  private static final String BRUSH_LIST = "BrushList";
  private static final String BRUSH = "Brush";
  private static final String NAME = "name";
  
  //from Connection Element:
  private static final String CONN_URL = "Url";
  private static final String BARCHART_PREFIX = "barchart:";
  private static final int    BARCHART_PREFIX_LENGTH = BARCHART_PREFIX.length();

  private static final String IMAGE_PROVIDER_URL = "imageProviderURL";
 
  /**
   * Used only on the writing path to build the BarChart, ColumnList, Column, BrushList and Brush
   * elements.
   */
  DefaultJDOMFactory factory = new DefaultJDOMFactory();

  /**
   * Creates a BarChartDataProvider 
   * @param connection From XML
   * @return new BarChartDataProvider
   */
  public DataProvider createDataProvider(Element connection) throws Exception
  {
	  // The connection element is not consulted, and each call returns a fresh provider.
	  return new BarChartDataProvider();
  }

  /**
   * Creates a BarChartDataProviderHelper
   * @param connection from XML
   * @return new BarChartDataProviderHelper
   */
  public DataProviderHelper createDataProviderHelper(Element connection) throws Exception
  {
	  return new BarChartDataProviderHelper();
  }
  
/**
 * Reads the bar chart settings of the map layer element, wrapping the
 * table description of the underlying connection.
 * @param mapLayerElt map layer element from XML
 * @return the bar chart table description
 */
public TableDescHelper createTableDescHelper(Element mapLayerElt) throws Exception
{	

	// ProxyTable, its Connection child and its BarChart child must all be present, because JDOM
	// getChild returns null for a missing child and the next call on it throws
	// NullPointerException.
	Element proxyTableElt = mapLayerElt.getChild("ProxyTable");
	proxyTableElt.getChild("ServerQuery");
	Element connectionElt = proxyTableElt.getChild("Connection");
	String protocol = LayerXMLHandlerImpl.getProtocol(connectionElt);
	
	// The wrapped connection's protocol picks the handler, so a bar chart layer can sit over any
	// source that the factory maps to a handler.
	LayerXMLHandler layerXMLHandler = LayerXMLHandlerFactory.getLayerXMLHandler(protocol);
		
	// The inner handler is given the ProxyTable element, not the map layer element, since that is
	// where its own query and connection live.
	TableDescHelper tableDescHelper = layerXMLHandler.createTableDescHelper(proxyTableElt);
	DataProviderHelper dataProviderHelper = layerXMLHandler.createDataProviderHelper(connectionElt);
	
	BarChartTableDescHelper tableDesc = new BarChartTableDescHelper(dataProviderHelper, tableDescHelper);
	
	Element element = proxyTableElt.getChild(BAR_CHART);
	
    // Boolean.valueOf yields false for a missing attribute or any text other than "true" in any
    // case, so the three flags default to false.
    tableDesc.setNormalized(Boolean.valueOf(element.getAttributeValue(NORMALIZED)).booleanValue());
    tableDesc.setStacked(Boolean.valueOf(element.getAttributeValue(STACKED)).booleanValue());
    tableDesc.setStackedFixed(Boolean.valueOf(element.getAttributeValue(STACKED_FIXED)).booleanValue());
    // Double.valueOf throws on a missing or non-numeric attribute, so chartSize, atValue and width
    // are required; for example chartSize="12.5" gives 12.5.
    tableDesc.setChartSize(Double.valueOf(element.getAttributeValue(CHART_SIZE)).doubleValue());
    // The text attributes pass through unchanged and come back as null when absent, matching the
    // writer, which omits them when null.
    tableDesc.setChartSizeUnit(element.getAttributeValue(CHART_SIZE_UNIT));
    tableDesc.setAtValue(Double.valueOf(element.getAttributeValue(AT_VALUE)).doubleValue());
    tableDesc.setVarySizeBy(element.getAttributeValue(VARY_SIZE_BY));
    tableDesc.setBorderPenStyle(element.getAttributeValue(BORDER_PEN_STYLE));
    tableDesc.setFrameBrushStyle(element.getAttributeValue(FRAME_BRUSH_STYLE));
    tableDesc.setWidth(Double.valueOf(element.getAttributeValue(WIDTH)).doubleValue());
    tableDesc.setWidthUnit(element.getAttributeValue(WIDTH_UNIT));
    tableDesc.setPosition(element.getAttributeValue(POSITION));
    
    tableDesc.setColumnList(getColumnList(element.getChild(COLUMN_LIST)));
    tableDesc.setBrushStyleList(getBrushList(element.getChild(BRUSH_LIST)));
	
    return tableDesc;
}

/**
 * Collects the name attribute of every child in document order, whatever the child is named.
 * Duplicates are kept, and a child without a name adds null.
 */
List getColumnList(Element columnListElement)
{
    List list = columnListElement.getChildren();
    List returnList = new ArrayList(list.size());
  
  Iterator it = list.iterator();
  while(it.hasNext())
    {
      Element columnElement = (Element)it.next();
      String column = columnElement.getAttributeValue(NAME);
      returnList.add(column);
    }
  
  return returnList;
}


/**
 * Parses each child's text with AbstractStatement.parseBrush, in document order, and lets any
 * parse exception propagate. Reading back what createElementBrushList writes depends on each
 * brush's toString producing text that parseBrush accepts.
 */
List getBrushList(Element brushListElement) throws Exception
{
	List list = brushListElement.getChildren();
	List returnList = new ArrayList(list.size());
	
	Iterator it = list.iterator();
	while(it.hasNext())
		{
		  Element brushElement = (Element)it.next();
		  String brushString = brushElement.getText();
		  Reader reader = new StringReader(brushString);
		  Brush brush = AbstractStatement.parseBrush(reader);
		  returnList.add(brush);
		  reader.close();
		}
	return returnList;

}

/**
 * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createConnectionElement(DataProviderRef dataProviderReference,DataProviderHelper dataProviderHelper)
 */
public Element createConnectionElement(DataProviderRef dataProviderReference,DataProviderHelper dataProviderHelper) throws Exception
{
  // Only the bar chart prefix is written here. The wrapped source's connection is written by its
  // own handler inside the element built by createQueryElement.
  return MapCommonElements.createConnection(BARCHART_PREFIX, null, null, null);
}

	public Element createQueryElement(TableDescHelper inTableDescHelper) throws Exception
	{
	
	  // The cast requires the helper that createTableDescHelper builds; any other TableDescHelper
	  // throws ClassCastException.
	  BarChartTableDescHelper barChartTableDescHelper = (BarChartTableDescHelper)inTableDescHelper;
	  DataProviderHelper dataProviderHelper = barChartTableDescHelper.getDataProviderHelper();
	  TableDescHelper tableDescHelper = barChartTableDescHelper.getTableDescHelper();
	  
	  // The handler is chosen from the inner data provider helper, mirroring the protocol lookup
	  // done when reading.
	  LayerXMLHandler layerXMLHandler = LayerXMLHandlerFactory.getLayerXMLHandler(dataProviderHelper);
		
	  // Wraps the inner helper in a reference because the inner handler's createConnectionElement
	  // takes one.
	  DataProviderRef dataProviderRef = new LocalDataProviderRef(dataProviderHelper);

	  Element proxyTableElement = new Element("ProxyTable");

	  Element connectionElement = layerXMLHandler.createConnectionElement(dataProviderRef,dataProviderHelper);
	  proxyTableElement.addContent(connectionElement);
	  
	  Element queryElement = layerXMLHandler.createQueryElement(tableDescHelper);
	  proxyTableElement.addContent(queryElement);
	  
	  // Connection, query and BarChart are appended in that order. The reader finds Connection and
	  // BarChart by name, so it does not depend on this order.
	  Element barChartElement = createBarCharElement(barChartTableDescHelper);
	  proxyTableElement.addContent(barChartElement);
	  
	  return proxyTableElement;
}

	 /**
	  * Booleans and doubles are always written with String.valueOf, for example true gives "true"
	  * and 12.5 gives "12.5", which the reader's valueOf calls parse back.
	  */
	 Element createBarCharElement(BarChartTableDescHelper tableDescHelper)
	{
	  
	    Element element = factory.element(BAR_CHART);
	   
	    element.setAttribute(NORMALIZED, String.valueOf(tableDescHelper.getNormalized()));
	    element.setAttribute(STACKED, String.valueOf(tableDescHelper.getStacked()));
	    element.setAttribute(STACKED_FIXED, String.valueOf(tableDescHelper.getStackedFixed()));
	    element.setAttribute(CHART_SIZE, String.valueOf(tableDescHelper.getChartSize()));
	    // A null unit, size mode or position is skipped, so it reads back as null and not as
	    // the text "null".
	    if(tableDescHelper.getChartSizeUnit() != null)
	    	element.setAttribute(CHART_SIZE_UNIT, String.valueOf(tableDescHelper.getChartSizeUnit()));
	    element.setAttribute(AT_VALUE, String.valueOf(tableDescHelper.getAtValue()));
	    if(tableDescHelper.getVarySizeBy() != null)
	    	element.setAttribute(VARY_SIZE_BY, String.valueOf(tableDescHelper.getVarySizeBy()));
	    
	    if(tableDescHelper.getBorderPenStyle() != null)
	    	element.setAttribute(BORDER_PEN_STYLE, String.valueOf(tableDescHelper.getBorderPenStyle()));
	    if(tableDescHelper.getFrameBrushStyle() != null)
	    	element.setAttribute(FRAME_BRUSH_STYLE, String.valueOf(tableDescHelper.getFrameBrushStyle()));

	    element.setAttribute(WIDTH, String.valueOf(tableDescHelper.getWidth()));
	    if(tableDescHelper.getWidthUnit() != null)
	    	element.setAttribute(WIDTH_UNIT, String.valueOf(tableDescHelper.getWidthUnit()));
	    if(tableDescHelper.getPosition() != null)
	    	element.setAttribute(POSITION, String.valueOf(tableDescHelper.getPosition()));
	    
	    // Both lists are always added, even when empty, because the reader calls getChildren on
	    // them without a null check.
	    element.addContent(createElementColumnList(tableDescHelper));
	    element.addContent(createElementBrushList(tableDescHelper));
    
	  return element;
	}
	
	/**
	 * Each entry must be a String, because of the cast, and becomes one Column element in list
	 * order, which getColumnList reads back in the same order.
	 */
	Element createElementColumnList(BarChartTableDescHelper tableDescHelper)
	  {
	    Element element = factory.element(COLUMN_LIST);
	    List list = tableDescHelper.getColumnList();
	    
	    Iterator it = list.iterator();
	    while(it.hasNext())
	      {
		Element columnElement = factory.element(COLUMN);
		columnElement.setAttribute(NAME, (String)it.next());
		element.addContent(columnElement);
	      }

	    return element;
	  }

	Element createElementBrushList(BarChartTableDescHelper tableDescHelper)  {

		Element element = factory.element(BRUSH_LIST);
		List list = tableDescHelper.getBrushStyleList();
	    
		Iterator it = list.iterator();
		while(it.hasNext())
		{
			Element brushElement = factory.element(BRUSH);
			// The brush's toString text is stored as the element's content; a null entry in the
			// list throws NullPointerException here.
			brushElement.addContent(it.next().toString());
			element.addContent(brushElement);
		}
		return element;
	  }

}
