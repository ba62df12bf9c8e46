/*
 * Holds one table of a publication batch: its name, a snapshot of the files it depends on, its
 * column definitions, label and thematic column subsets, an optional shared-table path, warnings
 * and a bit-flag status. Callers build it, add files and columns, and then OR flags into the
 * status. The is... predicates test those bits against constants inherited from PublisherUtils.
 * File data is kept as FileInfo records in insertion order, so getFilesCount and the index-based
 * getters all use one indexing.
 */
package com.obbelio.map.publisher.client;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.publisher.PublisherUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * This class represent an element of the publication batch.
 */
public class TableElement implements PublisherUtils{

	/**
	 * FileInfo records in the order addFiles accepted them; every index-based file getter reads
	 * this vector.
	 */
	protected Vector fileInfos = new Vector();

	/**
	 * A set of PublisherUtils flag bits; it starts with no bits set, so a fresh element reports
	 * isNew as true.
	 */
	protected int status = 0x00;
	protected String name = null;
	protected ColumnDefinition cols[] = null;
	protected String sharedTable = null;
	protected ColumnDefinition labelColumns[] = null;
	protected ColumnDefinition thematicColumns[] = null;

	protected Vector warnings = new Vector();

	/**
	 * Size and modification time are captured when the file is added, so later changes on disk
	 * don't alter them.
	 */
	protected class FileInfo {
		public File file = null;
		public long lastModified = -1;
		public long length = -1;

		public FileInfo(File file, long lastModified, long length) {
			this.file = file;
			this.lastModified = lastModified;
			this.length = length;
		}
	}

	public TableElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Files that don't exist at call time are skipped without error, and a null array throws
	 * NullPointerException. Each call appends, so the same file can be listed twice.
	 */
	public void addFiles(File _dependencies[]) throws IOException {
		for (int k = 0; k < _dependencies.length; k++) {
			if (_dependencies[k].exists()) {
				FileInfo fi =
					new FileInfo(
						_dependencies[k],
						_dependencies[k].lastModified(),
						_dependencies[k].length());
				fileInfos.addElement(fi);
			}
		}
	}

	public File[] getFiles() {
		Vector v = new Vector();
		for (int i = 0; i < fileInfos.size(); i++)
			v.addElement(((FileInfo) (fileInfos.elementAt(i))).file);
		File[] ff = new File[v.size()];
		v.copyInto(ff);
		return ff;
	}
    
	public ColumnDefinition[] getCols() {
                    return cols;
	}

	public void setCols(ColumnDefinition cols[]) {
		this.cols = cols;
	}

	public int getFilesCount() {
		return fileInfos.size();
	}

	public File getFile(int index) {
		return ((FileInfo) (fileInfos.elementAt(index))).file;
	}

	public long getLastModified(int index) {
		return ((FileInfo) (fileInfos.elementAt(index))).lastModified;
	}

	public long getLength(int index) {
		return ((FileInfo) (fileInfos.elementAt(index))).length;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
    
	public void setLabelColumns(ColumnDefinition columns[]) {
		labelColumns = columns;
	}
	public ColumnDefinition[] getLabelColumns() {
		return labelColumns;
	}
	public void setThematicColumns(ColumnDefinition columns[]) {
		thematicColumns = columns;
	}
	public ColumnDefinition[] getThematicColumns() {
		return thematicColumns;
	}
	public void setSharedTable(String sharedTable) {
		this.sharedTable = sharedTable;
	}

	public String getSharedTable() {
		return sharedTable;
	}

	public void addWarning(String warning) {
		warnings.addElement(warning);
	}

	public String getWarning(int index) {
		return (String) (warnings.elementAt(index));
	}

	public int getWarningsCount() {
		return warnings.size();
	}

	/**
	 * Sums the lengths recorded by addFiles, not the current sizes on disk; the result is 0 when
	 * there are no files.
	 */
	public long getTotalLength() {
		long l=0;
		for (int k=0; k<fileInfos.size(); k++)
			l+=((FileInfo)fileInfos.elementAt(k)).length;
		return l;
	}

	public boolean isDifferent() {
		// Each flag test needs every bit of its constant to be set, not just one of them.
		return (status&DIFFERENT)==DIFFERENT;
	}

	public boolean isExist() {
		return (status&EXIST)==EXIST;
	}

	/**
	 * An element is new only when neither the DIFFERENT bit nor the EXIST bit is set.
	 */
	public boolean isNew() {
		if (isDifferent())
			return false;
		if (isExist())
			return false;
		return true;
	}

	public boolean isUseSharedTable() {
		return (status&USE_SHAREDTABLE)==USE_SHAREDTABLE;
	}

	public boolean isSharedTableRestriction() {
		return (status&SHAREDTABLE_RESTRICTION)==SHAREDTABLE_RESTRICTION;
	}

	public boolean isShared() {
		return (status&SHAREDTABLE)==SHAREDTABLE;
	}

}
