/*
 * Resolves a table file to one canonical absolute path and returns a table for it, reusing a
 * cached table while its currentness still equals the file's last-modified time. Otherwise it
 * opens the file as a MapInfoTable, looks up an implementation class in the types resource bundle
 * by the lowercased table type, and fills a new instance with the file and parsed table. The cache
 * is static, so all factory instances share it, and a daemon timer drops entries whose files are
 * gone. A missing file yields an uncached MissingTable instead of an exception.
 */
package com.obbelio.map.om;

import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.parser.wor.MapInfoTableUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerTableFactory implements TableFactory{
	private static Log log =
		LogFactory.getLog(ServerTableFactory.class);

	private static ResourceBundle bundle= ResourceBundle.getBundle("com.obbelio.map.om.types");

	public ServerTableFactory(){
		this(null);
	}

	public ServerTableFactory(File directory){
		this.directory=directory;
	}


	protected MapInfoTable getMapInfoTable(File file) throws Exception{
		MapInfoTable mapInfoTable=new MapInfoTable();
		mapInfoTable.open(file);

		return mapInfoTable;
	}


	public Table createTable(File file) throws Exception{
		try{
			// A relative path is resolved against the configured directory; with the no-argument
			// constructor that directory is null, and File then resolves against the working
			// directory.
			if (!file.isAbsolute())
				file = new File(directory,file.toString());

			// The extension is checked on the canonical path, then the result is canonicalized
			// again, so the same table always maps to one cache key.
			file=new File(MapInfoTableUtils.verifyPathExtension(file.getCanonicalPath()));
			file=new File(file.getCanonicalPath());


			// Lookup, reading and storing run under one lock, so two threads cannot both read the
			// same file and overwrite each other's entry.
			synchronized(tables){
				if (tables.get(file)!=null){
					PersistentTable table=(PersistentTable)tables.get(file);
					// If the file changed since it was read, the stale entry is replaced below.
					if (table.getCurrentness()==file.lastModified())
						return table;
				}

				Table table = readTable(file);
				tables.put(file,table);

				return table;
			}
		}
		catch (FileNotFoundException e){
			log.debug("File not found : "+file);
			MissingTable mt=new MissingTable();
			mt.setFile(file);
			return mt;
		}
	}


	public Table readTable(File file) throws Exception{
		MapInfoTable mapInfoTable=getMapInfoTable(file);

		// For example, type "ShapeFile" is looked up under the key "shapefile"; the named class
		// must have a public no-argument constructor.
		String classString=bundle.getString(mapInfoTable.getType().toLowerCase());

		Class clazz=getClass().getClassLoader().loadClass(classString);

		PersistentTable table=(PersistentTable)clazz.newInstance();
		table.setFile(mapInfoTable.getFile());
		table.setMapInfoTable(mapInfoTable);

		return table;
	}


	private File directory=null;
	private static Map tables=
		Collections.synchronizedMap(new HashMap());


	static {
		// Daemon timer, so it does not keep the JVM alive; the first run is after 36,000,000 ms
		// (10 hours), then every 10 hours.
		new Timer(true).schedule(new TimerTask(){
				public void run(){
					cleanReferences();
				}
			},36000000,36000000);
	}

	private static void cleanReferences(){
		log.info("cleanReferences() tables cache size="+tables.size());
		synchronized (tables){
			// Keys are copied first so entries can be removed without iterating the live key set.
			File[] files=(File[])(tables.keySet().toArray(new File[0]));
			for (int i=0;i<files.length;i++){
				if (!files[i].exists())
					tables.remove(files[i]);
			}
		}
	}

}
