package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.Table;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyECWType extends AbstractClientVerify {
	private static Log log=LogFactory.getLog(VerifyECWType.class);
	
	/**
	 * Checks if a table with raster image has an ECW or SID file
	 */
	public String verify() {
		try {
			String rasters="";
			for(Table table:workspace.getTables()) {
				if(table instanceof RasterTable) {
					try {
						File[] files=((RasterTable)table).getAllFileDependencies();
						for(File file:files) {
							String ext=getFileExt(file);
							// The extension is everything after the last dot, so "img.v1.ecw" matches.
							if(!ext.equalsIgnoreCase("tab")&&(ext.equalsIgnoreCase("ecw")||ext.equalsIgnoreCase("sid"))) {
								if(rasters.length()>0) {
									rasters+=", ";
								}
								rasters+=file.getName();
							}
						}
					} catch(Exception e) {
						//manage by other verify
						log.error("A file is missing",e);
					} 
				}
			}
			if(rasters.length()>0) {
				String message=verifyConfig.getString("verifyECWType.message");
				return message.replace("{0}", rasters);
			} else {
				return null;
			}
		} catch(Exception e) {
			log.error("Unable to verify",e);
			return null;
		}
	}

}
