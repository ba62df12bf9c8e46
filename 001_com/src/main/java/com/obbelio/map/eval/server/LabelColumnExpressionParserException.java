/*
 * A parser-error entry for label column expressions that holds a layer name and a declaration. It
 * reports whether the workspace's parserErrorList names this error and how many times. Both
 * answers come from EvalUtil, which matches each listed id's .name entry against this class's
 * fully qualified name.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class LabelColumnExpressionParserException extends AbstractParserException implements EvaluateForParserException  {

	public LabelColumnExpressionParserException() {		
	}
	
	public LabelColumnExpressionParserException(String layerName, String declaration) {
		this.layerName=layerName;
		this.declaration=declaration;
	}	

	public boolean showTest(String workspaceKey) {		
	    return new EvalUtil().parserExceptionExist(workspaceKey,"com.obbelio.map.eval.server.LabelColumnExpressionParserException");		
	}
		
	public String getResumeTest(String workspaceKey){
		Locale locale = Locale.getDefault();
		return getResumeTest(workspaceKey,locale);
	}
	
	public String getResumeTest(String workspaceKey ,Locale locale) {
		int nbrExc;	
		String s0;						
		s0 = null;
		// The bundle is looked up on every call; getBundle throws MissingResourceException if it
		// is absent.
		PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator",locale);							
		s0 = prb.getString("LabelColumnExpressionParserException.resume0");
		nbrExc = new EvalUtil().nbrParserException(workspaceKey, "com.obbelio.map.eval.server.LabelColumnExpressionParserException");	
		// Example: two matching entries give "2 " followed by the localized resume0 text. A
		// missing file or list gives a count of 0.
		return ""+nbrExc+" "+s0;
	}
	
}
