package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * One kind of parser exception recorded for a workspace. An instance carries the layer name and
 * the declaration involved. The other methods query what EvalUtil stored for a workspace key.
 */
public class TemporaryColumnParserException extends AbstractParserException implements EvaluateForParserException{
	public TemporaryColumnParserException(){
		
	}
	public TemporaryColumnParserException(String layerName,String declaration){
		this.layerName=layerName;
		this.declaration=declaration;
	}
	/**
	 * test if the TemporaryColumnParserException exist
	 */
	public boolean showTest(String workspaceKey) {
		// Lookup is by fully qualified class name, so moving or renaming this class also requires
		// changing this string and the matching ".class" entry in the bundle.
		return new EvalUtil().parserExceptionExist(workspaceKey,"com.obbelio.map.eval.server.TemporaryColumnParserException");
	}
	/**
	 * return a resume of this TemporaryColumnParserException with the system default locale
	 */
	public String getResumeTest(String workspaceKey){
		Locale locale=Locale.getDefault();
		return getResumeTest(workspaceKey,locale);
	}

	/**
	 * return a resume of this TemporaryColumnParserException with the given locale
	 */
	public String getResumeTest(String workspaceKey,Locale locale){
		PropertyResourceBundle prb=(PropertyResourceBundle) ResourceBundle.getBundle(
				"com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
		String s0=prb.getString("TemporaryColumnParserException.resume0");
		// Result is "<count> <resume0 text>".
		return "" + new EvalUtil().nbrParserException(workspaceKey,"com.obbelio.map.eval.server.TemporaryColumnParserException") +" "+s0;
	}
}
