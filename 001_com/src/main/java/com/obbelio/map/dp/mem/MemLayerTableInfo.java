/*
 * Describes a memory table through the TableInfo interface using constant answers. Name,
 * coordinate system, column names, primary key info and bounds are null. Counts, indexes and types
 * are zero, and raster support is false.
 */
package com.obbelio.map.dp.mem;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;

public class MemLayerTableInfo implements TableInfo {

	private MemTableId memTableId;

	public MemLayerTableInfo(MemTableId memTableId) {
		super();
		this.memTableId = memTableId;
	}

	public String getName() throws Exception {
		return null;
	}

	public CoordSys getCoordSys() throws Exception {
		return null;
	}

	public int getColumnCount() throws Exception {
		// A zero count means a caller looping from 0 to the count reads no column names or types.
		return 0;
	}

	public String getColumnName(int index) throws Exception {
		return null;
	}

	public int getColumnIndex(String name) throws Exception {
		// Returns 0 for every name, whether or not such a column exists.
		return 0;
	}

	public int getColumnType(int index) throws Exception {
		return 0;
	}

	public int[] getPrimaryKeyInfo() throws Exception {
		return null;
	}

	public boolean hasRaster() throws Exception {
		return false;
	}

	public DoubleRect getBounds() throws Exception {
		return null;
	}
}
