package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * One kind of parser exception recorded for a workspace. An instance keeps the layer name and the
 * declaration involved. The other methods query what EvalUtil stored for a workspace key.
 */
public class ThematicDotDensityParserException extends AbstractParserException implements EvaluateForParserException{
	public ThematicDotDensityParserException(){
		
	}
	public ThematicDotDensityParserException(String layerName,String declaration){
		this.layerName=layerName;
		this.declaration=declaration;
	}
	/**
	 * test if the ThematicDotDensityParserException exist
	 */
	public boolean showTest(String workspaceKey) {
		// The check uses this fully qualified class name. A rename or a package move must also
		// update this string and the bundle's ".class" entry.
		return new EvalUtil().parserExceptionExist(workspaceKey,"com.obbelio.map.eval.server.ThematicDotDensityParserException");
	}
	/**
	 * return a resume of this ThematicDotDensityParserException with the system default locale
	 */
	public String getResumeTest(String workspaceKey){
		Locale locale=Locale.getDefault();
		return getResumeTest(workspaceKey,locale);
	}

	/**
	 * return a resume of this ThematicDotDensityParserException with the given locale
	 */
	public String getResumeTest(String workspaceKey,Locale locale){
		PropertyResourceBundle prb=(PropertyResourceBundle) ResourceBundle.getBundle(
				"com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
		String s0=prb.getString("ThematicDotDensityParserException.resume0");
		// Result is "<count> <resume0 text>".
		return "" + new EvalUtil().nbrParserException(workspaceKey,"com.obbelio.map.eval.server.ThematicDotDensityParserException") +" "+s0;
	}
}
