/*
 * Lists the files that belong with a table on disk. These are the table's own file and a data file
 * beside it, whose extension is DAT for native or linked tables and the table's type otherwise.
 * Map and id files are included when found, and an ind file when columns are indexed.
 */
package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MITABTable extends AbstractPersistentTable implements DataBindable,Serializable {
  private static final Log log = LogFactory.getLog(MITABTable.class);
  public File[] getAllFileDependencies() throws IOException {
    Vector vector = new Vector();
    vector.addElement(getFile());
	String type = "DAT";
	if(!getMapInfoTable().getType().equalsIgnoreCase("native") &&
	   !getMapInfoTable().getType().equalsIgnoreCase("linked"))
	   	type = getType();
	// Drops the last four characters, so a path ending "roads.tab" gives "roads"; a path shorter
	// than four characters throws.
	String filename = getFile().getPath().substring(0,getFile().getPath().length()-4);
	vector.addElement(new File(new File(filename+"."+type).getCanonicalPath()));
	// Map and id files are looked for when the data extension is DAT, or when getType() is DBF or
	// MDB. The lowercase name is tried first, and a missing file is left out.
	if(type.equalsIgnoreCase("DAT") ||
	   getType().equalsIgnoreCase("DBF") ||
		getType().equalsIgnoreCase("MDB"))
	{
		if(new File(filename+".map").exists())
			vector.addElement(new File(new File(filename+".map").getCanonicalPath()));
		else
		if(new File(filename+".MAP").exists())
			vector.addElement(new File(new File(filename+".MAP").getCanonicalPath()));

		if(new File(filename+".id").exists())
			vector.addElement(new File(new File(filename+".id").getCanonicalPath()));
		else
		if(new File(filename+".ID").exists())
			vector.addElement(new File(new File(filename+".ID").getCanonicalPath()));
	}
	// The ind file is added without checking that it exists.
	if(getMapInfoTable().getIndexedColumns()!=null &&  getMapInfoTable().getIndexedColumns().length>0)
		vector.addElement(new File(new File(filename+".ind").getCanonicalPath()));
    File[] files = new File[vector.size()];
    vector.copyInto(files);
    return files;
  }
  /**
    * Returns the name of the default tab loader (normally the loader that has been used
    * to load this table).
    * @return the name of the corresponding loader.
    */
   public String getDefaultTabLoaderName()
   {
     return "com.obbelio.map.loader.MITABTabLoader";
   }
}
