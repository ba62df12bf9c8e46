/*
 * Collects the parsed column definitions, features, primary key names and coordinate system code
 * pieces of one feature set. Column order is the reference order: primary key names are turned
 * into column indexes, and each feature's attributes receive their types from the column at the
 * same position.
 */
package com.obbelio.map.ws.util.digester;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.util.LinkedList;

/**
 * Store the Mapinfo feature result of a Digester
 *
 */
public class DigesterMIFeatureSet {
	public String name;
	public String srsName;

	public LinkedList attributes = new LinkedList();
	public LinkedList features = new LinkedList();
	public LinkedList primaryKeys = new LinkedList();

	private boolean typeAssignedToFeatures = false;

	/**
	 * Each key name is compared with every column name, so the last matching index wins. A name
	 * with no match leaves 0 in its slot. Keys ["ID"] with columns [NAME, ID] give [1].
	 */
	public int[] getPrimaryKeysPositions() {
		String pk;
		DigesterAttribute dAtt;
		int[] pks = new int[primaryKeys.size()];

		for( int i=0; i<primaryKeys.size(); i++) {
			pk = (String)primaryKeys.get(i);
			for( int j=0; j<attributes.size(); j++ ) {
				dAtt = (DigesterAttribute)attributes.get(j);
				if( pk.equals( dAtt.getName() ) ) {
					pks[i]=j;
				}
			}
		}

		return pks;
	}
	
	/**
	 * Types are copied by position: the j-th attribute of each feature takes the type of the j-th
	 * column. A feature with more attributes than columns makes attributes.get throw
	 * IndexOutOfBoundsException.
	 */
	public void assignTypeToFeature() {
	 DigesterMIFeature	feature = null;
	 DigesterAttribute ca = null;
	 LinkedList attz = null;

		for( int i=0; i<features.size(); i++ ) {
			feature = (DigesterMIFeature)features.get( i );

			attz = feature.getAttributes();
			for( int j=0; j<attz.size(); j++ ) {
				 ca = (DigesterAttribute)attributes.get(j);
				( (DigesterAttribute)attz.get(j) ).setType( ca.getType() );
			}
		}
	}

	public String[] getColumnsName() {
	 String[] names = new String[attributes.size()];
	 DigesterAttribute tuple = null;

		for( int i=0; i<attributes.size(); i++ ) {
			tuple = (DigesterAttribute)attributes.get(i);
			names[i] = tuple.getName();
		}
		return names;
	}
	
	public int[] getColumnsType() {
	 int[] types = new int[attributes.size()];
	 DigesterAttribute tuple = null;

		for( int i=0; i<attributes.size(); i++ ) {
			tuple = (DigesterAttribute)attributes.get(i);
			types[i] = tuple.getTableInfoType();
		}
		return types;
	}
	
	
	/**
	 * Helps to set the feature set name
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
		// Code and code space may arrive in either order and both setters produce codeSpace:code.
		// "EPSG" then "4326" gives "EPSG:4326", and "4326" then "EPSG" gives the same.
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
		if( srsName == null )
			srsName = coordSysCodeSpace;
		else
			srsName = coordSysCodeSpace + ":" + srsName;
	}

	
	public void addAttribute( DigesterAttribute attribute ) {
		attributes.add( attribute );
	}
	
	
	public void addMIFeature( DigesterMIFeature feature ) {
		features.add( feature );
	}
	
	public void addPrimaryKey(String primaryKey) {
		primaryKeys.add( primaryKey );
	}

	public String[] getPrimaryKeys() {
		return (String[])primaryKeys.toArray(new String[primaryKeys.size()]);
	}
	
	public String getSrsName() {
		return srsName;
	}


	/**
	 * Get a CoordSys object based on the srsname
	 * @return
	 */
	public CoordSys getCoordSys() {
		// The combined srsName string is handed to CoordSysXMLCreator to build the CoordSys.
		return CoordSysXMLCreator.createCoordSys(srsName);
	}
	
	
	/**
	 * Feature attribute types are filled in from the columns before the list is returned, whenever
	 * typeAssignedToFeatures is false.
	 */
	public LinkedList getFeatures() {
		// before return, put in each feature all the types
		if( !typeAssignedToFeatures ) {
			assignTypeToFeature();
	}
		return features;
	}
	
	public LinkedList getAttributes() {
		return attributes;
	}
}
