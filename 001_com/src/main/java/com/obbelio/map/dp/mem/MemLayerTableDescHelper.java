/*
 * Table description for an in-memory layer that carries only its MemTableId. Every descriptive
 * getter returns null: table name, spatial and rendition columns, rendition types, coordinate
 * system and primary key columns. Consumers of this helper receive null for each.
 */
package com.obbelio.map.dp.mem;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.util.TableDescHelperImpl;

public class MemLayerTableDescHelper extends TableDescHelperImpl {

	private MemTableId memTableId; 

	public MemLayerTableDescHelper(MemTableId memTableId) {

		this.memTableId = memTableId;		
	}

	public MemTableId getMemTableId() {
		return memTableId;
	}
	
	public String getTableName() {
		return null;
	}

	public String getSpatialColumn() {
		return null;
	}

	public String getRenditionColumn() {
		return null;
	}

	public RenditionType getRenditionType() {
		return null;
	}

	public String getLabelRenditionColumn() {
		return null;
	}

	public RenditionType getLabelRenditionColumnType() {
		return null;
	}

	public CoordSys getCoordSys() {
		return null;
	}

	public String[] getPrimaryKeyColumns() {
		return null;
	}	
}
