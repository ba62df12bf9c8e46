/*
 * Lists the column names of a table, either all of them or only those whose column type equals a
 * given code, in column order.
 */
package com.obbelio.map.tools.hotlink;

import com.zalberio.dp.TableInfo;

import java.util.LinkedList;
import java.util.List;

public class TableFieldsCommand implements HotLinkString {

/**
 * Only columns whose type equals fieldType exactly are kept, so an unknown type code gives an
 * empty list.
 */
public List getAllFieldsName(TableInfo tableInfo, int fieldType) throws Exception {
	List fields = new LinkedList();
		int count = tableInfo.getColumnCount();
		for (int i = 0; i < count; i++) {
			if (tableInfo.getColumnType(i) == fieldType) {
				fields.add(tableInfo.getColumnName(i));
			}
		}
		return fields;
	}

	/**
	 * Recherche tous les noms de champs d'une table
	 * @return Liste des noms de champs.
	 */
	public List getAllFieldsName(TableInfo tableInfo) throws Exception {
		List fields = new LinkedList();
		int count = tableInfo.getColumnCount();
		for (int i = 0; i < count; i++) {
			fields.add(tableInfo.getColumnName(i));
		}
		
		return fields;
	}
}
