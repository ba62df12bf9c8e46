/*
 * Base for records of parser errors found during workspace evaluation, holding a layer name and a
 * declaration. They are filled from properties under an error-name prefix or by subclass
 * constructors, and returned as a parameter table.
 */
package com.obbelio.map.eval.server;

import com.obbelio.map.om.Workspace;

import java.util.Hashtable;
import java.util.Properties;

public abstract class AbstractParserException implements Evaluate
{
	protected String layerName = null;
	
	protected String declaration = null;


	/**
	 * The layer name is added only when set. The declaration is always put, so it must be non-null
	 * here, because Hashtable rejects null values.
	 */
	public Hashtable getParameters()
	{
		Hashtable ht = new Hashtable();
		if(layerName != null)
		{
			ht.put("layerName",layerName);
		}
		ht.put("declaration",declaration);
		
		return ht;
	}
	
	/**
	 * For errorName "E1" this reads "E1.layerName" and "E1.declaration". A missing key leaves the
	 * matching field null.
	 */
	public void extractParam(String errorName, Properties properties)
	{
		layerName = properties.getProperty(errorName+".layerName");
		declaration = properties.getProperty(errorName+".declaration");
	}
	
	public String getLayerName(){
		return layerName;
	}
	
	public String getDeclaration(){
		return declaration;
	}
	
	public void setDeclaration(String declaration){
		this.declaration=declaration;
	}
	
	public void evaluate(Workspace workspace) throws Exception {
	}
	
	public boolean showTest(String workspaceKey){
		return true;
	}
	
	/**
	 * Always throws, so any subclass that is asked for a resume must override this method.
	 */
	public Resume getResume(Properties raw){
		throw new RuntimeException();
	}
}
