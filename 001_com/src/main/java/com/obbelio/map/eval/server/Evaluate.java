package com.obbelio.map.eval.server;

import com.obbelio.map.om.Workspace;

import java.util.Properties;

public interface Evaluate { 
	/*
	 * Make the test
	 */
	public void evaluate(Workspace wks) throws Exception;
	/* 
	 * Gets the resume of tests
	 */
	public Resume getResume(Properties properties);
}
