package com.obbelio.map.eval.server;

import java.util.Locale;

public interface EvaluateForParserException {

	/*
	 * Verify if there the exception 
	 */
	boolean showTest(String workspaceKey);
	
	/*
	 * Gets the resume of test
	 */ 
	String getResumeTest(String workspaceKey);
	
	/*
	 * Gets the resume of test in other language
	 */
	String getResumeTest(String workspaceKey, Locale locale);

}
