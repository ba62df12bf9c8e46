package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * One kind of parser exception recorded for a workspace. Unlike the thematic kinds, it carries
 * only a declaration and no layer name.
 */
public class View3DParserException extends AbstractParserException implements EvaluateForParserException{
	public View3DParserException(){
		
	}
	public View3DParserException(String declaration){
		this.declaration=declaration;
	}
	/**
	 * test if the View3DParserException exist
	 */
	public boolean showTest(String workspaceKey) {
		// Lookup is by fully qualified class name, so a rename must also update this string and
		// the bundle's ".class" entry.
		return new EvalUtil().parserExceptionExist(workspaceKey,"com.obbelio.map.eval.server.View3DParserException");
	}
	/**
	 * return a resume of this View3DParserException with the system default locale
	 */
	public String getResumeTest(String workspaceKey){
		Locale locale=Locale.getDefault();
		return getResumeTest(workspaceKey,locale);
	}

	/**
	 * return a resume of this View3DParserException with the given locale
	 */
	public String getResumeTest(String workspaceKey,Locale locale){
		PropertyResourceBundle prb=(PropertyResourceBundle) ResourceBundle.getBundle(
				"com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
		String s0=prb.getString("View3DParserException.resume0");
		// Result is "<count> <resume0 text>".
		return "" + new EvalUtil().nbrParserException(workspaceKey,"com.obbelio.map.eval.server.View3DParserException") +" "+s0;
	}
}
