/*
 * Shared names for the maintenance code: manifest keys, the folders and files that lay out an
 * update repository, the properties-log keys, and the two action values. Folder names end in
 * File.separator so a file name can be appended directly, giving files/newFiles/ on Unix-like
 * systems.
 */
package com.obbelio.map.system.maintenance;

import java.io.File;

public  class MaintenanceConstants
{

	public static final String BASE_VERSION_PROPERTY        = "baseVersion";

	public static final String VERSION_PROPERTY             = "version";
	
	/**
	 * Manifest key for the package name; MaintenanceHistory also looks for it with an underscore
	 * and language code added, such as name_fr.
	 */
	public static final String NAME_PROPERTY                = "name";
	
	/**
	 * Base name only: the _language suffix and .txt are added where the readme is looked up,
	 * giving Readme_fr.txt or Readme.txt.
	 */
	public static final String README_FILE_NAME             = "Readme";
	public static final String REPOSITORY_FOLDER_NAME       = "update"
	+ File.separator;
	
	public static final String NEW_FILES_REPOSITORY_NAME = "files"+File.separator+"newFiles"
			+ File.separator;
	public static final String DELETED_FILES_REPOSITORY_NAME = "files"+File.separator+"deletedFiles"
		+ File.separator;
	public static final String MODIFIED_FILES_REPOSITORY_NAME = "files"+File.separator+"modifiedFiles"
	+ File.separator;
	public static final String OLD_FILES_REPOSITORY_NAME = "files"+File.separator+"oldFiles"
			+ File.separator;
	public static final String SQL_FILES_REPOSITORY_NAME = "sql"
			+ File.separator;
	public static final String SQL_UPDATE_FILE_NAME = "update";
	public static final String SQL_ROLLBACK_FILE_NAME = "rollback";
	public static final String DELETE_FILE_NAME = "delete.txt";
	
	/**
	 * Uses a literal slash rather than File.separator, so unlike the folder names above it is the
	 * same on every platform.
	 */
	public static final String FILES_FOLDER_ZIP_FILE = "files/";
	
	public static final String UPDATE_LOG_FILE_NAME = "Update.properties";	

	public static final String ROLLBACK_LOG_FILE_NAME = "Rollback.properties";

	public static final String USER_LOG_PROPERTY = "User";
		
	public static final String ACTION_LOG_PROPERTY = "Action";

	public static final String DATE_LOG_PROPERTY = "Date";

	public static final String NEW_FILES_LOG_PROPERTY = "New Files";
	
	public static final String MODIFIED_FILES_LOG_PROPERTY = "Modified Files";
	
	public static final String DELETED_FILES_LOG_PROPERTY = "Deleted Files";
	
	public static final String OLD_FILES_LOG_PROPERTY = "Old Files";

    public static final String QUERIES_EXECUTED_LOG_PROPERTY = "Queries Executed";
    
    public static final String UPDATE_ACTION = "update";
    
    public static final String ROLLBACK_ACTION = "rollback";

}
