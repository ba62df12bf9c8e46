package com.obbelio.map.publisher.client;

import com.obbelio.map.publisher.PublisherUtils;

import java.applet.Applet;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PublisherContext implements PublisherUtils{

	/**
	 * Hashtable rejects null keys and values, so setAttribute with a null throws
	 * NullPointerException.
	 */
	private Hashtable attributes = new Hashtable();	
	private boolean update = false;
	
	public PublisherContext() {
		
	}
	
	public Object getAttribute(Object key){
		return attributes.get(key);
	}
	
	public void setAttribute(Object key, Object attribute){
		attributes.put(key, attribute);
	}
	
	/**
	 * Indicates if is an update publication.
	 * 
	 * @return boolean
	 */
	public boolean isUpdate() {
		return update;
	}

	/**
	 * Add behavior of update to the context.
	 * 
	 * @param update
	 */	
	public void setUpdate(boolean update) {
		this.update = update;
	}
	
	/**
	 * Indicates if the given step is listed in the applet's "steps" parameter.
	 * 
	 * @param step
	 * @return boolean
	 */
	public boolean isProcessed(int step) {
		Applet applet = (Applet)getAttribute("applet");
		String skips = applet.getParameter("steps");
		if(skips==null){
			skips = STEP_CHOOSE+"."+STEP_WORKSPACE_INFO+"."+STEP_TABLE_LIST+"."+STEP_OK;
		}
		
		
		
		StringTokenizer st = new StringTokenizer(skips, ".");
		while (st.hasMoreTokens()) {
			if(Integer.parseInt(st.nextToken()) == step){
				return true;
			}
		}		
		
		return false;
	}
	
	
}
