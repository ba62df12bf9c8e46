/*
 * Records a thematic column-expression parser problem for a layer. For a given workspace, it
 * reports through EvalUtil whether such problems were recorded and how many, keyed by this class's
 * fully qualified name.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ThematicColumnExpressionParserException extends AbstractParserException implements EvaluateForParserException{
	public ThematicColumnExpressionParserException(){
		
	}
	/**
	 * Stores the layer name and the offending declaration in the fields inherited from
	 * AbstractParserException.
	 */
	public ThematicColumnExpressionParserException(String layerName,String declaration){
		this.layerName=layerName;
		this.declaration=declaration;
	}
	/**
	 * test if the ThematicColumnExpressionParserException exist
	 */
	public boolean showTest(String workspaceKey) {
		return new EvalUtil().parserExceptionExist(workspaceKey,"com.obbelio.map.eval.server.ThematicColumnExpressionParserException");
	}
	/**
	 * return a resume of this ThematicColumnExpressionParserException with the system default locale
	 */
	public String getResumeTest(String workspaceKey){
		Locale locale=Locale.getDefault();
		return getResumeTest(workspaceKey,locale);
	}

	/**
	 * return a resume of this ThematicColumnExpressionParserException with the given locale
	 */
	public String getResumeTest(String workspaceKey,Locale locale){
		PropertyResourceBundle prb=(PropertyResourceBundle) ResourceBundle.getBundle(
				"com.obbelio.map.eval.server.WorkspaceEvaluator",locale);
		String s0=prb.getString("ThematicColumnExpressionParserException.resume0");
		// The leading "" turns the numeric count into string concatenation, giving for example "3
		// <resume0>".
		return "" + new EvalUtil().nbrParserException(workspaceKey,"com.obbelio.map.eval.server.ThematicColumnExpressionParserException") +" "+s0;
	}
}
