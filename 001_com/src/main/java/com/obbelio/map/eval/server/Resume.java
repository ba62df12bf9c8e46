package com.obbelio.map.eval.server;

import java.util.Locale;

public interface Resume {
	/*
	 * Return the resume of test
	 */
	String toString();
	
	/*
	 * Return the resume of test in other locale
	 */
	String toString(Locale locale);	
}
