/*
 * Matches local table elements to remote ones by lower-cased name, appending ".tab" when it is
 * absent. Each matched local element gets status bits from the comparison, and the remote tables
 * with no local match are recorded. Results go to the context as unusedRemoteTableElements (an
 * array) and remoteTableElementsHashtable (local element to remote element). A side whose
 * modification times are all multiples of 2000 ms counts as imprecise, and then times are compared
 * at 100-second rather than 1-second resolution. Unmatched local elements keep their status.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.publisher.PublisherUtils;
import com.obbelio.map.publisher.client.RemoteTableElement;
import com.obbelio.map.publisher.client.TableElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TableElementsComparatorAction extends AbstractAction {
	/**
	 * Both flags are reset at the start of every execute and read later by convert.
	 */
	private boolean impreciseRemoteFileSystem = true;

	private boolean impreciseFileSystem = true;

	public void execute() throws Exception {
		impreciseRemoteFileSystem = true;
		impreciseFileSystem = true;
		RemoteTableElement remoteTableElements[] = (RemoteTableElement[]) context
				.getAttribute("remoteTableElements");
		TableElement local[] = (TableElement[]) context
				.getAttribute("tableElements");
		Hashtable remoteHash = new Hashtable();
		Hashtable remoteTableElementsHashtable = new Hashtable();
		String name = null;
		for (int i = 0; i < remoteTableElements.length; i++) {
			name = remoteTableElements[i].getName().toLowerCase();
			// indexOf rather than a suffix test: "Roads" becomes "roads.tab" and matches
			// "ROADS.TAB", while "roads.tab.bak" is left as it is.
			if (name.indexOf(".tab") == -1) {
				name += ".tab";
			}
			remoteHash.put(name, remoteTableElements[i]);
			for (int j = 0; j < remoteTableElements[i].getFilesCount(); j++) {
				// A single time that is not a multiple of 2000 marks the side as precise, for
				// example 1000 % 2000 = 1000; a side with no files stays imprecise.
				if (remoteTableElements[i].getLastModified(j) % 2000 != 0) {
					impreciseRemoteFileSystem = false;
				}
			}
		}

		for (int i = 0; i < local.length; i++) {
			for (int j = 0; j < local[i].getFilesCount(); j++) {
				if (local[i].getFile(j).lastModified() % 2000 != 0) {
					impreciseFileSystem = false;
				}
			}
		}

		for (int i = 0; i < local.length; i++) {
			name = local[i].getName().toLowerCase();
			if (name.indexOf(".tab") == -1) {
				name += ".tab";
			}
			RemoteTableElement remoteTableElement = (RemoteTableElement) remoteHash
					.get(name);
			if (remoteTableElement != null) {
				compare(local[i], remoteTableElement);
				remoteTableElementsHashtable.put(local[i], remoteTableElement);
				// Removing the match means a second local element with the same key finds nothing,
				// and the matched remote table is not reported as unused.
				remoteHash.remove(name);
			}
		}

		Vector vector = new Vector();
		// Hashtable key order is unspecified, so the order of the unused array is not stable.
		Enumeration en = remoteHash.keys();
		while (en.hasMoreElements()) {
			vector.addElement(remoteHash.get(en.nextElement()));
		}

		RemoteTableElement unusedRemoteTableElements[] = new RemoteTableElement[vector
				.size()];
		vector.copyInto(unusedRemoteTableElements);
		context.setAttribute("unusedRemoteTableElements",
				unusedRemoteTableElements);
		context.setAttribute("remoteTableElementsHashtable",
				remoteTableElementsHashtable);		
	}

	private void compare(TableElement tableElement,
			RemoteTableElement remoteTableElement) {
		int status = PublisherUtils.EXIST;
		// Clearing ACTION_SEND makes the starting value "exists, not to be sent"; only the
		// branches below add it back.
		status &=(~PublisherUtils.ACTION_SEND);
		if (remoteTableElement.getShared()) {
			status |= PublisherUtils.SHAREDTABLE;
			if (isSharedTableColumnsRestriction(tableElement,
					remoteTableElement)) {
				// Column mismatch with a shared remote table ends with SHAREDTABLE and
				// SHAREDTABLE_RESTRICTION and no ACTION_SEND, so its files are not sent.
				status |= PublisherUtils.SHAREDTABLE_RESTRICTION;
				tableElement.setStatus(status);
				return;
			}
		}
		if (remoteTableElement.getUseShared()) {
			// Using a shared table discards the EXIST and SHAREDTABLE bits; the final status is
			// USE_SHAREDTABLE plus ACTION_SEND.
			status = 0;
			status |= PublisherUtils.USE_SHAREDTABLE;
			tableElement.setSharedTable(remoteTableElement.getSharedTable());
			tableElement.setStatus(status);
			status |=PublisherUtils.ACTION_SEND;
			tableElement.setStatus(status);
			return;
		}
		// Otherwise the status is EXIST, plus SHAREDTABLE for a compatible shared table, plus
		// DIFFERENT and ACTION_SEND when any file differs.
		if (isFilesChanged(tableElement, remoteTableElement)) {
			status |= PublisherUtils.DIFFERENT;
			status |=PublisherUtils.ACTION_SEND;
		}
		tableElement.setStatus(status);
	}

	private boolean isSharedTableColumnsRestriction(
			TableElement tableElement, RemoteTableElement remoteTableElement) {
		// Returns true when the column counts differ. It also returns true when some remote column
		// has no local column with both the same name and the same type.
		boolean ok = true;
		ColumnDefinition cds1[] = tableElement.getCols();
		ColumnDefinition cds2[] = remoteTableElement.getCols();
		if (cds1.length == cds2.length) {
			for (int i = 0; i < cds2.length; i++) {
				boolean found = false;
				for (int j = 0; j < cds1.length; j++) {
					// Names and types are compared exactly, so the case of a column name matters.
					if (cds2[i].getName().equals(cds1[j].getName())
							&& cds2[i].getType().equals(cds1[j].getType())) {
						found = true;
					}
				}
				if (!found) {
					ok = false;
					break;
				}
			}
		} else {
			ok = false;
		}
		return !ok;
	}

	private boolean isFilesChanged(TableElement tableElement,
			RemoteTableElement remoteTableElement) {
		// Different file counts mean changed, which also catches extra remote files that the name
		// search below would miss.
		if (tableElement.getFilesCount() != remoteTableElement.getFilesCount()) {
			return true;
		}
		for (int i = 0; i < tableElement.getFilesCount(); i++) {
			boolean found = false;
			for (int j = 0; j < remoteTableElement.getFilesCount(); j++) {
				if (tableElement.getFile(i).getName().equals(
						remoteTableElement.getFile(j).getName())) {
					found = true;
					// .tab files are compared by time only; every other file is compared by time
					// and length.
					if (tableElement.getFile(i).getName().toLowerCase().endsWith(
							".tab")) {
						if (convert(tableElement.getLastModified(i)) != convert(remoteTableElement
								.getLastModified(j))) {
							return true;
						}
					} else {
						if ((convert(tableElement.getLastModified(i)) != convert(remoteTableElement
								.getLastModified(j)))
								|| (tableElement.getLength(i) != remoteTableElement
										.getLength(j))) {
							return true;
						}
					}
				}					
			}				
			// A local file with no remote file of exactly the same name, compared
			// case-sensitively, counts as changed.
			if (!found) {				
				return true;
			}
		}
		return false;
	}

	private long convert(long time) {
		if (impreciseRemoteFileSystem || impreciseFileSystem) {
			// At 100-second resolution 1,234,567 ms gives 12, and at 1-second resolution it gives
			// 1235. Times of 1,249,999 and 1,250,001 still differ, as 12 and 13, because they fall
			// on either side of the rounding boundary.
			return Math.round(time / 100000.0);
		} else {
			return Math.round(time / 1000.0);
		}
	}
}
