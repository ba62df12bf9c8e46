package com.obbelio.map.auth;

import java.security.Principal;

/**
 * It is used to store the principal for the request thread.
 */
public class ThreadCaller {
	
	public static ThreadLocal<Principal> threadLocalPrincipal = new ThreadLocal<Principal>();
	

}
