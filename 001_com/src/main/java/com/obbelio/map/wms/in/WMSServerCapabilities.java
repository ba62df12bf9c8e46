/*
 * Wraps one parsed WMS capabilities DOM document and answers XPath queries on it through a JXPath
 * context built once in the constructor. getLayerTitle finds a layer's title by its name at any
 * depth under the WMT_MS_Capabilities Capability element. writeXMLFile serializes the same
 * document, indented, to capabilities.xml.
 */
package com.obbelio.map.wms.in;

import com.zalberio.util.DoubleRect;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;

public class WMSServerCapabilities {
	
	
	private Document doc;
	private JXPathContext context;

	private static final String ROOT_CAPABILITY = "WMT_MS_Capabilities/Capability";
	private static final String LAYER_PROJECT = "/Layer/Title='Project'";
	
	public WMSServerCapabilities(Document doc) {
		this.doc = doc;
		this.context = JXPathContext.newContext(doc);
	}
    
    public boolean addLayer(String parentTitle, String name, String title, String style, String srs, DoubleRect bounds) {
    	return true;
    }
    
    public boolean removeLayer(String name) {
    	
    	
    	return true;
    } 


	private void save() throws Exception {
		writeXMLFile();
	}
	
	
	private void writeXMLFile() throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();

		DOMSource source = new DOMSource(doc);
	    
		// A relative path, resolved against the process's working directory.
		File file = new File("capabilities.xml");
		StreamResult stream = new StreamResult(file);
		
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		
		transformer.transform(source, stream);
	}
    
    public String getLayerTitle(String layerName) {
    	// The variable is declared on the shared context, so each call replaces the previous
    	// layerName; getValue returns the first matching Title, nested layers included.
    	context.getVariables().declareVariable("layerName", layerName);
    	return (String)context.getValue(ROOT_CAPABILITY+"//Layer[Name=$layerName]/Title");
    }
    
    
}
