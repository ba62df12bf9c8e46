/*
 * Extends the library's XY table description helper, forwarding every constructor's arguments
 * unchanged to the superclass. It always reports itself as an XY table. Its copies are built
 * through its own copy constructor, so a copy keeps this subclass type.
 */
package com.obbelio.map.dp.jdbc.xy;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;

public class XYTableDescHelper extends com.zalberio.dp.jdbc.xy.XYTableDescHelper {

	/**
	 * Copy constructor used by getCopy; the source is typed as this subclass rather than the
	 * library base class.
	 */
	public XYTableDescHelper(XYTableDescHelper dbTableDescHelper) {
		super(dbTableDescHelper);
	}

	public XYTableDescHelper(String tableName, String ownerName,
			boolean bUseQuotes, String xColumn, String yColumn,
			String renditionColumn, RenditionType renditionType,
			String labelRenditionColumn, RenditionType labelRenditionType,
			String[] idColumns, CoordSys coordSys) {
		super(tableName, ownerName, bUseQuotes, xColumn, yColumn,
				renditionColumn, renditionType, labelRenditionColumn,
				labelRenditionType, idColumns, coordSys);
	}

	/**
	 * Query-based variant: rows come from the given query text instead of a named table and owner.
	 */
	public XYTableDescHelper(String query, String[] idColumns, String xColumn,
			String yColumn, String renditionColumn,
			RenditionType renditionType, String labelRenditionColumn,
			RenditionType labelRenditionType, CoordSys coordSys) {
		super(query, idColumns, xColumn, yColumn, renditionColumn, renditionType,
				labelRenditionColumn, labelRenditionType, coordSys);
	}

	public XYTableDescHelper(String tableName, String ownerName, boolean bUseQuotes) {
		super(tableName, ownerName, bUseQuotes);
	}
	
	public boolean isXY() {
		return true;
	}

	/**
	 * Builds the copy through the copy constructor so the result is still an instance of this
	 * class and isXY keeps returning true.
	 */
	public DBTableDescHelper getCopy(){
		return new XYTableDescHelper(this);
	}
}
