/*
 * A parser-error entry for SQL requests that holds a declaration. It reports, through EvalUtil,
 * whether the workspace's parserErrorList has an id whose .name is this class's fully qualified
 * name, and builds a localized summary with the count of such ids.
 */
package com.obbelio.map.eval.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class RequestSQLParserException extends AbstractParserException  implements EvaluateForParserException{

	public RequestSQLParserException() {		
	}
	
	public RequestSQLParserException(String declaration) {		
		this.declaration=declaration;
	}		
	
	public boolean showTest(String workspaceKey) {		
	    return new EvalUtil().parserExceptionExist(workspaceKey,"com.obbelio.map.eval.server.RequestSQLParserException");		
	}
	
	/**
	 * Uses the JVM default locale.
	 */
	public String getResumeTest(String workspaceKey){
		Locale locale = Locale.getDefault();
		return getResumeTest(workspaceKey,locale);
	}
	
	/*
	 * Return the resume of test
	 * workspaceKey = workspace key
	 */
	public String getResumeTest(String workspaceKey ,Locale locale) {
		int nbrExc;	
		String s0;						
		s0 = null;
		PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle("com.obbelio.map.eval.server.WorkspaceEvaluator",locale);							
		s0 = prb.getString("RequestSQLParserException.resume0");
		nbrExc = new EvalUtil().nbrParserException(workspaceKey, "com.obbelio.map.eval.server.RequestSQLParserException");	
		// Example: one matching entry gives "1 " followed by the RequestSQLParserException.resume0
		// text. A missing list gives 0.
		return ""+nbrExc+" "+s0;
	}
}
