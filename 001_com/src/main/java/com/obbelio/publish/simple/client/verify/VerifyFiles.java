/*
 * Lists the canonical path of every dependency file of a persistent table that does not exist on
 * disk. It returns the localized message with these paths, or null when all files exist or the
 * check fails.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyFiles extends AbstractClientVerify {
	private static Log log=LogFactory.getLog(VerifyFiles.class);
	
	/**
	 * Checks if all tables are available locally 
	 */
	public String verify() {
		try {
			String files="";
			for(Table table:workspace.getTables()) {
			    if(table instanceof PersistentTable) {
			        PersistentTable ptable=(PersistentTable)table;
					for(File file:ptable.getAllFileDependencies()) {
						// Only persistent tables are checked; other tables contribute no files.
						if(!file.exists()) {
							if(files.length()>0) {
								files+=", ";
							}
							files+=file.getCanonicalPath();
						}
					}
				}
			}
			if(files.length()>0) {
				String message=verifyConfig.getString("verifyFiles.message");
				// The path list is used as a regex replacement, so backslashes and "$" must be
				// escaped. Where the separator is a backslash, the doubled separator is the regex
				// for one backslash, and each one is replaced by two so that replaceAll writes one
				// back.
				return message.replaceAll("[{]0[}]", files.replaceAll(java.io.File.separator+java.io.File.separator, "\\\\\\\\").replace("$", "\\$"));
			} else {
				return null;
			}
		} catch(Exception e) {
			log.error("Unable to verify",e);
			return null;
		}
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println("\\".replaceAll("\\\\","/"));
	}
}
