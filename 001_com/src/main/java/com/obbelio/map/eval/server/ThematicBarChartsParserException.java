package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * One kind of parser exception recorded for a workspace. An instance keeps the layer name and the
 * declaration involved. The query methods read what EvalUtil stored under a workspace key.
 */
public class ThematicBarChartsParserException extends AbstractParserException implements EvaluateForParserException{
	public ThematicBarChartsParserException(){
		
	}
	public ThematicBarChartsParserException(String layerName,String declaration){
		this.layerName=layerName;
		this.declaration=declaration;
	}
	/**
	 * test if the ThematicBarChartsParserException exist
	 */
	public boolean showTest(String workspaceKey) {
		// The match is on this fully qualified class name. Keep it in step with the package, the
		// class name, and the ".class" entry in the WorkspaceEvaluator bundle.
		return new EvalUtil().parserExceptionExist(workspaceKey,"com.obbelio.map.eval.server.ThematicBarChartsParserException");
	}
	/**
	 * return a resume of this ThematicBarChartsParserException with the system default locale
	 */
	public String getResumeTest(String workspaceKey){
		Locale locale=Locale.getDefault();
		return getResumeTest(workspaceKey,locale);
	}

	/**
	 * return a resume of this ThematicBarChartsParserException with the given locale
	 */
	public String getResumeTest(String workspaceKey,Locale locale){
		PropertyResourceBundle prb=(PropertyResourceBundle) ResourceBundle.getBundle(
				"com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
		String s0=prb.getString("ThematicBarChartsParserException.resume0");
		// Result is "<count> <resume0 text>".
		return "" + new EvalUtil().nbrParserException(workspaceKey,"com.obbelio.map.eval.server.ThematicBarChartsParserException") +" "+s0;
	}
}
