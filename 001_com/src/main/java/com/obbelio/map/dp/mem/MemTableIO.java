/*
 * Static entry points for moving a MemTableId's features between FeatureSet, net.sf.json
 * JSONObject or JSONArray, and File form. Every method here returns null without reading its
 * arguments, and no state is held between calls.
 */
package com.obbelio.map.dp.mem;

import com.zalberio.dp.FeatureSet;

import java.io.File;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MemTableIO {
	
	public static FeatureSet toFeatureSet(MemTableId id,String jsonStringTableDefinition, String jsonStringDataTable) {
		  
		return null;
	}

	public static JSONObject toJSONTableStructure(MemTableId id,FeatureSet items) {
		
		return null;
	}

	public static FeatureSet persistFeatureSet(MemTableId id,FeatureSet fs) {
		
		return null;
	}

	public static JSONArray toJSONTableData(MemTableId id,FeatureSet items) {
		
		return null;
	}

	public static FeatureSet toTableData(MemTableId id,JSONArray json) {
		
		return null;
	}

	public static File store(MemTableId id,FeatureSet featureSet) {
		
		return null;
	}

	public static FeatureSet load(MemTableId id) {
		
		return null;
	}	
}
