/*
 * Acts as a server-side context that hands out a lazily built table factory rooted at an optional
 * directory and holds a map of arbitrary attributes. It also reads column definitions for tables:
 * MITAB tables supply them from their parsed table, while other tables are loaded through a tab
 * loader and their table info is turned into definitions with MapInfo type names.
 */
package com.obbelio.map.om;

import com.obbelio.map.loader.TabLoaderFactory;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerContext implements Context,Cloneable, Serializable {
	private static Log log =
		LogFactory.getLog(ServerContext.class);

	public ServerContext(File directory){
		this.directory=directory;
	}

	public ServerContext(){
	}


	/**
	 * Built on first call and reused afterwards; clones share this factory because clone copies
	 * only the attribute map.
	 */
	public TableFactory getTableFactory(){
		if (lnkServerTableFactory==null)
			lnkServerTableFactory=new ServerTableFactory(directory);

		return lnkServerTableFactory;
	}

	public Object getAttribute(Object key){
		return attributes.get(key);
	}

	public void setAttribute(Object key, Object value){
		// Hashtable rejects null values, so a null value is treated as removing the key.
		if (value==null)
			attributes.remove(key);
		else
			attributes.put(key,value);
	}

	public ColumnDefinition[] getColumnDefinitions(Table table) throws Exception{
		if (table instanceof MITABTable)
			return table.getMapInfoTable().getColumnsDefinition();


		// Any table that is not a MITABTable must be a PersistentTable here, otherwise the cast
		// fails.
		log.info("getColumnDefinitions() table:"+((PersistentTable)table).getFile());

		FeatureLayer mLayer=TabLoaderFactory.createTabLoader(table).load(new MapJ(),"");

		TableInfo info =mLayer.getTableInfo();
		ColumnDefinition[] cdsLocal=new ColumnDefinition[info.getColumnCount()];
		for (int i=0;i<info.getColumnCount();i++)
			cdsLocal[i]=new ColumnDefinition(info.getColumnName(i), getStringType(info.getColumnType(i)), false);

		return cdsLocal;
	}


	// maps a column type code to its MapInfo type name
	private String getStringType(int type){
		if (type==7)
			return "char";
		if (type==9)
			return "decimal";
		if (type==5)
			return "float";
		if (type==4)
			return "integer";
		if (type==1)
			return "logical";
		if (type==8)
			return "date";
		if (type==6)
			return "float";
		if (type==3)
			return "smallint";

		// Codes not listed give null, which then becomes the column definition's type.
		return null;
	}



	public Workspace createWorkspace(){
		return ServerWorkspaceFactory.create();
	}


	private ServerTableFactory lnkServerTableFactory=null;
	private Hashtable attributes=new Hashtable();

	protected File directory=null;


	public Object clone() throws CloneNotSupportedException{
		ServerContext sc=(ServerContext)super.clone();
		sc.attributes=new Hashtable(attributes);
		return sc;
	}
}
