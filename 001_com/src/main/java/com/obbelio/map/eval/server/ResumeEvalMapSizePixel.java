/*
 * Summarizes the map-size test from a workspace's evaluator properties. It exposes the stored
 * ratios and formats the DiffRatio value as a localized percentage.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ResumeEvalMapSizePixel implements Resume {
	String stWorkspaceKey, Test, TabName;
	Properties properties;

	public ResumeEvalMapSizePixel() {
		Test = "EvalMapSizePixel";
		properties = new Properties();
	}
	
	ResumeEvalMapSizePixel(Properties properties) throws Exception {
		Test = "EvalMapSizePixel";
		this.properties=properties;
		// The summary exists only when the difference is at least 5: 4.9 is rejected and 5 is
		// accepted. A missing DiffRatio makes parseDouble throw NullPointerException.
		if (Double.parseDouble(getDiffRatio()) < 5) throw new IllegalAccessException();
	}

	public String getRatioWKS() {
		return properties.getProperty(Test+".RatioWKS");
	}
	
	public String getRatioPNS() {
		return properties.getProperty(Test+".RatioPNS");
	}
	
	public String getDiffRatio() {
		return properties.getProperty(Test+".DiffRatio");
	}

	public String toString() {
		return toString(Locale.getDefault());
	}
	
	public String toString(Locale locale) {		
		String s0;		
		s0 = null;
		PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
    	s0 = prb.getString("EvalMapSizePixel.resume0");
		// Example: DiffRatio "12.5" gives "<resume0> 12.5%". The stored text is printed as is.
		return s0+" "+getDiffRatio()+"%";
	}

}
