/*
 * Builds Table objects from files: each file is opened as a MapInfoTable, then the PersistentTable
 * class named for its type in a resource bundle is instantiated. Files in an encoding the client
 * cannot read are sent to the server for conversion and reread as UTF8.
 */
package com.obbelio.publish.simple.client;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableFactory;
import com.obbelio.map.parser.wor.MapInfoTable;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientTableFactory implements TableFactory
{
	private static final Log log = LogFactory.getLog(ClientTableFactory.class);
	private Applet applet = null;
    private File directory = null;

	public ClientTableFactory(Applet applet, File directory)
	{
		this.applet = applet;
		this.directory = directory;
	}
	
	protected MapInfoTable getMapInfoTable(File file) throws Exception
	{
	    if(!file.isAbsolute())
		{
	        // With a null directory the result is the same relative file.
	        file = new File(directory, file.toString());
		}
		MapInfoTable mapInfoTable = new MapInfoTable();
		try
		{
			mapInfoTable.open(file);
		}
		catch(UnsupportedEncodingException exc)
		{
			log.error(exc);
			// Rereads the raw bytes from the file the table resolved, sends them to the server,
			// and opens the returned stream as UTF8.
			FileInputStream fis = new FileInputStream(mapInfoTable.getFile());

			try
			{
				mapInfoTable.open(
					PublishUtils.convertFileToUnicode(
						applet,
						fis,
						mapInfoTable.getCharset()), "UTF8");
			}
			finally
			{
				fis.close();
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		return mapInfoTable;
	}

	public Table createTable(File file) throws Exception
	{
		MapInfoTable mapInfoTable = getMapInfoTable(file);
	
		ResourceBundle bundle = ResourceBundle.getBundle("com.obbelio.map.om.types");
		// The type is lowercased to form the key; a missing key throws MissingResourceException.
		String clazz = bundle.getString(mapInfoTable.getType().toLowerCase());
	
		Class aclass = getClass().getClassLoader().loadClass(clazz);
		// The named class needs an accessible no-argument constructor and must be a
		// PersistentTable, or a ClassCastException follows.
		PersistentTable table = (PersistentTable)aclass.newInstance();
		table.setFile(mapInfoTable.getFile());
		table.setMapInfoTable(mapInfoTable);
		return table;
	}
}
