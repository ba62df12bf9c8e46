/*
 * French variant: after the parent parses the default file, this one parses mapinfow_fr.prj into
 * the same table.
 */
package com.obbelio.map.util;

public class CoordSysBundle_fr extends CoordSysBundle {

	public CoordSysBundle_fr() {

		// Entries already loaded from the default file keep their wrappers; the order list is
		// replaced by the one from the French file.
		MAPINFO_PRJ = "mapinfow_fr.prj";
		try {
			this.parse();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
}
