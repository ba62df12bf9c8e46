package com.obbelio.map.ws.util.digester;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.util.LinkedList;
import java.util.Vector;

public class DigesterTableInfo {
	public String name;
	public String srsName;
	public LinkedList columns = new LinkedList();
	/**
	 * Kept as text, defaulting to "false", and set through setHasRaster.
	 */
	public String hasRaster = "false";
	

	/**
	 * Helps to set the tableInfo name
	 * @param name
	 */
	public void setName( String name ) {
		this.name = name;
	}
	

	public String getName() {
		return name;
	}

	/**
	 * Helps to set the coordSysCode
	 * @param coordSysCode
	 */
	public void setCoordSysCode( String coordSysCode ) {
		// Code and code space may arrive in either order, and both orders end as codeSpace:code,
		// for example "EPSG:4326".
		if( srsName == null )
			srsName = coordSysCode;
		else
			srsName = srsName + ":" + coordSysCode;
	}

	
	/**
	 * Helps to set the coordSysCodeSpace
	 * @param coordSysCodeSpace
	 */
	public void setCoordSysCodeSpace( String coordSysCodeSpace ) {
		// Prepends, so the code space always stays in front of the code.
		if( srsName == null )
			srsName = coordSysCodeSpace;
		else
			srsName = coordSysCodeSpace + ":" + srsName;
	}

	/**
	 * Helps to get a CoordSys object based on the srsname
	 * @return
	 */
	public CoordSys getCoordSys() {
		return CoordSysXMLCreator.createCoordSys(srsName);
	}


	
	public String getHasRaster() {
		return hasRaster;
	}


	public void setHasRaster(String hasRaster) {
		this.hasRaster = hasRaster;
	}


	public void addAttribute( DigesterAttribute att ) {
		columns.add( att );
	}
	

	public LinkedList getColumns() {
		return columns;
	}
	
	
	public String[] getColumnsName() {
		String[] names = new String[columns.size()];
		DigesterAttribute tuple = null;

		for( int i=0; i<columns.size(); i++ ) {
			tuple = (DigesterAttribute)columns.get(i);
			names[i] = tuple.getName();
		}
		return names;
	}
	
	public int[] getColumnsType() {
		int[] types = new int[columns.size()];
		DigesterAttribute tuple = null;

		for( int i=0; i<columns.size(); i++ ) {
			tuple = (DigesterAttribute)columns.get(i);
			types[i] = tuple.getTableInfoType();
		}
		return types;
	}
	
	
	/**
	 * Get the position of the pk in the array. Not the position in the table 
	 * directly!
	 * @return
	 */
	public int[] getPkPosition() {
		DigesterAttribute column = null;
		Vector v = new Vector();
		int b[];
		// Only columns whose primaryKey is "true", in any case, are counted. Indices are ascending
		// positions in columns, so flags false, true, true give [1, 2].
		for( int i = 0; i<columns.size(); i++ ) {
			column = (DigesterAttribute)columns.get(i);
			if( column.getPrimaryKey()!= null && column.getPrimaryKey().equalsIgnoreCase("true") )
				v.add( new Integer(i) );
		}
		
		// The result is empty when no column is flagged.
		b = new int[ v.size() ];
		for( int i=0; i<v.size(); i++ ) {
			b[i] = ( (Integer)v.get(i) ).intValue();
		}
		
		return b;
	}

}
