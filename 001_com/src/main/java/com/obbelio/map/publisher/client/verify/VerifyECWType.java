/*
 * Collects the names of raster dependency files whose extension is ecw or sid, across each
 * RasterTable of the workspace. getFileExt supplies the extension that decides each file. The
 * result is a localized message with the names in place of {0}, or null when none match or the
 * check fails.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.Table;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyECWType extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyECWType.class);
	
	@Override
	public String verify() {
		try {
			// The bundle is loaded before the scan, so if it can't be found the check returns null
			// even when no raster would have matched.
			ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);
			String rasters = "";
			
			for (Table table : workspace.getTables()) {
				if (table instanceof RasterTable) {
					// Errors are caught per raster table, so a table whose dependencies can't be
					// listed is logged and the other tables are still scanned.
					try {
						File files[] = ((RasterTable)table).getAllFileDependencies();

						for (File file : files) {
							String ext = getFileExt(file);
							
							// Extensions are compared ignoring case, so map.ECW and map.sid are
							// both listed while a map.tab dependency is not.
							if (!ext.equalsIgnoreCase("tab")) {
								if (ext.equalsIgnoreCase("ecw") || ext.equalsIgnoreCase("sid")) {
									if (rasters.length() > 0) {
										rasters += ", ";
									}
									
									rasters += file.getName();
								}
							}
						}
					} catch (Exception e) {log.error("A file is missing",e);}
				}
			}
			
			if (rasters.length() > 0) {				
				String message = verifyConfig.getString("verifyECWType.message");
				return message.replace("{0}", rasters);
			} else {
				return null;
			}
		} catch (Exception e) {log.error("Unable to verify",e); return null;}
	}
	
	/**
	 * Returns everything after the last dot, so "a.v2.ecw" gives "ecw".
	 * A name without a dot gives "".
	 */
	private String getFileExt(File file) throws IOException {
		String filename = file.getName();
		if (filename.indexOf(".") == -1) {
			return "";
		}
		
		return filename.substring(filename.lastIndexOf(".") + 1);
	}
}
