/*
 * Stores string key-value metadata in insertion order and hands it out as key and value pairs or
 * as a key array.
 */
package com.obbelio.map.om;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TABMetadata implements Cloneable{
	public TABMetadata(){
	}
	public void add(String key, String value){
		// Adding an existing key replaces its value but keeps its original position, as
		// LinkedHashMap does.
		map.put(key,value);
	}

	public String[][] getKeyValuePairs(){
		String[][] kvps= new String[map.size()][2];

		int n=0;
		Iterator it=map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry=(Map.Entry)it.next();

			kvps[n][0]=(String)entry.getKey();
			kvps[n][1]=(String)entry.getValue();

			n++;
		}

		return kvps;
	}

	/**
	 * Gives the same insertion-ordered result as getKeyValuePairs.
	 */
	public String[][] getOrderedKeyValuePairs(){
		String[][] kvps= new String[map.size()][2];
		
		int n=0;
		Iterator it=map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry=(Map.Entry)it.next();
			
			kvps[n][0]=(String)entry.getKey();
			kvps[n][1]=(String)entry.getValue();
			
			n++;
		}
		
		return kvps;
	}
	
	public String get(String key){
		return (String)map.get(key);
	}

	public void remove(String key){
		map.remove(key);
	}

	public TABMetadata copy(){
		TABMetadata metadata=new TABMetadata();

		String[][] kvps=getKeyValuePairs();

		for (int i=0;i<kvps.length;i++)
			metadata.add(kvps[i][0],kvps[i][1]);

		return metadata;
	}

	public String[] getKeys(){
		return (String[])map.keySet().toArray(new String[map.size()]);
	}

	public void clear(){
		map.clear();
	}

	public Object clone() throws CloneNotSupportedException{
		// Returns a new TABMetadata built by replaying the pairs, not a field copy from
		// Object.clone.
		return copy();
	}

	protected Map map=new LinkedHashMap();
}
