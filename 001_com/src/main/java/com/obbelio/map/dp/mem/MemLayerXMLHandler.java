/*
 * Converts between a Url element's text and a MemTableId. Providers, provider helpers and table
 * description helpers are built from the parsed id. Writing a connection element produces the same
 * text form from a helper's id. Query elements are not produced; both overloads return null.
 */
package com.obbelio.map.dp.mem;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import org.jdom.Element;

public class MemLayerXMLHandler extends LayerXMLHandlerImpl {

	private static String PROTOCOL = "mem";
	private static String URL_ELEMENT_TAG = "Url";
	
	
	public DataProvider createDataProvider(Element dataProviderElement) throws Exception {
		
	    return new MemLayerDataProvider(getMemTableId(dataProviderElement));
	}

	public DataProviderHelper createDataProviderHelper(Element dataprovider) throws Exception {
		
		return new MemLayerDataProviderHelper(getMemTableId(dataprovider));
	}

	public TableDescHelper createTableDescHelper(Element elementQuery) throws Exception {
		
		return new MemLayerTableDescHelper(getMemTableId(elementQuery));
	}
	
	public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception {
		return null;
	}

	public Element createQueryElement(DataLayer dataLayer) throws Exception {
		return null;
	}

	public Element createConnectionElement(DataProviderRef dataProviderRef, DataProviderHelper dataProviderHelper) throws Exception {
		
		// The helper must be a MemLayerDataProviderHelper or the cast throws ClassCastException;
		// the DataProviderRef is not read.
		MemTableId memTableId = ((MemLayerDataProviderHelper)dataProviderHelper).getMemTableId();
		
		// The Url element itself is returned as the connection element, with no wrapping parent.
		return getElement(memTableId);
	}
	
	// Builds "mem:mapInstanceKey=<key>:memTableName=<name>"
	private Element getElement(MemTableId id){
		
		Element urlElement = new Element(URL_ELEMENT_TAG);
		
		StringBuilder urlString = new StringBuilder();
		
		urlString.append(PROTOCOL);
		urlString.append(":");
		urlString.append("mapInstanceKey=");
		urlString.append(id.getMapInstanceKey());
		urlString.append(":");
		urlString.append("memTableName=");
		urlString.append(id.getMemTableName());
		
		urlElement.setText(urlString.toString());
		
		return urlElement;
	}
	
	/**
	 * Parsing is by position, not by name. For "mem:mapInstanceKey=abc:memTableName=t1", splitting
	 * on ":" gives ["mem", "mapInstanceKey=abc", "memTableName=t1"], so the key is "abc" and the
	 * name "t1". A value containing ":" or "=" shifts or cuts the parts. A missing Url child gives
	 * null text and a NullPointerException at the split.
	 */
	private MemTableId getMemTableId(Element connectionElement){
		
		String url = connectionElement.getChildText(URL_ELEMENT_TAG);
		
		String key[] = url.split(":");
		
		// Taking index 1 of the "=" split keeps only the text between the first and second "=";
		// with no "=" present this throws ArrayIndexOutOfBoundsException.
		String mapInstanceKey = key[1].split("=")[1];
		String memLayerName = key[2].split("=")[1];
		
		MemTableId memtableId = new MemTableId();
		memtableId.setMapInstanceKey(mapInstanceKey);
		memtableId.setMemTableName(memLayerName);
		
		return memtableId;
	}
}
