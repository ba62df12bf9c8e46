/*
 * Persistent table for shapefile data: construction sets the MapInfo type to "ShapeFile", and it
 * names ShapeTabLoader as its default loader. Its main work is listing the files that make up the
 * table: the .tab itself, then the .shp, .shx and .dbf, plus .sbx, .sbn and .prj where they exist.
 * The list is built once and kept in a field for later calls.
 */
package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class ShapeTable extends AbstractPersistentTable{
	public ShapeTable(){
		super();
		getMapInfoTable().setType("ShapeFile");
	}

	public String getTypeCharSet(){
		return getMapInfoTable().getTypeCharset();
	}

	public File[] getAllFileDependencies() throws IOException{
		// Computed once; files that appear later, or a changed specified path, are not picked up.
		if (files!=null)
			return files;

		Vector vector=new  Vector();
		vector.addElement(getFile());//.tab

		// Drops the last four characters, the ".tab" extension: /data/roads.tab gives /data/roads.
		String filename=getFile().getPath().substring(0,getFile().getPath().length()-4);//without the .tab

		String prefix=filename;//file path without extension
		// A file path given inside the table overrides the prefix; a relative one is resolved
		// against the .tab's directory, so "roads.shp" next to /data/roads.tab gives /data/roads.
		if (getMapInfoTable().getSpecifiedFilePath()!=null){
			if (new File(getMapInfoTable().getSpecifiedFilePath()).isAbsolute())
				prefix=new File(getMapInfoTable().getSpecifiedFilePath()).getCanonicalPath();
			else
				prefix=new File(new File(getFile().getParent()),getMapInfoTable().getSpecifiedFilePath()).getCanonicalPath();
			prefix=prefix.substring(0,prefix.length()-4);//without the extension
		}

		// The lowercase extension is preferred; if it is absent the uppercase file is added
		// whether or not it exists, so these three entries are always present.
		vector.addElement(new File(prefix+".shp").exists()?
		  new File(prefix+".shp"):
		  new File(prefix+".SHP"));//shapefile

		vector.addElement(new File(prefix+".shx").exists()?
		  new File(prefix+".shx"):
		  new File(prefix+".SHX"));//index

		vector.addElement(new File(prefix+".dbf").exists()?
		  new File(prefix+".dbf"):
		  new File(prefix+".DBF"));//db


		// Optional companions are added only when either case exists, lowercase first.
		if (new File(prefix+".sbx").exists() ||
			new File(prefix+".SBX").exists())
			vector.addElement(new File(prefix+".sbx").exists()?
			  new File(prefix+".sbx"):
			  new File(prefix+".SBX"));//sbx


		if (new File(prefix+".sbn").exists() ||
			new File(prefix+".SBN").exists())
			vector.addElement(new File(prefix+".sbn").exists()?
			  new File(prefix+".sbn"):
			  new File(prefix+".SBN"));//sbn


		if (new File(prefix+".prj").exists() ||
			new File(prefix+".PRJ").exists())
			vector.addElement(new File(prefix+".prj").exists()?
			  new File(prefix+".prj"):
			  new File(prefix+".PRJ"));//prj


		files=new  File[vector.size()];
		vector.copyInto(files);

		return  files;
	}

	public String getDefaultTabLoaderName(){
   	    return "com.obbelio.map.loader.ShapeTabLoader";
	}

	private File[] files=null;
}
