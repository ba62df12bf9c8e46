/*
 * On any table event, loads the table at the given path through ServerTableFactory and, when it is
 * a PersistentTable, hands it to WorkspaceUtils.convert. The event name is not used, and any
 * failure is logged rather than passed to the caller.
 */
package com.obbelio.map.server;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.WorkspaceUtils;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Convertit une table ODBC persistante lors d'un evenement de table.
 * </p>
 */
public class ConvertODBCTableEventListener implements TableEventListener {
	private static Log log = LogFactory
			.getLog(ConvertODBCTableEventListener.class);

	/**
	 * @see com.obbelio.map.server.TableEventListener#dispatch(java.lang.String,
	 *      java.lang.String)
	 */
	public void dispatch(String eventName, String tablePath) {		
		try {
			Table table = new ServerTableFactory().createTable(new File(tablePath));
			if (table instanceof PersistentTable) {
				WorkspaceUtils.convert(table);
			}
		} catch (Exception ex) {
			log.error("Impossible de convertir la table ODBC",ex);
		}
	}
}
