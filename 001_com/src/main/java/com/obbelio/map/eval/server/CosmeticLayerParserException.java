/*
 * Parser-error record for cosmetic layer declarations. showTest asks EvalUtil whether evaluation
 * recorded any errors of this class for a workspace. getResumeTest prefixes a localized summary
 * with their count.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class CosmeticLayerParserException extends AbstractParserException implements EvaluateForParserException
{
	public CosmeticLayerParserException(){
		super();
	}
	
	public CosmeticLayerParserException(String declaration){
		super();
		this.declaration = declaration;
	}
	
	public boolean showTest(String workspaceKey)
	{
		EvalUtil test = new EvalUtil();
		return test.parserExceptionExist(workspaceKey, "com.obbelio.map.eval.server.CosmeticLayerParserException");
	}
	
	/**
	 * Uses the JVM's default locale rather than the user's.
	 */
	public String getResumeTest(String workspaceKey){
		
		Locale locale = Locale.getDefault();
		
		return getResumeTest(workspaceKey, locale);
	}
	
	/**
	 * The text comes from key "CosmeticLayerParserException.resume0" in the WorkspaceEvaluator
	 * bundle, so 2 errors give "2 " followed by that text. A missing key throws
	 * MissingResourceException.
	 */
	public String getResumeTest(String workspaceKey, Locale locale){
		PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator", locale);
		
		String resumeText = prb.getString("CosmeticLayerParserException.resume0");
		
		return "" + new EvalUtil().nbrParserException(workspaceKey, "com.obbelio.map.eval.server.CosmeticLayerParserException") +" "+ resumeText;		
	}
}
