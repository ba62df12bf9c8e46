package com.obbelio.map.db.imprt;

/**
 * Database persistent layer
 *
 */
public interface Persistent {

	/**
	 * Create the table. In database case, create the meta data needed
	 *
	 * @throws Exception
	 */
	void create() throws Exception;

	/**
	 * store the information in the database.
	 * @throws Exception
	 */
	void store() throws Exception;

	/**
	 * Load the information from the database
	 * 
	 */
	void load() throws Exception;

	void remove() throws Exception;


}
