package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;

/**
 * This is a base class for custom tables which are essentially a wrapper around
 * MapInfoTable and other tabular information.
 *  @uml.dependency   supplier="com.obbelio.map.om.access.managed.attribute"
 */
public class DataBindingPersistentTable
	extends DataBindingTable
	implements PersistentTable {

	protected long timestamp;

	/**
	 * Write the underlying table to file
	 * 
	 * @throws IOException
	 */
	public void write() throws IOException {
		// The timestamp is refreshed after writing so getCurrentness reflects this write.
		getMapInfoTable().writeTo(file);
		// File.lastModified returns 0 when the file does not exist.
		timestamp = file.lastModified();
	}

	/**
	 * Get the file associated with this table.
	 * 
	 * @return the file associated with this table.  May be null.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Set the file associated with this table.
	 * 
	 * @param file the abstract path to the file pointed to.
	 */
	public void setFile(File file) {
		this.file = file;
		// A null file throws NullPointerException here, and the timestamp is 0 if the file does
		// not exist yet.
		timestamp = file.lastModified();
	}

	/**
	 * Gets all files that this layer depends upon.
	 * 
	 * The list includes:
	 * 
	 * 1. The Tab File.
	 * 2. The 'GeoTable' named in the metadata.
	 * 3. The 'DataTable' named in the metadata.
	 * 
	 * @return the list of all files. 
	 */
	public File[] getAllFileDependencies() {
		return new File[] {
			getFile(),
			new File(getMetadata().get("\\KOREM\\JDBC\\GeoTable")),
			new File(getMetadata().get("\\KOREM\\JDBC\\DataTable")) };
	}

	/**
	 * Get the last modification time of the file, taken when the file was
	 * set or written.
	 * 
	 * @return the timestamp for the current layer.
	 */
	public long getCurrentness() {
		return timestamp;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof PersistentTable) {
			// Equality by File only, so two persistent tables pointing at the same path are equal
			// whatever their content.
			return file == null ? obj == this : file.equals(((PersistentTable)obj).getFile());
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return file == null ? super.hashCode() : file.hashCode();
	}
	/** The file associated with this table. */
	private File file;
}
