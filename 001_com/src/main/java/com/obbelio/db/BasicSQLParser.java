/*
 * Splits a SQL string into its select, from, where, into and order-by texts by locating keywords
 * with case-insensitive indexOf and cutting out the text between them. Call parse once after
 * construction; the getters then return the trimmed pieces, or null for clauses that were not
 * found. main runs the parser on one sample query and logs each piece.
 */
package com.obbelio.db;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BasicSQLParser {

	private static Log log = LogFactory.getLog(BasicSQLParser.class);
	private String sql = null;
	private String fromClause = null;
	private String whereClause = null;
	private String selectClause = null;
	private String intoClause = null;
	private String orderByClause = null;
	private boolean noselect = false;
	private String [] columns = null;

	public BasicSQLParser(String sql) {
		this.sql = sql;
	}
	
	/**
	 * Parse the SQL queries getting the select clause, the from clause
	 * the where clause, the into clause and the order by clause.
	 */
	public void parse(){
		String selectSyn = "select";
		String fromSyn = "from";
		String whereSyn = "where";
		String intoSyn = "into";
		String orderBySyn = "order by";
		String noSelectSyn = "noselect";
		
		// Each position is the first occurrence of the keyword text anywhere in the lowercased
		// string, with no check for word boundaries, so clause limits follow wherever that text
		// first appears.
		int selectIndex = sql.toLowerCase().indexOf(selectSyn); 
		int fromIndex = sql.toLowerCase().indexOf(fromSyn);
		int whereIndex = sql.toLowerCase().indexOf(whereSyn);
		int intoIndex = sql.toLowerCase().indexOf(intoSyn);
		int orderByIndex = sql.toLowerCase().indexOf(orderBySyn);
		int noSelectIndex = sql.toLowerCase().indexOf(noSelectSyn);

		noselect = (noSelectIndex != -1);
		
		// With "SELECT a,b as bob FROM XY_COORD WHERE ID=5", select is at 0 and from at 18, so
		// this takes characters 6 to 18, giving "a,b as bob"; if "from" is absent the end index is
		// -1 and substring throws StringIndexOutOfBoundsException.
		selectClause = sql.substring(selectIndex + selectSyn.length(),fromIndex).trim();
		columns = null;
		// The from text ends at where, or at the end of the string when there is no where; in the
		// sample, characters 22 to 32 trim to "XY_COORD".
		fromClause = sql.substring(fromIndex + fromSyn.length(),( (whereIndex != -1)?whereIndex:sql.length() )).trim();
		
		// getting the where clauses
		if( whereIndex != -1 && intoIndex >= 0 ){
			whereClause = sql.substring(whereIndex + whereSyn.length() ,intoIndex).trim();
		}
		else if( whereIndex != -1 && intoIndex > 0 ){
			whereClause = sql.substring(whereIndex + whereSyn.length() ,sql.length()).trim();
		}
		else if(whereIndex > -1 && intoIndex == -1){
			whereClause = sql.substring(whereIndex + whereSyn.length() , 
				( noSelectIndex != -1)?noSelectIndex:( ( orderByIndex != -1 )?orderByIndex:sql.length() )).trim();
		}

		// The into text ends at noselect if present, else at order by, else at the end of the
		// string.
		if( intoIndex != -1 ){
			intoClause = sql.substring(intoIndex + intoSyn.length(), 
				((noSelectIndex != -1)?noSelectIndex:
				((orderByIndex != -1)?orderByIndex : sql.length() ))).trim();
		}

		if( orderByIndex != -1 ){
			orderByClause = sql.substring(orderByIndex + orderBySyn.length()).trim();
		}
	}
	
	public String getFromTables() {
		return getFromClause();
	}

	public String getFromClause(){
		return fromClause;
	}

	public String getWhereClause() {
		return whereClause;
	}
	
	public String getSelectClause() {
		return selectClause;
	}

	public String getIntoClause() {
		return intoClause;
	}

	public String getOrderByclause(){
		return orderByClause;
	}
	
	public static void main(String[] args) {
		try {
			String test = "SELECT a,b as bob FROM XY_COORD WHERE ID=5";
			BasicSQLParser p =
				new BasicSQLParser(test);
			p.parse();
			log.debug("-->" + p.getSelectClause());
			log.debug("-->" + p.getFromTables());
			log.debug("-->" + p.getWhereClause());
			log.debug("-->" + p.getIntoClause());
			log.debug("-->" + p.getOrderByclause());
		} catch (Exception ex) {
			log.error("", ex);
		} finally {
			System.exit(0);
		}

	}

	public String[] getColumns() {
		return columns;
	}
}
