/*
 * Parser-error record for cartographic legend declarations. showTest asks EvalUtil whether
 * evaluation recorded any errors of this class for a workspace. getResumeTest prefixes a localized
 * summary with the number of such errors.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class CartographicLegendParserException extends AbstractParserException implements EvaluateForParserException
{
	public CartographicLegendParserException(){
		super();
	}
	
	public CartographicLegendParserException(String declaration){
		super();
		this.declaration = declaration;
	}
	
	public boolean showTest(String workspaceKey)
	{
		EvalUtil test = new EvalUtil();
		return test.parserExceptionExist(workspaceKey, "com.obbelio.map.eval.server.CartographicLegendParserException");
	}
	
	/**
	 * Uses the JVM's default locale rather than the user's.
	 */
	public String getResumeTest(String workspaceKey){
		
		Locale locale = Locale.getDefault();
		
		return getResumeTest(workspaceKey, locale);
	}
	
	/**
	 * The summary text comes from key "CartographicLegendParserException.resume0" in the
	 * WorkspaceEvaluator bundle, so 3 recorded errors give "3 " followed by that text. A missing
	 * key throws MissingResourceException.
	 */
	public String getResumeTest(String workspaceKey, Locale locale){
		PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator", locale);
		
		String resumeText = prb.getString("CartographicLegendParserException.resume0");
		
		return "" + new EvalUtil().nbrParserException(workspaceKey, "com.obbelio.map.eval.server.CartographicLegendParserException") +" "+ resumeText;		
	}

}
