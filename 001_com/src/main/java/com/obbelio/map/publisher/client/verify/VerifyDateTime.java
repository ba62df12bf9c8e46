/*
 * Lists by file name each workspace table that has a column of type datetime. It returns a
 * localized message with that list in place of {0}, or null when no table matches or the check
 * fails.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyDateTime extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyDateTime.class);
	
	@Override
	public String verify() {
		try {
			String tables = "";
			
			for (Table table : workspace.getTables()) {
				// A table whose column definitions can't be read, or that can't be cast to
				// PersistentTable, is logged, and the loop goes on to the next table.
				try {
					ColumnDefinition[] cds = table.getMapInfoTable().getColumnsDefinition();
					
					for (ColumnDefinition cd : cds) {
						// The type name is compared ignoring case, and a table's name is appended
						// once for each datetime column it has.
						if (cd.getType().equalsIgnoreCase("datetime")) {
							if (tables.length() > 0) {
								tables += ", ";
							}
							
							tables += ((PersistentTable)table).getFile().getName();
						}
					}
				} catch (Exception e) {log.error("Unable to retrieve column definition for a table",e);}
			}
			
			if (tables.length() > 0) {			
				ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);
				String message = verifyConfig.getString("verifyDateTime.message");
				return message.replace("{0}", tables);
			} else {
				return null;
			}	
		} catch (Exception e) {log.error("Unable to verify",e); return null;}
	}
}
