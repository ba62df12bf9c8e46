package com.obbelio.map.dp.dbgml;

import com.obbelio.db.SQLParser2;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * Builds the SQL statements used by the DBGML data provider.
 */
public class DBGMLQueryBuilder {


  /**
   * This is wrapped around every column name the builder writes; nothing in this class assigns it
   * again.
   */
  private String m_quoteChar = "";

  /**
   * Method queryAll. Used in FrameDriver
   *
   */
  public String queryAll( DBGMLTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams )
          throws Exception {
    // this query is parsed to find out the SQL clauses.
    SQLParser2 sqlParser = new SQLParser2( tableDescHelper.getQuery() );

    sqlParser.parse();

    String selectFromClause = buildSelectFromClause( sqlParser, tableDescHelper, columnNames, queryParams );

    StringBuffer whereClause = new StringBuffer();

    // A null or empty parsed WHERE adds nothing, so the statement ends after the FROM clause and
    // selects every row.
    if ( ( sqlParser.getWhereClause() != null ) && ( !sqlParser.getWhereClause().equals( "" ) ) ) {
      whereClause.append( "WHERE " + sqlParser.getWhereClause() );
    }

    // builds the SQL
    return selectFromClause + " " + whereClause.toString();

  }

  /**
   * Method queryInRectangle. Used in FrameDriver
   *
   */
  public String queryInRectangle( DBGMLTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams,
                                 DoubleRect doublerect )
          throws Exception {

    //local vaiables
    String spatialCondition = ""; // prefix + buildGeometricWhereClause, replaced or added to the query depending of the Schema.

    // Use getQuery of not...
    String query = tableDescHelper.getQuery();

    // When set, the search-within-rectangle query replaces the base query as the text that
    // receives the condition, and the prefix below is read from that text.
    if ( tableDescHelper.getSearchWithinRectangleQuery() != null ) {
      query = tableDescHelper.getSearchWithinRectangleQuery();
    }

    // Get spatial condition prefix
    String prefix = getSpatialConditionPrefix( query );

    // this query is parsed to find out the SQL clauses.
    SQLParser2 sqlParser = new SQLParser2( tableDescHelper.getQuery() );

    sqlParser.parse();

    // build spatial condition
    if ( tableDescHelper.getSearchWithinRectangleWhereClause() != null ) {
      // use where clause from schema descriptor

      spatialCondition = replaceSpatialCondition( prefix, tableDescHelper.getSearchWithinRectangleWhereClause(),
                                                  doublerect );
    } else {
      // build our own : spatialCondition : xmim < x < xmax and ymin< ....
      spatialCondition = prefix + " " + buildGeometricWhereClause( tableDescHelper, doublerect, sqlParser );
    }

    // add spatial condition to the query
    if ( query.indexOf( "$WHERE_AND_SEARCH_WITHIN_RECTANGLE" ) != -1 ) {
      // With the $WHERE_AND_ tag, the query's own condition follows the spatial one, hence the
      // trailing AND. For example, "FROM t $WHERE_AND_SEARCH_WITHIN_RECTANGLE a = 1" becomes "FROM
      // t WHERE <spatial> AND a = 1".
      spatialCondition = spatialCondition + " AND ";
    }

    // Only the first kind of tag found is filled. A query with no tag gets the condition appended,
    // so it must end where a WHERE or AND can follow.
    String s = addSpatialCondition( query, spatialCondition );

    // this query is parsed a second time to find out the SQL clauses again to display only the required.
    sqlParser = new SQLParser2( s );

    // The parse is repeated because the WHERE clause and aliases must come from the combined text;
    // the parse above saw only the base query and served only the generated bounding-box test.
    sqlParser.parse();

    String selectFrom = buildSelectFromClause( sqlParser, tableDescHelper, columnNames, queryParams );

    // builds the SQL
    s = selectFrom + " WHERE " + sqlParser.getWhereClause();

    return s;
  }

  /**
   * Method queryAtPoint. Not supported, queryInRectangle must be used instead.
   *
   */
  public String queryAtPoint( DBGMLTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams,
                              DoublePoint doublepoint )
          throws Exception {
    throw new RuntimeException( "DBGMLQueryBuilder : queryAtPoint not implemented. You must used queryInRect() method." );
  }

  /**
   * Method queryInRadius. Not supported.
   *
   */
  public String queryInRadius( DBGMLTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams,
                               DoublePoint doublepoint, double radius )
          throws Exception {
    throw new UnsupportedOperationException( "DBGMLQueryBuilder : queryInRadius not implemented. You must used queryInRect() method.");
  }

  /**
   * Method queryInRegion. Not supported.
   *
   */
  public String queryInRegion( DBGMLTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams,
                               VectorGeometry vectorGeometry )
          throws Exception {
    throw new UnsupportedOperationException( "DBGMLQueryBuilder : queryInRegion not implemented. You must used queryInRect() method.");
  }

  /**
   * Method queryByAttribute.
   *
   */
  public String queryByAttribute( DBGMLTableDescHelper tableDescHelper, TableInfo ti, String[] columnNames,
                                  QueryParams queryParams, String searchColumn, Attribute attribute )
          throws Exception {

    // this query is parsed to find out the SQL clauses.
    SQLParser2 sqlParser = new SQLParser2( tableDescHelper.getQuery() );

    sqlParser.parse();

    String selectFromClause = buildSelectFromClause( sqlParser, tableDescHelper,
                                                     columnNames, queryParams );

    StringBuffer whereClause = new StringBuffer();

    // The parsed WHERE is parenthesised so that an OR inside it cannot swallow the appended AND. A
    // null or empty one leaves only the attribute test.
    if ( ( sqlParser.getWhereClause() != null ) && ( !sqlParser.getWhereClause().equals( "" ) ) ) {
      whereClause.append( "WHERE (" + sqlParser.getWhereClause() + ") AND " );
    } else {
      whereClause.append( "WHERE " );
    }

    // The search column is lowercased and then looked up as an exact key in this mapping.
    Properties props = sqlParser.buildAliasMapping();

    // The column type decides the quoting. setQuoteVal throws for an unknown type, so no SQL is
    // produced for such a column.
    int index = ti.getColumnIndex( searchColumn );
    int attType = ti.getColumnType( index );
    String quoteVal = setQuoteVal( attType );

    // builds the where clause for the attribute
    whereClause.append( buildAttributeClause( props, searchColumn.toLowerCase(),
                                              AttOperator.eq.getOperator(), attribute, quoteVal ) );

    // builds the SQL
    return selectFromClause + " " + whereClause.toString();

  }

  /**
   * Method queryByAttributes.
   *
   */
  public String queryByAttributes( DBGMLTableDescHelper tableDescHelper, TableInfo ti, List columnNames,
                                   QueryParams queryParams, List attNames,
                                   List attOperators, List attValues )
          throws Exception {

    // this query is parsed to find out the SQL clauses.
    SQLParser2 sqlParser = new SQLParser2( tableDescHelper.getQuery() );

    sqlParser.parse();
    // Each item is an Attribute whose string value is the column name.
    String[] colNames = new String[columnNames.size()];
    for ( int i = 0 ; i < columnNames.size() ; i++ ) {
      colNames[i] = ( (Attribute) columnNames.get( i ) ).getString();
    }
    String selectFromClause = buildSelectFromClause( sqlParser, tableDescHelper,
                                                     colNames,
                                                     queryParams );

    StringBuffer whereClause = new StringBuffer();

    // Same parenthesising as in queryByAttribute.
    if ( ( sqlParser.getWhereClause() != null ) && ( !sqlParser.getWhereClause().equals( "" ) ) ) {
      whereClause.append( "WHERE (" + sqlParser.getWhereClause() + ") AND " );
    } else {
      whereClause.append( "WHERE " );
    }

    // builds the where clause
    whereClause.append( buildAttributeWhereClause( sqlParser, ti, attNames,
                                                   attOperators, attValues ) );

    // builds the SQL
    return selectFromClause + " " + whereClause.toString();
  }

  /**
   * Method queryByPrimaryKey.
   *
   */
  public String queryByPrimaryKey( DBGMLTableDescHelper tableDescHelper, TableInfo ti, String[] columnNames,
                                   QueryParams queryParams, String[] primaryKeyColumnNames,
                                   PrimaryKey[] pk )
          throws Exception {

    // this query is parsed to find out the SQL clauses.
    SQLParser2 sqlParser = new SQLParser2( tableDescHelper.getQuery() );

    sqlParser.parse();

    String selectFromClause = buildSelectFromClause( sqlParser, tableDescHelper,
                                                     columnNames, queryParams );

    StringBuffer whereClause = new StringBuffer();

    // Same parenthesising as in queryByAttribute.
    if ( ( sqlParser.getWhereClause() != null ) && ( !sqlParser.getWhereClause().equals( "" ) ) ) {
      whereClause.append( "WHERE (" + sqlParser.getWhereClause() + ") AND " );
    } else {
      whereClause.append( "WHERE " );
    }

    // builds the where clause for the pk
    whereClause.append( buildPrimaryKeyClause( sqlParser, ti, primaryKeyColumnNames, pk ) );

    // builds the SQL
    return selectFromClause + " " + whereClause.toString();
  }

  /**
   * Method buildSelectFromClause.
   *
   */
  private String buildSelectFromClause( SQLParser2 sqlParser, DBGMLTableDescHelper tableDescHelper,
                                        String[] columnNames, QueryParams queryParams )
          throws Exception {
    // finds the columns for the SQL
    HashMap hashMap = findRequiredColumns( tableDescHelper, columnNames, queryParams );

    // corrects the metadata if the table is using an alias
    hashMap = mapAlias( hashMap, sqlParser.buildAliasMapping() );

    // Aliases were applied before joining, so an aliased column appears as its expression followed
    // by AS and the name.
    String selectClause = buildSelectClause( hashMap );

    return selectClause + " FROM " + sqlParser.getFromClause();
  }

  /**
   * Method findRequiredColumns.
   * Use into buildSelectFromClause
   *
   */
  private HashMap findRequiredColumns( DBGMLTableDescHelper tableDescHelper, String[] columnNames,
                                       QueryParams queryParams )
          throws Exception {
    // Returns a HashMap of the required columns for the select.
    // The LinkedHashMap keeps the order in which the columns are added.
    LinkedHashMap commandTree = new LinkedHashMap();

    // always get the primary key columns
    String[] pkColumns = tableDescHelper.getPrimaryKeyColumns();

    // Primary key columns always come first in the select list. getPrimaryKeyColumns must not
    // return null.
    for ( int i = 0 ; i < pkColumns.length ; i++ ) {
      commandTree.put( pkColumns[i], "" );
    }

    // adds the column names
    for ( int index = 0 ; ( columnNames != null ) && ( index < columnNames.length ) ; index++ ) {
      // A name already in the map keeps its first position, so a requested key column is selected
      // only once. columnNames may be null.
      commandTree.put( columnNames[index], "" );
    }

    // adds the spatial geometry column if the geometry is requested
    if ( queryParams.getGeometry() ) {
      commandTree.put( tableDescHelper.getSpatialColumn(), "" );
    }

    // Add the rendition column if the table has any data
    if ( queryParams.getRendition() ) {
      // The rendition column is added only when it is both requested and defined.
      if ( ( tableDescHelper.getRenditionColumn() != null ) ) {
        // getRendition is true and there is rendition column defined
        commandTree.put( tableDescHelper.getRenditionColumn(), "" );
      }
    }

    return commandTree;
  }

  /**
   * Method buildSelectClause.
   *
   */
  private String buildSelectClause( HashMap map ) {
    // initializes
    StringBuffer selectClause = new StringBuffer();
    // Columns follow insertion order; both callers pass a LinkedHashMap. Keys id and name give
    // "SELECT id, name", and an empty map gives an empty string.
    String[] columnNames = (String[]) map.keySet().toArray( new String[0] );

    // keeps the order of the selected column names
    for ( int i = 0 ; i < columnNames.length ; i++ ) {
      // gets the column name
      // by putting the quoteChar on both side, it allows reserved keyword into column names
      String value = m_quoteChar + columnNames[i] + m_quoteChar;

      // adds the select keyword
      if ( i == 0 ) {
        selectClause.append( "SELECT " + value );
      }
      // adds the column name
      else {
        selectClause.append( ", " + value );
      }
    }

    return selectClause.toString();
  }

  /**
   * Method mapAlias.
   *
   */
  private HashMap mapAlias( HashMap map, Properties props ) {
    final String aliasWord = "AS";

    // With no aliases the map comes back unchanged and the names keep their case; otherwise every
    // name is lowercased below.
    if ( props.size() == 0 ) {
      return map;
    }

    // map the column names to the correct alias
    String name;
    LinkedHashMap tree = new LinkedHashMap();
    String[] columnNames = (String[]) map.keySet().toArray( new String[0] );

    // keeps the order of the selected column names
    for ( int i = 0 ; i < columnNames.length ; i++ ) {
      // if the colum is not defined, continue.
      if ( columnNames[i] == null ) {
        // A null column name is left out of the select list.
        continue;
      }

      // used lowercase to make it case insensitive
      name = columnNames[i].toLowerCase();

      // mapping alias
      if ( getPropertyIgnoreCase( props, name ) != null ) {
        // If col1 maps to "a.col1", the select list gets "a.col1 AS col1".
        tree.put( getPropertyIgnoreCase( props, name ) + ( ( aliasWord != null ) ? " " + aliasWord + " " : " " ) +
                  name, "" );
      } else {
        tree.put( name, "" );
      }
    }

    return tree;
  }

  protected String getPropertyIgnoreCase( Properties props, String columnName ) {
    // This is a linear scan: the first key equal to the name, ignoring case, wins, and null means
    // there is no alias.
    Enumeration e = props.keys();
    String someProp;
    while ( e.hasMoreElements() ) {
      someProp = (String) e.nextElement();
      if ( columnName.equalsIgnoreCase( someProp ) ) {
        return props.getProperty( someProp );
      }
    }
    return null;
  }

  /**
   * Method buildPrimaryKeyClause. Builds the where clause selecting the given primary keys.
   *
   */
  private String buildPrimaryKeyClause( SQLParser2 sqlParser, TableInfo ti,
                                        String[] primaryKeyColumnNames,
                                        PrimaryKey[] pk )
          throws Exception {

    // initializes
    int[] index = ti.getPrimaryKeyInfo();
    // index holds the positions of the table's primary key columns, and the k-th attribute of a
    // key is matched to column index[k].
    String[] equals = new String[index.length];
    String[] quoteVal = new String[index.length];
    int attType;

    for ( int j = 0 ; j < index.length ; j++ ) {
      attType = ti.getColumnType( index[j] );
      quoteVal[j] = setQuoteVal( attType );
      equals[j] = " = ";
    }

    StringBuffer whereClause = new StringBuffer();

    // gets alias
    Properties props = sqlParser.buildAliasMapping();

    // single column primary key
    if ( index.length == 1 ) {
      // A single-column key becomes one IN list built from the attributes of every PrimaryKey, for
      // example id IN (1, 2, 3).
      String s;
      s = ti.getColumnName( index[0] ).toLowerCase();
      if ( props.getProperty( s ) != null ) {
        whereClause.append( m_quoteChar + props.getProperty( s ) +
                            m_quoteChar + " IN (" );
      } else {
        whereClause.append( m_quoteChar + s + m_quoteChar + " IN (" );
      }

      String attQuote = quoteVal[0];
      for ( int j = 0, n = 0 ; j < pk.length ; j++ ) {
        for ( int k = 0, attributeCount = pk[j].getAttributeCount() ; k < attributeCount ; k++, n++ ) {
          if ( n > 0 ) {
            whereClause.append( ", " );
          }
          whereClause.append( attQuote +
                              escapeValue( pk[j].getAttribute( k ).toString(), attQuote ) +
                              attQuote );
        }
      }

      whereClause.append( ")" );
    }

    // builds the clause for the primary key
    else {
      // A composite key becomes one parenthesised AND group per PrimaryKey, joined by OR, for
      // example (a = 1 AND b = 'x') OR (a = 2 AND b = 'y').
      for ( int j = 0 ; j < pk.length ; j++ ) {
        PrimaryKey p = pk[j];

        // adds or
        if ( j > 0 ) {
          whereClause.append( " OR " );
        }

        // opens the (
        whereClause.append( "(" );

        // adds the equal statement for every keys
        for ( int k = 0, attributeCount = p.getAttributeCount() ; k < attributeCount ; k++ ) {
          // adds the AND
          if ( k > 0 ) {
            whereClause.append( " AND " );
          }

          String s;
          s = ti.getColumnName( index[k] ).toLowerCase();

          // apply alias if needed
          if ( props.getProperty( s ) != null ) {
            whereClause.append( m_quoteChar + props.getProperty( s ) + m_quoteChar );
          }
          // apply no alias
          else {
            whereClause.append( m_quoteChar + s + m_quoteChar );
          }
          whereClause.append( " = " + quoteVal[k] +
                              escapeValue( p.getAttribute( k ).toString(), quoteVal[k] ) +
                              quoteVal[k] );
        }

        // ends
        whereClause.append( ")" );
      }
    }

    return whereClause.toString();
  }

  /**
   * Method buildGeometricWhereClause.
   *   wher clause used to check if the search rectangle intersecting the features defined inside the table
   *   (or inside the select returned from the tab file).
   *
   */
  private String buildGeometricWhereClause( DBGMLTableDescHelper tdh, DoubleRect r, SQLParser2 sqlParser ) {

    // corners of the search rectangle, starting at xmin,ymin and ending at xmax,ymin
    double[] s = new double[]{
      r.xmin, r.ymin,
      r.xmin, r.ymax,
      r.xmax, r.ymax,
      r.xmax, r.ymin
    };

    // boundaries columns names
    Properties props = sqlParser.buildAliasMapping();

    String xminName = tdh.getXMinColumn();

    if ( props.getProperty( xminName ) != null ) {
      xminName = props.getProperty( xminName );
    }
    String yminName = tdh.getYMinColumn();

    if ( props.getProperty( yminName ) != null ) {
      yminName = props.getProperty( yminName );
    }
    String xmaxName = tdh.getXMaxColumn();

    if ( props.getProperty( xmaxName ) != null ) {
      xmaxName = props.getProperty( xmaxName );
    }
    String ymaxName = tdh.getYMaxColumn();

    if ( props.getProperty( ymaxName ) != null ) {
      ymaxName = props.getProperty( ymaxName );
    }

    // f lists the feature's corner columns in the same order as s, so f[i] and f[i+1] form one x,y
    // corner.
    String[] f = new String[]{
      xminName, yminName,
      xminName, ymaxName,
      xmaxName, ymaxName,
      xmaxName, yminName
    };

    // builds the SQL
    StringBuffer buf = new StringBuffer();

    // a feature corner lies inside the search rectangle
    buf.append( " (" );
    // First half: some corner of the feature lies in the rectangle. For a rectangle (0,0)-(10,5)
    // and the corner xmin,ymin it gives ((0.0<=xmin AND xmin<=10.0) AND (0.0<=ymin AND
    // ymin<=5.0)).
    for ( int i = 0 ; i <= 6 ; i += 2 ) {
      if ( i != 0 ) {
        buf.append( " OR " );
      }

      // The bounds are appended through Double.toString, so large or small values appear in
      // exponent form, for example 1.0E7.
      buf.append( "((" + r.xmin + "<=" + f[i] + " AND " + f[i] + "<=" + r.xmax + ") AND (" +
                  r.ymin + "<=" + f[i + 1] + " AND " + f[i + 1] + "<=" + r.ymax + "))" );
    }

    // or a search rectangle corner lies inside the feature bounds
    buf.append( ")   OR   (" );

    // Second half: some corner of the rectangle lies inside the feature's bounds, so a feature
    // that contains the whole rectangle is also matched.
    for ( int i = 0 ; i <= 6 ; i += 2 ) {
      if ( i != 0 ) {
        buf.append( " OR " );
      }

      buf.append( "((" + xminName + "<=" + s[i] + " AND " + s[i] + "<=" + xmaxName + ") AND (" +
                  yminName + "<=" + s[i + 1] + " AND " + s[i + 1] + "<=" + ymaxName + "))" );
    }

    buf.append( ") " );

    return buf.toString();
  }

  /**
   * Method buildAttributeWhereClause.
   *
   */
  private String buildAttributeWhereClause( SQLParser2 sqlParser, TableInfo ti, List attNames,
                                            List attOperators, List attValues )
          throws Exception {

    // initializes
    StringBuffer whereClause = new StringBuffer();
    String[] equals = new String[attNames.size()];
    String[] quoteVal = new String[attNames.size()];
    Attribute attValue;
    AttTuple attTuple;
    AttOperator attOperator;
    int attType;
    int index;
    // The quoting for each name is fixed once, from its column type, before any value is written.
    for ( int j = 0 ; j < attNames.size() ; j++ ) {
      String colName = ( (Attribute) attNames.get( j ) ).getString();
      index = ti.getColumnIndex( colName );
      attType = ti.getColumnType( index );
      quoteVal[j] = setQuoteVal( attType );
    }

    // gets alias
    Properties props = sqlParser.buildAliasMapping();

    // Tuples are joined by OR and the attributes inside a tuple by AND. Names a, b with tuples (1,
    // 2), (3, 4) give ((a = 1 AND b = 2) OR (a = 3 AND b = 4)).
    whereClause.append( "(" );

    // builds all the where clauses
    for ( int k = 0 ; k < attValues.size() ; k++ ) {
      // gets the attribute tuple
      attTuple = (AttTuple) attValues.get( k );

      if ( k > 0 ) {
        whereClause.append( " OR " );
      }

      // attTuple.get(i) pairs the i-th value with the i-th name, so each tuple needs one value per
      // name.
      whereClause.append( "(" );
      // builds the where clause for every attribute items
      for ( int i = 0 ; i < attNames.size() ; i++ ) {
        // gets the attribute item
        attValue = attTuple.get( i );

        // gets all the names/operators
        String colName = ( (Attribute) attNames.get( i ) ).getString().toLowerCase();
        attOperator = (AttOperator) attOperators.get( i );

        // adds an AND keyword
        if ( i > 0 ) {
          whereClause.append( " AND " );
        }

        whereClause.append( buildAttributeClause( props, colName,
                                                  attOperator.getOperator(), attValue, quoteVal[i] ) );
      }

      whereClause.append( ")" );
    }

    whereClause.append( ")" );

    return whereClause.toString();
  }

  /**
   * Method buildAttributeClause.
   *
   */
  private String buildAttributeClause( Properties props, String colName, String operator,
                                       Attribute attValue, String quoteVal ) {

    // initializes
    StringBuffer attributeClause = new StringBuffer();

    // This lookup uses the exact key, unlike getPropertyIgnoreCase, which mapAlias uses.
    if ( props.getProperty( colName ) != null ) {
      attributeClause.append( m_quoteChar + props.getProperty( colName ) + m_quoteChar );
    } else {
      attributeClause.append( m_quoteChar + colName + m_quoteChar );
    }

    // A value of O'Hara on a quoted column gives name = 'O''Hara'.
    attributeClause.append( " " + operator + " " + quoteVal + escapeValue( attValue.toString(), quoteVal ) + quoteVal );

    return attributeClause.toString();
  }

  /**
   * Doubles the quote characters inside a quoted value so it stays a single SQL literal.
   * An unquoted value must be a numeric or boolean literal.
   */
  private String escapeValue( String value, String quoteVal ) {
    // A null value is returned as it is.
    if ( value == null ) {
      return value;
    }
    // An unquoted value is normalised through BigDecimal, so " 042 " becomes 42. Apart from true
    // or false, any text that is not a number throws IllegalArgumentException.
    if ( quoteVal.length() == 0 ) {
      String literal = value.trim();
      if ( literal.equalsIgnoreCase( "true" ) || literal.equalsIgnoreCase( "false" ) ) {
        return literal;
      }
      try {
        return new java.math.BigDecimal( literal ).toString();
      } catch ( NumberFormatException e ) {
        throw new IllegalArgumentException( "Invalid value for a numeric column: " + value );
      }
    }
    return value.replace( quoteVal, quoteVal + quoteVal );
  }

  /**
   * Method setQuoteVal. Returns the quote to put around a value of the given column type.
   *
   */
  private String setQuoteVal( int attType )
          throws Exception {
    String quoteVal = "";

    // Codes 7 and 8 take single quotes, codes 1 to 6 and 9 none. Any other code throws, which
    // stops the whole query from being built.
    switch ( attType ) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 9:
        quoteVal = "";
        break;

      case 7:
        quoteVal = "'";
        break;

      case 8:
        quoteVal = "'";
        break;

      default:
        throw new Exception( "Unknown data type: " + String.valueOf( attType ) );
    }

    return quoteVal;
  }



  /**
   * Method getSpatialConditionPrefix.
   *
   */
  private String getSpatialConditionPrefix( String originalQuery ) {
    // if there is no query, return WHERE
    if ( originalQuery == null ) {
      return "WHERE";
    }

    // if the $AND_SEARCH_WITHIN_RECTANGLE tag is found inside the query.
    // Needs to use an AND not a WHERE
    if ( originalQuery.indexOf( "$AND_SEARCH_WITHIN_RECTANGLE" ) != -1 ) {
      // The $AND_ tag always makes the condition continue an existing clause. Otherwise WHERE
      // counts as present only with a space on each side, in any letter case.
      return "AND";
    }

    // if there is a where clause, always needs to use an AND, not a WHERE
    if ( originalQuery.toUpperCase().indexOf( " WHERE " ) != -1 ) {
      // return the AND
      return "AND";
    }

    // returns the Where clause
    return "WHERE";
  }

  /**
   * Replaces the search-within-rectangle tag of the query by the spatial condition,
   * or appends the condition when no tag is present.
   */
  protected String addSpatialCondition( String query, String spatialCondition ) throws Exception {
    String newQuery = null;
    // Tags are tried in this order. The three are distinct strings, so one never matches inside
    // another.
    if ( query.indexOf( "$AND_SEARCH_WITHIN_RECTANGLE" ) != -1 ) {
      newQuery = com.obbelio.util.Tools.replace( query, "$AND_SEARCH_WITHIN_RECTANGLE", spatialCondition );
    } else if ( query.indexOf( "$WHERE_SEARCH_WITHIN_RECTANGLE" ) != -1 ) {
      newQuery = com.obbelio.util.Tools.replace( query, "$WHERE_SEARCH_WITHIN_RECTANGLE", spatialCondition );
    } else if ( query.indexOf( "$WHERE_AND_SEARCH_WITHIN_RECTANGLE" ) != -1 ) {
      newQuery = com.obbelio.util.Tools.replace( query, "$WHERE_AND_SEARCH_WITHIN_RECTANGLE", spatialCondition );
    } else {
      newQuery = query + " " + spatialCondition;
    }
    return newQuery;
  }

  private String replaceSpatialCondition( String prefix, String clause, DoubleRect bounding ) throws Exception {
    String newQuery = clause;
    // Bounds go in through Double.toString, so 12.5 stays 12.5 but 10000000 becomes 1.0E7.
    newQuery = com.obbelio.util.Tools.replace( newQuery, "$xmin", bounding.xmin + "" );
    newQuery = com.obbelio.util.Tools.replace( newQuery, "$ymin", bounding.ymin + "" );
    newQuery = com.obbelio.util.Tools.replace( newQuery, "$xmax", bounding.xmax + "" );
    newQuery = com.obbelio.util.Tools.replace( newQuery, "$ymax", bounding.ymax + "" );

    // The WHERE or AND prefix is added here, so the clause from the descriptor must not begin with
    // either word.
    newQuery = prefix + " " + newQuery;

    return newQuery;
  }
}
