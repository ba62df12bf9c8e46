/*
 * Reads the connection, table, rendition and coordinate-system settings of a JDBC-backed map table
 * from the table's metadata map, all in the constructor, into protected fields for subclasses to
 * use. Any key missing from the metadata leaves its field null, or false for the quotes flag. Two
 * public helpers support this work: one splits comma-separated column lists, and one resolves
 * rendition type names through reflection.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.Table;
import com.obbelio.util.StringUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public abstract class AbstractJDBCTabLoader implements JDBCTabLoader{

	protected Table jdbcTable = null;
	protected String driver;
	protected String url;
	protected String user;
	protected String password;
	protected String table;
	protected String owner;
	protected String quotesString;
	/**
	 * Stays false unless the Quotes key is present and parses as true.
	 */
	protected boolean quotes;
	protected String query;				
	protected String[] idColumns;

	protected String renditionColumn;
	protected RenditionType renditionType; 
	protected String labelRenditionColumn;
	protected RenditionType labelRenditionType;

	protected CoordSys coordSys;

	protected String host;
	protected String port;

	protected String searchWithinRectangleWhereClause;


	/**
	 * A null table throws NullPointerException before any metadata is read. A rendition or
	 * coordinate-system value that fails to parse makes the exception escape from the constructor.
	 */
	public AbstractJDBCTabLoader(Table mapTable) throws Exception {

		if (mapTable == null)
		{	
			throw new NullPointerException("miTable is mandatory");
		}
		this.jdbcTable = mapTable;

		// Load Connection Settings
		driver = 					jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Driver");
		url = 						jdbcTable.getMetadata().get("\\KOREM\\JDBC\\URL");
		host = 						jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Host");
		port = 						jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Port");
		user = 						jdbcTable.getMetadata().get("\\KOREM\\JDBC\\User");
		password = 					jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Password");
		searchWithinRectangleWhereClause = 	jdbcTable.getMetadata().get("\\KOREM\\JDBC\\SearchWithinRectangle\\whereClause");

		// Decode the stored password
		if (password!= null && !password.equals("") ){
			password = StringUtil.decode(password);
		}

		// Load Table Info
		table = 						jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Table");
		owner = 						jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Owner");
		quotesString = 					jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Quotes");

		if (quotesString!= null  ){
			// Only "true", in any letter case, gives true; "yes" or "1" give false.
			quotes = Boolean.parseBoolean(quotesString);
		}

		query = 					jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Query");

		// Null when the IdColumns key is absent.
		idColumns = parseColumnNames(jdbcTable.getMetadata().get("\\KOREM\\JDBC\\IdColumns"));

		// Load Rendition Info
		renditionColumn = 		jdbcTable.getMetadata().get("\\KOREM\\JDBC\\RenditionColumn");
		if (jdbcTable.getMetadata().get("\\KOREM\\JDBC\\RenditionType")!=null){
			// Resolves the name to a public static field of RenditionType, so an unknown name
			// throws NoSuchFieldException out of the constructor.
			this.renditionType = parseRenditionType(jdbcTable.getMetadata().get("\\KOREM\\JDBC\\RenditionType"));
		}
		labelRenditionColumn = 	jdbcTable.getMetadata().get("\\KOREM\\JDBC\\LabelRenditionColumn");
		if (jdbcTable.getMetadata().get("\\KOREM\\JDBC\\LabelRenditionType")!=null){
			this.labelRenditionType = parseRenditionType(jdbcTable.getMetadata().get("\\KOREM\\JDBC\\LabelRenditionType"));
		}

		// Load CoordSys
		String coordSysString = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\CoordSys");
		if (coordSysString!=null){
			try {
				// The value is first read as a bare body, so "Coordsys " is put in front and
				// single quotes become double quotes. If that parse fails, the value is tried
				// again as given, for values that already start with the keyword. A second failure
				// propagates.
				coordSys = CoordSys.createFromMapBasic("Coordsys " + coordSysString.replace('\'','\"'));
			} catch (Exception e) {
				coordSys = CoordSys.createFromMapBasic(coordSysString.replace('\'','\"'));
			}
		}

	} 


	public String getAttribute(String key){
		return jdbcTable.getMetadata().get(key);

	}

	/**
	 * StringTokenizer skips empty tokens and does not trim, so "a,,b " gives ["a", "b "] and an
	 * empty string gives an empty array.
	 */
	public String[] parseColumnNames(String cols){
		if (cols == null) return null;
		StringTokenizer st = new StringTokenizer(cols,",");
		List list = new ArrayList();
		while (st.hasMoreTokens()){
			list.add(st.nextToken());
		}
		int n = list.size();
		String[] s = new String[n];
		s = (String[])list.toArray(s);
		return s;
	}

	public RenditionType parseRenditionType(String type) throws Exception{
		if ( type == null || type.equals("")) return null;
		// getField finds public fields only, and field.get(null) works only for a static field. A
		// field of another type throws ClassCastException on the cast.
		Field field = RenditionType.class.getField(type);
		return (RenditionType)field.get(null);
	}

}
