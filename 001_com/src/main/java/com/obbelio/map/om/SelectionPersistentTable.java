/*
 * A selection table backed by a file on disk. write saves the MapInfo table to that file, and the
 * file's last-modified time is kept as the currentness value. setFile must come before write,
 * getAllFileDependencies or equals, because each of them dereferences the file.
 */
package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;

/**
 * @see Table
 */
public class SelectionPersistentTable extends SelectionTable
										implements PersistentTable {

  protected long timestamp;
  private File file;

  // ------------------------------------------------------------------------

  public void write() throws IOException {
    this.getMapInfoTable().writeTo(file);
    // Reading lastModified after the write keeps getCurrentness in step with the file just
    // written.
    timestamp = file.lastModified();
  }

  // ------------------------------------------------------------------------

  public File getFile() {
    return file;
  }

  // ------------------------------------------------------------------------

  public void setFile(File file) {
    this.file = file;
    // The timestamp is taken from the disk as soon as the file is attached, so currentness
    // reflects the existing file even before any write.
    this.timestamp = file.lastModified();
  }

  // ------------------------------------------------------------------------

  public File[] getAllFileDependencies() {
	// Drops the last four characters of the file name and appends "_pks.ser" in the same
	// directory. For example, "sel.TAB" gives "sel_pks.ser".
	File serFile = new File(this.getFile().getParent(),this.getFile().getName().substring(0,this.getFile().getName().toString().length()-4)+"_pks.ser");
	if(serFile.exists()) {
      return new File[] { getFile(),  serFile };
	}
	return new File[] { getFile() };
  }

  // ------------------------------------------------------------------------

  public long getCurrentness() {
    return timestamp;
  }

  // ------------------------------------------------------------------------

  public boolean equals(Object obj) {
    if (obj instanceof PersistentTable) {
      // Any two persistent tables with equal files are equal, whatever else differs.
      return file.equals(((PersistentTable)obj).getFile());
    }
    return super.equals(obj);
  }

  // ------------------------------------------------------------------------

}
