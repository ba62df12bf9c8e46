/*
 * Wraps a file as a persistent table whose type is "Unsupported". It reports no dependent files at
 * all.
 */
package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;

public class UnsupportedTable extends AbstractPersistentTable {

	public UnsupportedTable(File file) {
		getMapInfoTable().setType("Unsupported");
		setFile(file);
	}

	@Override
	public File[] getAllFileDependencies() throws IOException {
		return new File[0];
	}
	
}
