/*
 * Shared constants: bit flags that can be combined with OR, and the numeric ids of the publication
 * steps.
 */
package com.obbelio.map.publisher;

public interface PublisherUtils {
	
	public final static int EXIST = 1;
	public final static int DIFFERENT = 2;
	public final static int USE_SHAREDTABLE = 4;
	public final static int SHAREDTABLE = 8;
	public final static int SHAREDTABLE_RESTRICTION = 16;
	public final static int ACTION_SEND = 32;
	
	/**
	 * Step ids appear in dot-separated step lists such as 103.104.105.
	 */
	public final static int STEP_CHOOSE = 101;
	public final static int STEP_WORKSPACE_INFO = 102;
	public final static int STEP_TABLE_LIST = 103;
	public final static int STEP_TITLE = 104;
	public final static int STEP_OK = 105;
	
}
