package com.obbelio.map.util.odbc;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This SQL parser will parse simple select statements and return a list of tables, and a list
 * of column names.  It does the parsing of the sql itself.
 * Only select statements, and only simple ones will work.
 */
public class SQLParser {

	public static final String NO_COLUMN="NO_COLUMN";
	private static Log log = LogFactory.getLog(SQLParser.class);
	
	/** A list of tables, each of which a two element String array, 0: schema name, 1: table name */
	protected List<String[]> tables;
	protected List<String> fields;
	protected String whereClause;
	
	protected String geometryField;
	protected List<String> uniqueKey;
	protected String symbol;
	protected String renditionColumn;
	// When a query is done with symbol, the renditionColumn is null and
	// when query is done with rendition type column then renditionColumn
	// value is the same as finalRenditionColumn and renditionType is mapbasic.
	protected String finalRenditionColumn;
	protected String finalRenditionType;
	protected List<String> tableColumns;
	protected String yField;
	protected String xField;
	
	/**
	 * False if one of the selected fields is "object" or if no field precedes the from
	 * keyword, true otherwise.
	 */
	protected boolean descriptiveTable = true;
	
	/**
	 * Public constructor, call it, give it the sql, it executes the parse.
	 * @param queryString The sql select statement to be parsed.
	 */
	public SQLParser(String queryString)
	{
		tables = new ArrayList<String[]>();
		fields = new ArrayList<String>();
		
		log.debug("Parsing sql statement: " + queryString);
		int fieldPos = -1;
		int fromPos = -1;
		int wherePos = -1;
		int dotPos = -1;
		
		// Scans for double quoted identifiers (optionally "schema"."table") and
		// for the from and where keywords outside of them.
		for (int i = 0; i < queryString.length(); i++)
		{
			char current = queryString.charAt(i);
			if (current == '\"' && 
					((i == queryString.length() - 1)||('.' != queryString.charAt(i+1))) &&
						((i == 0)||('.' !=queryString.charAt(i-1))))
			{
				if (fieldPos != -1)
				{
					String field = queryString.substring(fieldPos, i+1);
					if (fromPos == -1)
					{
						field = chop(field);
						if (!("object".equalsIgnoreCase(field)))
						{
							fields.add(chop(field));
						}
						else
						{
							descriptiveTable = false;
						}
					}
					else if (fromPos != -1 && wherePos == -1)
					{
						this.addTable(field, dotPos - fieldPos);
					}
					fieldPos = -1;
					dotPos = -1;
				}
				else
				{
					fieldPos = i;
				}
			}
			else if (i <= queryString.length() - "from".length() && "from".equalsIgnoreCase(
					queryString.substring(i, i + "from".length())) && fieldPos == -1)
			{
				if (fields.size() == 0)
				{
					// the first field must have been object...
					descriptiveTable = false;
				}
				fromPos = i;
			}
			else if (i <= queryString.length() - "where".length() && "where".equalsIgnoreCase(
					queryString.substring(i, i + "where".length())) && fieldPos == -1)
			{
				wherePos = i;
				whereClause = this.chop(queryString.substring(i+ "where".length()));
			}
			else if (fieldPos != -1 && current == '.' &&
					(i != queryString.length() -1) && (i != 0)
					&& ('\"' == queryString.charAt(i+1)) && ('\"' == queryString.charAt(i-1)))
			{				
				dotPos = i;
			}
		}
	}
	
	protected void addTable(String fullTableName, int dotPos)
	{
		String schema = null;
		String tableName = null;
		if (dotPos >= 0)
		{			
			schema = fullTableName.substring(0, dotPos);
			tableName = fullTableName.substring(dotPos + 1);
		}
		else 
		{
			schema = "";
			tableName = fullTableName;
		}
		
		tables.add(new String[] { chop(schema), chop(tableName)});
	}

	protected String chop(String quotedString)
	{
		quotedString = StringUtils.strip(quotedString);
		if (quotedString != null && quotedString.length() > 0 && '\"' == quotedString.charAt(0) && 
				'\"' == quotedString.charAt(quotedString.length() - 1))
		{
			return quotedString.substring(1, quotedString.length() - 1);
		}
		else
		{
			return quotedString;
		}
	}

	/**
	 * Return a list of strings arrays. Each String array in the list will have both the schema name
	 * in slot 0 and the the table name in slot 1.  This will never be null.
	 */
	public List<String[]> getTables()
	{
		return tables;
	}

	/**
	 * Returns a list of all of the fields in the select statment.  If only "*" was chosen, then the
	 * list will be empty.
	 */
	List<String> getFields() {
		return fields;
	}

	public String getGeometryField() {
		return geometryField;
	}

	public void setGeometryField(String geometryField) {
		this.geometryField = geometryField;
	}

	public List<String> getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(List<String> uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	void setRenditionColumn(String renditionColumn) {
		this.renditionColumn = renditionColumn;
	}

	void setAllColumns(List<String> tableColumns) {
		this.tableColumns = tableColumns;
	}
	
	public String getFinalRenditionColumn() {
		return finalRenditionColumn;
	}

	public String getFinalRenditionType() {
		return finalRenditionType;
	}

	void setXField(String xField) {
		this.xField = xField;
	}

	void setYField(String yField) {
		this.yField = yField;
	}

	/**
	 * @return false if a parsed field is "object" or no field precedes the from keyword, true otherwise.
	 */
	public boolean isDescriptiveTable() {
		return descriptiveTable;
	}

	public String buildQuery()
	{
		StringBuilder result = new StringBuilder("Select ");
		List<String> cols = new ArrayList<String>(fields.size());
		if (fields.size() > 0)
		{
			cols.addAll(fields);
		}
		else
		{
			cols.addAll(tableColumns);
		}
		if (renditionColumn != null)
		{
			if (!cols.contains(renditionColumn))
			{
				cols.add(renditionColumn);
			}
			finalRenditionColumn = renditionColumn;
			finalRenditionType = "mapbasic";
		}
		else if (symbol != null)
		{
			cols.add("'"+symbol.replace("'", "''")+"' AS REND_VAL_ALIAS");
			finalRenditionColumn = "REND_VAL_ALIAS";
			finalRenditionType = "mapbasic";
		}
		
		if (renditionColumn != null && symbol != null)
		{
			if (cols.contains(renditionColumn))
			{
				int i = cols.indexOf(renditionColumn);
				String newColumn = "NVL("+renditionColumn +", '"+symbol.replace("'", "''")+"') AS "+renditionColumn;
				cols.set(i, newColumn);
			}
		}

		if (uniqueKey != null)
		{
			for (String key : uniqueKey)
			{
				if (!cols.contains(key))
				{
					cols.add(key);
				}
			}
		}
		if (geometryField != null && !NO_COLUMN.equals(geometryField) && !cols.contains(geometryField))
		{
			cols.add(geometryField);
			
		}
		if (xField != null && yField != null && !NO_COLUMN.equals(xField) && !NO_COLUMN.equals(yField))
		{
			if (!cols.contains(xField))
			{
				cols.add(xField);
			}
			if (!cols.contains(yField))
			{
				cols.add(yField);
			}
		}
		result.append(StringUtils.join(cols, ", "));
		result.append(" From ");
		if (StringUtils.isNotEmpty(tables.get(0)[0]))
		{
			result.append(tables.get(0)[0]).append(".");
		}
		result.append(tables.get(0)[1]);
		if (whereClause != null)
		{
			result.append(" Where ").append(whereClause);
		}
		return result.toString();
	}

}
