/*
 * Parses a SQL string the way BasicSQLParser does but requires a space after each keyword, and it
 * also splits the select list into items and maps column aliases to their expressions. parse must
 * run first: getSelectItems and the no-argument buildAliasMapping read the select text it stores,
 * and with none stored they log the exception and return null or an empty Properties.
 */
package com.obbelio.db;

import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SQLParser2 is a class to extract the various clauses ( FROM, WHERE , etc)
 * from an sql statement.
 */
public class SQLParser2 {
	private static Log log = LogFactory.getLog(SQLParser2.class);
	/**
	 * Each find matches one select item: a name with a parenthesised argument list followed by a
	 * space and an alias, or text holding a single- or double-quoted part with any commas inside
	 * it, or else a run of characters other than commas and parentheses. For "a,b as bob" the
	 * finds are "a" and "b as bob".
	 */
	private static String regex = 
      "( )*[a-zA-Z_]*([(].*?[)] (AS )*(as )*[a-zA-Z_]+)|([^,']*'[^']*'[^,']*)+|([^,\"]*\"[^\"]*\"[^,\"]*)+|[^,()]+";
	private String sql = null;
	private String fromClause = null;
	private String whereClause = null;
	private String selectClause = null;
	private String intoClause = null;
	private String orderByClause = null;
	private boolean noselect = false;
	private String [] columns = null;

	public SQLParser2(String sql) {
		this.sql = sql;
	}
	
    public String [] getSelectItems() {
        Vector vector = new Vector();
		try {
			Pattern p = Pattern.compile(regex);
			Matcher m  = p.matcher(selectClause);
			while(m.find()) {
				// Each item is trimmed and loses every double-quote character.
				vector.addElement(m.group().trim().replaceAll("\"",""));
			}
			String [] tab = new String[vector.size()];
			vector.copyInto(tab);
			return tab;
		} catch (Exception ex) {
            log.error("",ex);
            return null;
		}
    }
    
	public Properties buildAliasMapping() {
		return buildAliasMapping(selectClause);
	}
    
	public static Properties buildAliasMapping(String select) {
		Properties properties = new Properties();
		try {
			Pattern p = Pattern.compile(regex);
			Matcher m  = p.matcher(select);
			while(m.find()) {
				String col = m.group().trim();
				// Only items containing a space carry an alias: "b as bob" maps bob to b, and
				// "count(x) AS n" maps n to count(x), because the trailing " as" is matched
				// case-insensitively.
				if(col.indexOf(' ') != -1) {
					// The first match of this pattern is the final run of non-space characters,
					// which is taken as the alias.
					Matcher m2 = Pattern.compile("[^ ]*$").matcher(col);
					m2.find();
					String alias = m2.group().trim();
					String real = 
						col.substring(0,col.lastIndexOf(alias)).trim();
                    if(real.toLowerCase().endsWith(" as")) {
                        real = real.substring(0,real.length() -
                                    " as".length());
                    }
					properties.setProperty(alias,real);
				}
			}
		} catch (Exception ex) {
            log.error("",ex);
		}
		return properties;
    }
        
	/**
	 * Parse the SQL queries getting the select clause, the from clause
	 * the where clause, the into clause and the order by clause.
	 */
	public void parse(){
		// Each keyword includes a trailing space, so a keyword followed by a tab or newline, or
		// ending the string, is not found.
		String selectSyn = "select ";
		String fromSyn = "from ";
		String whereSyn = "where ";
		String intoSyn = "into ";
		String orderBySyn = "order by ";
		String noSelectSyn = "noselect ";
		
		int selectIndex = sql.toLowerCase().indexOf(selectSyn); 
		int fromIndex = sql.toLowerCase().indexOf(fromSyn);
		int whereIndex = sql.toLowerCase().indexOf(whereSyn);
		int intoIndex = sql.toLowerCase().indexOf(intoSyn);
		int orderByIndex = sql.toLowerCase().indexOf(orderBySyn);
		int noSelectIndex = sql.toLowerCase().indexOf(noSelectSyn);

		noselect = (noSelectIndex != -1);
		
		// For "SELECT a FROM t WHERE x=1 ORDER BY a", select is at 0 and "from " at 9, so
		// characters 7 to 9 trim to "a".
		selectClause = sql.substring(selectIndex + selectSyn.length(),fromIndex).trim();
		columns = null;
		// From text ends at "where " or at the end of the string, giving "t" in that example.
		fromClause = sql.substring(fromIndex + fromSyn.length(),(
             (whereIndex != -1)?whereIndex:sql.length())
             ).trim(); 
		
		// getting the where clauses
		if( whereIndex != -1 && intoIndex >= 0 )
		{
			whereClause = sql.substring(whereIndex + whereSyn.length() ,intoIndex).trim();
		}
		else if( whereIndex != -1 && intoIndex > 0 )
		{
			whereClause = sql.substring(whereIndex + whereSyn.length() ,sql.length()).trim();
		}
		else if(whereIndex > -1 && intoIndex == -1)
		{
			// With no into, where text stops at noselect or else at order by; in the example,
			// characters 22 to 26 trim to "x=1".
			whereClause = sql.substring(whereIndex + whereSyn.length() , 
				( noSelectIndex != -1)?noSelectIndex:( ( orderByIndex != -1 )?orderByIndex:sql.length() )).trim();
		}

		if( intoIndex != -1 )
		{
			intoClause = sql.substring(intoIndex + intoSyn.length(), 
				((noSelectIndex != -1)?noSelectIndex:
				((orderByIndex != -1)?orderByIndex : sql.length() )) ).trim();
		}

		if( orderByIndex != -1 )
		{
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
	
	public String[] getColumns() {
		return columns;
	}
}
