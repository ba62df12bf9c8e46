package com.obbelio.map.om;

import com.obbelio.map.parser.wor.MapInfoTable;

/**
 * A map table with its MapInfo descriptor and metadata; metadata values are looked up by backslash
 * path keys like the constants below.
 */
public interface Table {

	/**
	 * Each doubled backslash in the literal is one backslash in the key, so the key starts with a
	 * single backslash.
	 */
	public static final String KEY_METADATA_LAST_MODIFIED = "\\Identification Information\\Time period of content\\Time period information\\UTC";

	public static final String KEY_METADATA_GEOMETRY_TYPE = "\\Entity and Attribute Information\\Overview Description\\Entity and Attribute Detail Citation\\GeometryType";

	public MapInfoTable getMapInfoTable();

	public void setMapInfoTable(MapInfoTable mapInfoTable);

	public TABMetadata getMetadata();

	public void setMetadata(TABMetadata metadata);

	public String getDescription();

	public String getColumnAlias(String column);

	/**
	 * Returns the alias of the table. An alias is a more friendly name for the
	 * table.
	 */
	public String getAlias();

	/**
	 * Returns a string, in the format of a valid java classname, used by the
	 * loader
	 * 
	 * @return fully package qualified class name
	 */
	public String getDefaultTabLoaderName();

	public ColumnDefinition[] getColumnDefinitions(Context context)
			throws Exception;

}
