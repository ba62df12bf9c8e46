/*
 * Summarizes the object count of a workspace's initial view from its evaluator properties, showing
 * the stored object and node counts in localized text.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ResumeEvalNbrObjectInitialView implements Resume {
	String stWorkspaceKey, Test, TabName;	
	Properties properties;
	
	public ResumeEvalNbrObjectInitialView() {
		Test =  "EvalNbrObjectInitialView";
		properties = new Properties();
	}
	
	ResumeEvalNbrObjectInitialView(Properties properties) throws Exception {
		Test =  "EvalNbrObjectInitialView";
		this.properties=properties;
		// Requires NbrObject to be at least 1. A missing or non-numeric value makes parseInt
		// throw.
		if (Integer.parseInt(getNbrObject()) < 1) throw new IllegalAccessException();
		
	}

	public String getNbrNodes() {
		return properties.getProperty(Test+".NbrNodes");
	}
	
	public String getNbrObject() {
		return properties.getProperty(Test+".NbrObject");
	}
	

	public String toString() {
		return toString(Locale.getDefault());
	}

	public String toString(Locale locale) {
		String s0;		
		s0 = null;
		PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
    	s0 = prb.getString("EvalNbrObjectInitialView.resume0");
		String s1 = null;    	
    	s1 = prb.getString("EvalNbrObjectInitialView.resume1");
		// Both values are printed as stored. Example: NbrObject 40 and NbrNodes 1200 give "40
		// <resume0> 1200 <resume1>".
		return getNbrObject()+" "+s0+" "+getNbrNodes()+" "+s1;
		
	}

}
