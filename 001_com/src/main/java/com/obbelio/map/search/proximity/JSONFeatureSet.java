/*
 * Collects JSONFeature beans in a JSON array and renders the whole array as JSON text through
 * toString.
 */
package com.obbelio.map.search.proximity;

import net.sf.json.JSONArray;

public class JSONFeatureSet {
	public JSONArray featureList = new JSONArray();
	
	public JSONFeature add(JSONFeature jsonF)
		throws Exception
	{
		this.featureList.add(jsonF);
		return jsonF;
	}
	
	@Override
	public String toString(){
		return this.featureList.toString();
	}
}
