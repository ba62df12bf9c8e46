/*
 * Reports every table that has a column of type "datetime" (matched case-insensitively). It
 * returns the localized message with {0} replaced by the comma-separated table file names, or null
 * when no table matches or the check fails.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyDateTime extends AbstractClientVerify {
	private static Log log=LogFactory.getLog(VerifyDateTime.class);
	
	public String verify() {
		try {
			ColumnDefinition[] cds = null;
			String tables="";
			for(Table table:workspace.getTables()) {
				try {
					cds=table.getMapInfoTable().getColumnsDefinition();
					// A table with several datetime columns is listed once per column.
					for(ColumnDefinition cd:cds){
						if (cd.getType().equalsIgnoreCase("datetime")) {
							if(tables.length()>0) {
								tables+=", ";
							}
							// The cast throws for a table that is not persistent. That exception
							// is caught below, logged, and the table is skipped.
							tables+=((PersistentTable)table).getFile().getName();
						}
					}
				} catch (Exception e) {
					//no column definition
					log.error("Unable to retrieve column definition for a table",e);
				}
			}
			// An empty list means no datetime columns were found, and null signals that there is
			// nothing to report.
			if(tables.length()>0) {
				String message=verifyConfig.getString("verifyDateTime.message");
				return message.replace("{0}", tables);
			} else {
				return null;
			}
		} catch(Exception e) {
			log.error("Unable to verify",e);
			return null;
		}
	}

}
