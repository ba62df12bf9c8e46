/*
 * Declares the operations of a stored WMS server entry: its identity fields, persistence, loading
 * of its capabilities document and lookup of the coordinate systems its layers offer.
 */
package com.obbelio.map.wms.in;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public interface WMSServer {

	public abstract void setUrl(String url);

	public abstract String getUrl();

	public abstract void setDescription(String description);

	public abstract String getDescription();

	public abstract void setId(int id);

	public abstract int getId();
	
	public void save() throws Exception;
    
	public abstract void delete() throws Exception;

	public abstract Document getCapabilities() throws Exception;

	public void updateWithCapabilitiesServerDescription() throws Exception ;

    public Map getLayersSRS() throws Exception;

    /**
     * The list argument selects layers by name.
     */
    public Map getLayersSRS(List layersName) throws Exception ;

}
