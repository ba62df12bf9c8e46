/*
 * Parser-error record for custom label declarations, which, unlike the legend and cosmetic
 * records, can also carry the layer name. showTest asks EvalUtil whether evaluation recorded
 * errors of this class. getResumeTest prefixes a localized summary with their count.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class CustomLabelParserException extends AbstractParserException implements EvaluateForParserException
{
	public CustomLabelParserException(){
		super();
	}
	
	public CustomLabelParserException(String layerName, String declaration){
		super();
		this.layerName = layerName;
		this.declaration = declaration;
	}
	
	public boolean showTest(String workspaceKey)
	{
		EvalUtil test = new EvalUtil();
		return test.parserExceptionExist(workspaceKey, "com.obbelio.map.eval.server.CustomLabelParserException");
	}
	
	/**
	 * Uses the JVM's default locale rather than the user's.
	 */
	public String getResumeTest(String workspaceKey){
		
		Locale locale = Locale.getDefault();
		
		return getResumeTest(workspaceKey, locale);
	}
	
	/**
	 * The text comes from key "CustomLabelParserException.resume0" in the WorkspaceEvaluator
	 * bundle, so 5 errors give "5 " followed by that text. A missing key throws
	 * MissingResourceException.
	 */
	public String getResumeTest(String workspaceKey, Locale locale){
		PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator", locale);
		
		String resumeText = prb.getString("CustomLabelParserException.resume0");
		
		return "" + new EvalUtil().nbrParserException(workspaceKey, "com.obbelio.map.eval.server.CustomLabelParserException") +" "+ resumeText;		
	}

}
