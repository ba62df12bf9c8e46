package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * One kind of parser exception recorded for a workspace. An instance keeps the layer name and the
 * declaration involved. The other methods query what EvalUtil stored for a workspace key.
 */
public class ThematicPieChartsParserException extends AbstractParserException implements EvaluateForParserException{
	public ThematicPieChartsParserException(){
		
	}
	public ThematicPieChartsParserException(String layerName,String declaration){
		this.layerName=layerName;
		this.declaration=declaration;
	}
	/**
	 * test if the ThematicPieChartsParserException exist
	 */
	public boolean showTest(String workspaceKey) {
		// Matching is by fully qualified class name. Keep this string and the bundle's ".class"
		// entry in step with the class.
		return new EvalUtil().parserExceptionExist(workspaceKey,"com.obbelio.map.eval.server.ThematicPieChartsParserException");
	}
	/**
	 * return a resume of this ThematicPieChartsParserException with the system default locale
	 */
	public String getResumeTest(String workspaceKey){
		Locale locale=Locale.getDefault();
		return getResumeTest(workspaceKey,locale);
	}

	/**
	 * return a resume of this ThematicPieChartsParserException with the given locale
	 */
	public String getResumeTest(String workspaceKey,Locale locale){
		PropertyResourceBundle prb=(PropertyResourceBundle) ResourceBundle.getBundle(
				"com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
		String s0=prb.getString("ThematicPieChartsParserException.resume0");
		// Result is "<count> <resume0 text>".
		return "" + new EvalUtil().nbrParserException(workspaceKey,"com.obbelio.map.eval.server.ThematicPieChartsParserException") +" "+s0;
	}
}
