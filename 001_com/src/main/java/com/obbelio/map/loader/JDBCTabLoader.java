/*
 * Declares, for JDBC-backed table loaders extending TabLoader, the metadata key paths that
 * describe the connection, the table or query to read, rendition columns, and how geometry is
 * stored. Every key sits under one shared JDBC prefix. Java doubles each backslash in the
 * literals, so each key is a single-backslash path.
 */
package com.obbelio.map.loader;

public interface JDBCTabLoader extends TabLoader
{
	/* JDBC entry keys in the workspace.xml file entries */
	static public final String KEY_DRIVER = "\\KOREM\\JDBC\\Driver";
	static public final String KEY_URL = "\\KOREM\\JDBC\\URL";
	static public final String KEY_HOST = "\\KOREM\\JDBC\\Host";
	static public final String KEY_PORT = "\\KOREM\\JDBC\\Port";
	static public final String KEY_USER = "\\KOREM\\JDBC\\User";
	static public final String KEY_PASSWORD = "\\KOREM\\JDBC\\Password";
	static public final String KEY_TABLE = "\\KOREM\\JDBC\\Table";
	static public final String KEY_OWNER = "\\KOREM\\JDBC\\Owner";
	static public final String KEY_QUOTES = "\\KOREM\\JDBC\\Quotes";
	static public final String KEY_QUERY = "\\KOREM\\JDBC\\Query";
	/**
	 * The path ends in IdColumns even though the constant is named for primary key columns.
	 */
	static public final String KEY_PRIMARY_KEY_COLUMNS = "\\KOREM\\JDBC\\IdColumns";
	static public final String KEY_RENDITION_COLUMN = "\\KOREM\\JDBC\\RenditionColumn";
	static public final String KEY_RENDITION_TYPE = "\\KOREM\\JDBC\\RenditionType";
	static public final String KEY_LABEL_RENDITION_COLUMN = "\\KOREM\\JDBC\\LabelRenditionColumn";
	static public final String KEY_LABEL_RENDITION_TYPE = "\\KOREM\\JDBC\\LabelRenditionType";
	static public final String KEY_COORDSYS = "\\KOREM\\JDBC\\CoordSys";
	static public final String KEY_LOADER = "\\KOREM\\JDBC\\Loader";
	static public final String KEY_QUERY_BUILDER = "\\KOREM\\JDBC\\QueryBuilder";
	/**
	 * This key sits one level deeper than the rest, under SearchWithinRectangle.
	 */
	static public final String KEY_SEARCH_WITHINRECTANGLE_WHERE_CLAUSE = 
		"\\KOREM\\JDBC\\SearchWithinRectangle\\whereClause";
	static public final String KEY_INSTANCE = "\\KOREM\\JDBC\\Instance";
	/**
	 * The X and Y column keys share an XY level, and the four bounding-column keys below share a
	 * DBGML level.
	 */
	static public final String KEY_XCOLUMN = "\\KOREM\\JDBC\\XY\\XColumn";
	static public final String KEY_YCOLUMN = "\\KOREM\\JDBC\\XY\\YColumn";
	static public final String KEY_GEOMETRY_COLUMN = "\\KOREM\\JDBC\\SpatialColumn";
	static public final String KEY_SPATIAL_TYPE = "\\KOREM\\JDBC\\SpatialType";
	static public final String KEY_XMIN_COLUMN = "\\KOREM\\JDBC\\DBGML\\XMinColumn";
	static public final String KEY_YMIN_COLUMN = "\\KOREM\\JDBC\\DBGML\\YMinColumn";
	static public final String KEY_XMAX_COLUMN = "\\KOREM\\JDBC\\DBGML\\XMaxColumn";
	static public final String KEY_YMAX_COLUMN = "\\KOREM\\JDBC\\DBGML\\YMaxColumn";
	static public final String KEY_DEFINITION_MODE = "\\KOREM\\JDBC\\DefinitionMode";
	static public final String KEY_WKB_COLUMN = "\\KOREM\\JDBC\\WKBColumn";
	static public final String KEY_GEOMETRY_TYPE_COLUMN = "\\KOREM\\JDBC\\GeometryTypeColumn";
}
