/*
 * Builds one list of paths that don't exist on disk, first from the workspace's tab files and then
 * from the file dependencies of each PersistentTable. It returns a localized message with that
 * list in place of {0}, or null when every file exists or the check fails.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.parser.wor.MapInfoTableUtils;

import java.io.File;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyFiles extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyFiles.class);
	
	@Override
	public String verify() {
		try {
			ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);
			String files = "";
			
			for (File file : workspace.getTabFiles()) {
			    // A relative tab path is resolved against the workspace path before its existence
			    // is tested.
			    if (!file.isAbsolute()) {
			        file = new File(new File(workspace.getPath()), file.toString());
			    }
			    
				String path = MapInfoTableUtils.verifyPathExtension(file.toString());
						
				if (!new File(path).exists()) {
					if (files.length() > 0) {
						files += ", ";
					}
					
					files += path;
				}
			}
			
			for (Table table : workspace.getTables()) {
				if (table instanceof PersistentTable) {
					PersistentTable ptable = (PersistentTable)table;
					// There is no per-table catch, so an exception while listing dependencies or
					// resolving a canonical path aborts the check and returns null.
					for (File file : ptable.getAllFileDependencies()) {
						if (!file.exists()) {
							if (files.length() > 0) {
								files += ", ";
							}
							
							files += file.getCanonicalPath();
						}
					}
				}
			}
			
			if (files.length() > 0) {
				String message = verifyConfig.getString("verifyFiles.message");
				// Where the separator is a backslash, each one is doubled and each $ is escaped,
				// because replaceAll treats both as special in its replacement. So C:\a\b goes in
				// as C:\\a\\b and appears in the message as C:\a\b.
				return message.replaceAll("[{]0[}]", files.replaceAll(File.separator + File.separator, "\\\\\\\\").replace("$", "\\$"));
			} else {
				return null;
			}
		} catch (Exception e) {log.error("Unable to verify",e); return null;}
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println("\\".replaceAll("\\\\", "/"));
	}
}
