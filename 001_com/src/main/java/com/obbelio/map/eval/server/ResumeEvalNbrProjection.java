/*
 * Summarizes the projection test from a workspace's evaluator properties. It gives the projection
 * count, the listed table ids and names, and each table's projection, read by setting the tabName
 * cursor first.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class ResumeEvalNbrProjection implements Resume {
	String stWorkspaceKey, Test, tabName;	
	Properties properties;
	
	public ResumeEvalNbrProjection() {
		Test =  "EvalNbrProjection";
		properties = new Properties();
	}
	
	ResumeEvalNbrProjection(Properties properties) throws Exception {
		Test =  "EvalNbrProjection";
		this.properties=properties;		
		// Requires EvalNbrProjection.nbrProjection to be at least 1. A missing or non-numeric
		// value makes parseInt throw.
		if (Integer.parseInt(getNbrProjections()) < 1)  throw new IllegalAccessException();
		
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}
	
	public String getNbrProjections() {		
		return properties.getProperty(Test+".nbrProjection");
	}
	
	/**
	 * Ids come from EvalNbrProjection.listeTabID, and names come from the listeTabName entry
	 * below.
	 */
	public StringTokenizer getListTableID() {
		return new StringTokenizer(properties.getProperty(Test+".listeTabID"),",");
	}
	
	public StringTokenizer getlistTableName() {
		return new StringTokenizer(properties.getProperty(Test+".listeTabName"),",");
	} 
	
	public String getProjection() {
		// The key uses whatever setTabName last stored. Before any call it holds the text "null".
		return properties.getProperty(Test+"."+tabName+".projection");
	}
	
	public String toString() {
		return toString(Locale.getDefault());
	}

	public String toString(Locale locale) {
		String s0;
		s0 = null;
		PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
    	s0 = prb.getString("EvalNbrProjection.resume0");
		String s1 = null;    	
    	s1 = prb.getString("EvalNbrProjection.resume1");
		// Example: nbrProjection 3 with listeTabID "1,4," gives "3 <resume0> 2 <resume1>".
		return getNbrProjections()+" "+s0+" "+getListTableID().countTokens()+" "+s1;
	}
}
