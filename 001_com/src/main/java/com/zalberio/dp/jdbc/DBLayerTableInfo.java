package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.MXJLog;
import com.zalberio.mapj.MissingPrimaryKeyException;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * An implementation of TableInfo for use with DBLayers.
 */
public class DBLayerTableInfo extends DBTableInfoImpl 
{
  /** a list of valid key column types */
  protected static TreeSet m_validKeyTypes = new TreeSet();

  /** helper class for description of dbdata required to create a DBLayer */
  private final DBTableDescHelper m_dbtdHelper;

  /** any metadata that is needed constructing the layer. */
  private final DiscoveredMetadata m_discovered;

  /** list of columns in this layer */
  private ArrayList<ColumnMetaData> m_columnMetadata = new ArrayList<ColumnMetaData>();

  /**
   * Only columns found through getBestRowIdentifier are filtered by this set. Declared primary
   * keys and auto-increment columns are accepted whatever their type. Values are boxed as Integer,
   * so the lookup in getPrimaryKeyForTable must box the type the same way.
   */
  static
  {
    m_validKeyTypes.add(new Integer(Types.SMALLINT));
    m_validKeyTypes.add(new Integer(Types.INTEGER));
    m_validKeyTypes.add(new Integer(Types.NUMERIC));
    m_validKeyTypes.add(new Integer(Types.DECIMAL));
    m_validKeyTypes.add(new Integer(Types.CHAR));
    m_validKeyTypes.add(new Integer(Types.VARCHAR));
  }
  
  /**
   * Creates a TableInfo for a table in a database. Creating the table info will cause
   * database interaction. The Connection is asused to be open and valid.
   * @param dbtdHelper Table description.
   * @param connection the connection to the database.
   */
  public DBLayerTableInfo(DBTableDescHelper dbtdHelper,
                          Connection connection) throws Exception
  {

    // Both fields are set before any database call because the init methods read names through
    // getters that fall back to m_discovered.
    m_dbtdHelper = dbtdHelper;
    m_discovered = new DiscoveredMetadata();
  
    // without a connection nothing is read from the database.
    if (connection != null)
    {
      // A helper that is both a table and a query layer is read as a table. One that is neither
      // leaves the column list empty.
      if (dbtdHelper.isTableLayer())
      {
        // The catalog must be read first. It fills the spatial and rendition column names that
        // initColumnMetadataForTable uses to skip those columns and to check that they exist.
        initDiscoveredMetadataForTable(connection);
        initColumnMetadataForTable(connection);
      }
      else if (dbtdHelper.isQueryLayer())
      {
        initColumnMetadataForQuery(connection);
      }
    } // end if connection != null

  } 

  /**
   * Creates a TableInfo for a table in a database. Creating the table info will cause
   * database interaction.
   * @param dbtdHelper Table description.
   * @param resultSetMetaData the metadata from a executing a query.
   */
  public DBLayerTableInfo(DBTableDescHelper dbtdHelper,
                          ResultSetMetaData resultSetMetaData) throws Exception
  {

    m_dbtdHelper = dbtdHelper;
    m_discovered = new DiscoveredMetadata();
    // Nothing is read from the database here. Column names and types come only from the given
    // metadata, so the discovered spatial column, coordinate system, bounds and keys keep their
    // defaults.
    createColumnMetadata(resultSetMetaData);
 
  } 

  /**
   * For a Table in open up a resultset of the system table MAPINFO.MAPCATALOG and
   * read various metadata.
   * @param connection a connection to the database.
   */
  private void initDiscoveredMetadataForTable(Connection connection) throws Exception,
                                                               MissingPrimaryKeyException
  {
    String quote = connection.getMetaData().getIdentifierQuoteString();

    // Per JDBC, a quote string of a single space means identifier quoting is unsupported. It is
    // stored as empty so names are joined without quotes.
    m_discovered.m_quoteChar = (quote == null || quote.equals(" ")) ? "" : quote; 
    // This is a protected hook that subclasses may override. It runs before the catalog query.
    getDBVersion(m_discovered, connection);

    queryMapCatalog(connection);
    
    // if the helper didn't supply key column names.
    if (m_dbtdHelper.getPrimaryKeyColumns() == null)
    {
      // Keys are looked up only when the helper gives none, because a helper array always wins in
      // getPrimaryKeyColumns. The result may be an empty list.
      m_discovered.m_keyColumns = getPrimaryKeyForTable(connection);
    }
  }

  /**
   * Escapes single quotes for use inside an SQL string literal.
   */
  private static String escapeSqlLiteral(String value)
  {
    // Each single quote is doubled, so ab'c becomes ab''c and stays inside the literal. A null
    // value passes through as null.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Reads the system table MAPINFO.MAPCATALOG.
   */
  private void queryMapCatalog(Connection connection) throws SQLException, Exception
  {
    // if coordsys and (spatialcolumn or (xycolumn and coordsys) missing, then we need to 
    // throw exception if query for table fails, otherwise its optional.
    boolean isRequired = getSpatialColumn() == null && (getXColumn() == null || getYColumn() == null);
                           
    // A missing coordinate system alone also makes the catalog row required, even when the
    // geometry columns are already known.
    isRequired = isRequired || getCoordSys() == null;
          
    String tableName = getTableName();

    // set owner name
    String ownerName = (getTableOwner() == null) ? connection.getMetaData().getUserName() 
                                                 : getTableOwner();

    // Table and owner are compared with =, so their case must match the catalog entry. The owner
    // falls back to the connection user name.
    String queryString = "SELECT * FROM MAPINFO.MAPINFO_MAPCATALOG WHERE " 
                         + "TABLENAME = '" + escapeSqlLiteral(tableName) +"'"
                         + " AND OWNERNAME = '" + escapeSqlLiteral(ownerName) + "'";
                       
    Statement stmt = null;
    ResultSet rs = null;
  
    try 
    { 
      // This inner try isolates failure to run the query. The failure is rethrown only when the
      // row is required; otherwise it is logged as a warning.
      try
      { 
        stmt = connection.createStatement();
        rs = stmt.executeQuery(queryString);
      }
      catch (Exception e)
      {
        if (isRequired)
        {
          if (MXJLog.getLog().isErrorEnabled())
          {
            MXJLog.getLog().error(e.getMessage());
          }
          throw e;
        }
        else if (MXJLog.getLog().isWarnEnabled())
        {
          MXJLog.getLog().warn("Surpressed exception when reading MAPCATALOG: " +
                                e.getMessage());
        }
      }

      // if the resultset is empty or not executed correctly
      if ((rs == null || !rs.next()) && isRequired)
      {
        // The hint about an explicit owner is added only when the owner came from the connection
        // user name.
        String errtxt = "Table: " + tableName + ", with owner name: " + ownerName + ", not found in MAPINFO.MAPINFO_MAPCATALOG.";
        errtxt += "\nCheck the spelling and case of table and owner name";
        errtxt += getTableOwner() == null ? " and/or provide explicit table owner name" : "";
        errtxt += ".";

        MXJLog.getLog().error(errtxt);
         
        throw new Exception(errtxt);
      }

      // initialise geometry column values
      initGeometryColumnForTable(m_discovered, rs);
      
      // The catalog coordinate system is used only when the helper supplies none. A NULL or blank
      // value throws, and the stored text is prefixed with "CoordSys " before it is parsed as a
      // MapBasic clause.
      if (getCoordSys() == null)
      {
        String coordSysStr = rs.getString("COORDINATESYSTEM");
        if (coordSysStr == null 
            || (coordSysStr = coordSysStr.trim()).length() == 0) 
        {
          throw new SQLException("Coordinate system not identified in MAPINFO_MAPCATALOG");
        }
        try
        {
          m_discovered.m_coordSys =
            CoordSys.createFromMapBasic("CoordSys " + coordSysStr);
        }
        catch (Exception ex)
        {
          throw ex;
        }
      }
      // Each optional catalog column is read in its own try. A missing or unparsable SYMBOL,
      // SPATIALTYPE or RENDITIONTYPE then only logs a warning and leaves that default in place.
      try
      {
        // for the rendition string.
        String renditionString = rs.getString("SYMBOL");
        if (renditionString != null 
            && (renditionString = renditionString.trim()).length() != 0)
        {
          m_discovered.m_layerRendition = RenditionFactory.createFromMapBasic(renditionString);
        }
      }
      catch (Exception e)
      {
        if (MXJLog.getLog().isWarnEnabled())
        {
          MXJLog.getLog().warn("Surpressed exception when reading MAPCATALOG: " +
                                e.getMessage());
        }
      }

      try
      {
        // getDouble returns 0 for SQL NULL, so a NULL SPATIALTYPE becomes "0.0". A stored 7
        // becomes "7.0", not "7".
        double spatialType = rs.getDouble("SPATIALTYPE");
        m_discovered.m_spatialType = String.valueOf(spatialType).trim();
      }
      catch (Exception e)
      {
        if (MXJLog.getLog().isWarnEnabled())
        {
          MXJLog.getLog().warn("Surpressed exception when reading MAPCATALOG: " +
                                e.getMessage());
        }
      }

      try
      {
        // getInt returns 0 for SQL NULL, and 0 maps to RenditionType.none. Any other code is
        // resolved by getRenditionType.
        int renditionType = rs.getInt("RENDITIONTYPE");
        String renditionColumn = rs.getString("RENDITIONCOLUMN");
      
        m_discovered.m_featureRenditionColumnType = 
                   (renditionType == 0) ? RenditionType.none
                                        : RenditionType.getRenditionType(renditionType);
      
        // A NULL or blank rendition column name leaves the discovered name null.
        if (renditionColumn != null 
            && (renditionColumn = renditionColumn.trim()).length() != 0)
        {
          m_discovered.m_featureRenditionColumn = renditionColumn;
        }
      }
      catch (Exception e)
      {
        if (MXJLog.getLog().isWarnEnabled())
        {
          MXJLog.getLog().warn("Surpressed exception when reading MAPCATALOG: " +
                                e.getMessage());
        }
      }

      try
      {
        // NULL corners read as 0. The rectangle is kept only when isEmpty() is false; otherwise
        // m_bounds stays null.
        DoubleRect bounds = new DoubleRect(rs.getDouble("DB_X_LL"),
                                           rs.getDouble("DB_Y_LL"),
                                           rs.getDouble("DB_X_UR"),
                                           rs.getDouble("DB_Y_UR"));
        if (!bounds.isEmpty())
        {
          m_discovered.m_bounds = bounds;
        }
      }
      catch (SQLException e)
      {
        // bounds isn't critical just log some useful info.
        MXJLog.getLog().error("", e);
      }
    }
    catch (SQLException sqle)
    {
      // SQL failures from the block above end here and are logged with the query text and
      // SQLState.
      String errtxt = "Fail to execute or process metadata query: " + queryString + 
                      "\nSQLState:" + sqle.getSQLState() + "\nMessage:" + sqle.getMessage();
      
      MXJLog.getLog().error(errtxt);
      if (isRequired)
      {
        throw sqle;
      }
    }
    catch (Exception e)
    {
      String errtxt = "Fail to execute or process metadata query: " + queryString + 
                      e.getMessage();
      
      MXJLog.getLog().error(errtxt);
      if (isRequired)
      {
        throw e;
      }
    }
    finally
    {
      // Under JDBC, closing the statement also closes its result set.
      if (stmt != null)
      {
        stmt.close();
      }
    } // end try/finally
  } // end queryMapCatalog

  /**
   * Gets the database version. Called directly by the constructor used when 
   * initialising from a Table, carries out any required initialisation. This 
   * implementation just gets the getDatabaseProductVersion(). Subclasses can 
   * override this method to get the version a different way.
   * @param discovered, a reference of this.m_discovered
   * @param connection, jdbc connection
   */
  protected void getDBVersion(DiscoveredMetadata discovered, Connection connection) throws Exception
  {
    discovered.m_dbVersion = connection.getMetaData().getDatabaseProductVersion();
  }

  /**
   * Get the geometry column. Called directly by the constructor used when 
   * initialising from a Table, carries out any required initialisation. 
   * @param discovered, a reference of this.m_discovered
   * @param rs, a resultset positioned on the MAPCATALOG row of the table.
   */
  protected void initGeometryColumnForTable(DiscoveredMetadata discovered, ResultSet rs) throws SQLException
  {
    // Only names the helper did not supply are read from the catalog. A NULL or blank value
    // throws, e.g. "X column not identified in MAPINFO_MAPCATALOG".
    String mcNote = " column not identified in MAPINFO_MAPCATALOG";

    // isSpatialLayer and isXYLayer are exact opposites, so only one of these two branches runs.
    if (isSpatialLayer() && getSpatialColumn() == null)
    {
      String spatialcolumn = rs.getString("SPATIALCOLUMN");
          
      if (spatialcolumn == null 
          || (spatialcolumn = spatialcolumn.trim()).length() == 0) 
      {
        throw new SQLException("Spatial" + mcNote);
      }
      discovered.m_spatialColumn = spatialcolumn;
    }
    
    if (isXYLayer())
    {
      if (getXColumn() == null)
      {
        String Xcolumn = rs.getString("XCOLUMNNAME");
          
        if (Xcolumn == null 
            || (Xcolumn = Xcolumn.trim()).length() == 0) 
        {
          throw new SQLException("X" + mcNote);
        }
        discovered.m_xColumn = Xcolumn;
      }

      if (getYColumn() == null)
      {
        String Ycolumn = rs.getString("YCOLUMNNAME");
        if (Ycolumn == null 
            || (Ycolumn = Ycolumn.trim()).length() == 0) 
        {
          throw new SQLException("Y" + mcNote);
        }
        discovered.m_yColumn = Ycolumn;
      }
    }
  }

  /**
   * Get key columns for a table. What ever rules are used to locate the key
   * column index, it does not matter if there are medthods that claim to supply 
   * key column, so long as at the end of the task at least one key has been 
   * identified.
   * @param connection a connection to the database.
   */
  protected ArrayList getPrimaryKeyForTable(Connection connection) throws Exception
  {
    // Keys are searched in three sources, each tried only if the earlier ones found nothing:
    // declared primary keys, then the best row identifier, then auto-increment columns. Any
    // failure is logged as a warning, and the keys found so far are returned, possibly none.
    ArrayList keyColumns = new ArrayList();
        
    DatabaseMetaData metaData = connection.getMetaData();
    
    Statement autoStmt = null;
    
    ResultSet primaryKeysRS = null;
    ResultSet bestRowsRS = null;
    ResultSet autoRS = null;

    String tableName = getTableName();
    
    // get the owner name.
    String ownerName = (getTableOwner() == null) ? metaData.getUserName()
                                                 : getTableOwner();
    
    try
    {
      
      // first place to look is the primary keys
      primaryKeysRS = metaData.getPrimaryKeys(null, ownerName, tableName);

      while (primaryKeysRS.next())
      {
        // COLUMN_NAME
        keyColumns.add(primaryKeysRS.getString(4));
      }

      // if it hasn't found anything, look at what the best rows to identify a record 
      // are for this table.
      if (keyColumns.size() == 0)
      {
        // Scope bestRowTemporary with nullable true asks for the least restrictive identifier.
        // Pseudo columns are skipped, and only types in m_validKeyTypes are kept.
        bestRowsRS = metaData.getBestRowIdentifier(null, ownerName, tableName, 
                                                   DatabaseMetaData.bestRowTemporary, true);
        while (bestRowsRS.next())
        {
          // PSEUDO_COLUMN
          if (bestRowsRS.getShort(8) 
              == DatabaseMetaData.bestRowNotPseudo)
          {
            // DATA_TYPE
            int cType = bestRowsRS.getShort(3);
            if (m_validKeyTypes.contains(new Integer(cType)))
            {
              // COLUMN_NAME
              keyColumns.add(bestRowsRS.getString(2).trim());
            }
          }
        }
      }

      if (keyColumns.size() == 0)
      {
        // no PK
        // test for auto incrementing fields with a query that returns no rows,
        // only its metadata is needed.
        String autoqry = "select * from " + 
                         getQuotedOwnerTableName() + 
                         " where abs(1)=2";

        // The condition abs(1)=2 is never true, so the query returns metadata but no rows. The
        // name is built by getQuotedOwnerTableName, which drops the owner when none is given.
        autoStmt = connection.createStatement();
        autoRS = autoStmt.executeQuery(autoqry);
        ResultSetMetaData rsmeta = autoRS.getMetaData();
        
        // ResultSetMetaData indexes start at 1.
        for (int i = 1; i <= rsmeta.getColumnCount(); i++)
        {
          if (rsmeta.isAutoIncrement(i))
          {
            keyColumns.add(rsmeta.getColumnName(i)); 
          }
        }
      }

    }    
    catch (Exception e)
    {
      if (MXJLog.getLog().isWarnEnabled())
      {
        MXJLog.getLog().warn("DBLayerTableInfo.getPrimaryKeyForTable() surpressed Exception: " + e.getMessage());
      }
    }
	finally 
	{
		// autoRS is closed together with autoStmt.
		if (primaryKeysRS != null)
		{
			primaryKeysRS.close();
		}
			
		if (bestRowsRS != null)
		{
			bestRowsRS.close();
		}
		
		if (autoStmt != null)
		{
			autoStmt.close();
		}
	}
    if (MXJLog.getLog().isDebugEnabled())
    {
      if (keyColumns.isEmpty())
      {
        MXJLog.getLog().debug("DBLayerTableInfo fail to determine primary key for table: " + getQuotedOwnerTableName());
      }
      else
      {
        MXJLog.getLog().debug("DBLayerTableInfo found primary key for table: " + getQuotedOwnerTableName() +
                                 ", " + keyColumns.toString());
      }
    }

    return  keyColumns;
  }

  /**
   * Read the column metadata.
   * @param connection the database connection to be used.
   */
  private void initColumnMetadataForTable(Connection connection) throws Exception
  {
    
    DatabaseMetaData metaData = connection.getMetaData();
    
    String tableName = getTableName();
    
    // get the owner name.
    String ownerName = (getTableOwner() == null) ? metaData.getUserName()
                                                 : getTableOwner();

    // A null column pattern does not narrow the search, so every column of the table is returned.
    // The owner defaults to the connection user, as in the catalog query.
    ResultSet rs = metaData.getColumns(null, ownerName, tableName, null);

    String colName;
    int sqlType;
    String sqlTypeName;
    int colType;
    int colCount = 0;
    boolean sfound = false; // spatial column found
    boolean frfound = false; // feature rendition column found
    boolean lrfound = false; // label rendition column found

    try
    {
    while (rs.next())
    {
      // Every row is counted, including skipped geometry and rendition columns, so zero means the
      // table itself was not found under this name and owner.
      colCount++;
      // read column metadata
      colName = rs.getString(4).trim();
      // JDBC data type (from java.sql.Types)
      sqlType = rs.getShort(5); 
      // Data source dependent type name
      sqlTypeName = rs.getString(6);
      // Matching ignores case. equalsIgnoreCase(null) is false, so nothing is skipped for an unset
      // name. X and Y columns are kept in the list here, unlike in createColumnMetadata.
      if (colName.equalsIgnoreCase(getSpatialColumn()))
      {
        // spatial column, already have the geometry...
        sfound = true;
        continue;
      } 
      else if (colName.equalsIgnoreCase(getFeatureRenditionColumn()))
      {
        // rendition column, already have the information..
        frfound = true;
        if (colName.equalsIgnoreCase(getLabelRenditionColumn()))
        {
          lrfound = true;
        }
        continue;
      }
      else if (colName.equalsIgnoreCase(getLabelRenditionColumn()))
      {
        // rendition column, already have the information..
        lrfound = true;
        continue;
      }
     
      // An unsupported type only logs a warning and the column is dropped. Column indexes then
      // count only the kept columns.
      colType = convertColType(sqlType, sqlTypeName);

      if (colType != -1)
      {
        // is a valid column
        m_columnMetadata.add(new ColumnMetaData(colName, colType));
      }
      else
      {
        String errtxt = "Unrecognized jdbc column type: " +
                        sqlType + ", " + sqlTypeName +
                        "\nIgnoring column: " + colName + ", in table: " + 
                        tableName + ", owner: "  + ownerName;
       
        MXJLog.getLog().warn(errtxt);
      }

    }
    }
    finally
    {
      rs.close();
    }

    String errtxtpost = "Check the spelling and case of table and owner name."; 
    
    if (colCount == 0)
    {
      String errtxt = "No table metadata found for table: " + 
                      tableName + ", owner: " +  ownerName;

      errtxt += "\n" +errtxtpost;

      errtxt += getTableOwner() == null ? "\nCheck if explicit owner name needs to be provided in TableDescHelper."
                                        : "";

      MXJLog.getLog().error(errtxt);
         
      throw new Exception(errtxt);
    }
    
    String notFound = ", identified in TableDescHelper or MAPCATALOG not found in table: " +
                      tableName + ", owner: "  + ownerName;

    // A spatial or rendition column named by the helper or by the catalog must exist in the table,
    // or construction fails.
    if (getSpatialColumn() != null && !sfound)
    {
      String errtxt = "Spatial geometry column: " + getSpatialColumn() + notFound;
      
      MXJLog.getLog().error(errtxt);
         
      throw new Exception(errtxt);
    }

    if (getFeatureRenditionColumn() != null && !frfound)
    {
      String errtxt = "Feature rendition column: " + getFeatureRenditionColumn() +
                      notFound;
      
      MXJLog.getLog().error(errtxt);
         
      throw new Exception(errtxt);
    }

    if (getLabelRenditionColumn() != null && !lrfound)
    {
      String errtxt = "Label rendition column: " + getLabelRenditionColumn() +
                      notFound;
      
      MXJLog.getLog().error(errtxt);
         
      throw new Exception(errtxt);
    }

  }

  /**
   * Read the column metadata.
   * @param connection the database connection to be used.
   */
  private void initColumnMetadataForQuery(Connection connection) throws Exception
  {

    Statement stmt = null; 
    
    try
    {

      stmt = connection.createStatement();
      ResultSet rs = stmt.executeQuery(getQueryString());

      ResultSetMetaData rsmd = rs.getMetaData();

      createColumnMetadata(rsmd);

    } 
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (stmt != null)
      {
        stmt.close();
      }
    }
  }

  /**
   * Create the metadata for each column, and determine the layer type
   * @param rsmd resultset metadata to introspect info
   */
  private void createColumnMetadata(ResultSetMetaData rsmd) throws Exception
  {
    
    String colName;
    int sqlType; // JDBC data type (from java.sql.Types)
    String sqlTypeName; // Data source dependent type name
    int colType;
    boolean sfound = false; // spatial column found
    boolean frfound = false; // feature rendition column found
    boolean lrfound = false; // label rendition column found

    // Columns are numbered from 1 to getColumnCount.
    int colCount = rsmd.getColumnCount();

    for (int i = 1; i <= colCount; ++i) 
    {
      colName = rsmd.getColumnName(i);
      sqlType = rsmd.getColumnType(i);
      sqlTypeName = rsmd.getColumnTypeName(i);

      
      if (colName.equalsIgnoreCase(getSpatialColumn()))
      {
        // spatial column, already have the geometry...
        sfound = true;
      } 
      else if (colName.equalsIgnoreCase(getFeatureRenditionColumn()))
      {
        // rendition column, already have the information..
        frfound = true;
        // One column may serve as both feature and label rendition column. Without this branch,
        // lrfound would stay false and the label check below would throw.
        if (colName.equalsIgnoreCase(getLabelRenditionColumn()))
        {
          lrfound = true;
        }
      }
      else if (colName.equalsIgnoreCase(getLabelRenditionColumn()))
      {
        lrfound = true;
      }
      else
      {
        // Here an unsupported type throws and fails the whole query layer. Columns that pass but
        // are the X or Y column are checked but left out of the list.
        colType = convertColType(sqlType, sqlTypeName);
        if (colType == -1)
        {
          String errtxt = "Unrecognized jdbc column type: " +
                        sqlType + ", " + sqlTypeName +
                        "\ncolumn: " + colName + ", in query: " + getQueryString();
          MXJLog.getLog().error(errtxt);
         
          throw new Exception(errtxt);
        }
        else if (colName != null && !colName.equalsIgnoreCase(getXColumn()) && 
                                    !colName.equalsIgnoreCase(getYColumn())    )
        {
          // is a valid column, add it to the list.
          m_columnMetadata.add(new ColumnMetaData(colName, colType));
        }
      }
    }
   
    // The query text is added so the missing column can be traced to its query.
    String notFound = ", identified in TableDescHelper " +
                      "but not found in query: " + getQueryString();
    if (getSpatialColumn() != null && !sfound)
    {
      String errtxt = "Spatial geometry column: " + getSpatialColumn() + notFound;

      MXJLog.getLog().error(errtxt);
         
      throw new Exception(errtxt);
    }

    if (getFeatureRenditionColumn() != null && !frfound)
    {
      String errtxt = "Feature rendition column: " + getFeatureRenditionColumn() +
                      notFound;
      MXJLog.getLog().error(errtxt);
         
      throw new Exception(errtxt);
    }

    if (getLabelRenditionColumn() != null && !lrfound)
    {
      String errtxt = "Label rendition column: " + getLabelRenditionColumn() +
                      notFound;
      
      MXJLog.getLog().error(errtxt);
         
      throw new Exception(errtxt);
    }

  }

      
  /**
   * Gets the TableName attribute of the DBTableInfo object
   *
   * @return The TableName value
   */
  public String getTableName()
  {
    return m_dbtdHelper.getTableName();
  }

  /**
   * Gets the TableOwner attribute of the DBTableInfo object
   *
   * @return The TableOwner value
   */
  public String getTableOwner()
  {
    return m_dbtdHelper.getOwner();
  }
 
  /**
   * Gets the Query attribute of the DBTableInfo object
   *
   * @return The QueryString value
   */
  public String getQueryString()
  {
    return m_dbtdHelper.getQueryString();
  }

  /**
   * Name of the spatial column. Returns the supplied spatial column, else the
   * column discovered on table intialisation.
   * @return The SpatialColumn value
   */
  public String getSpatialColumn()
  {
    // A name given by the helper always wins over one discovered in the catalog. The same rule
    // holds for the X, Y and rendition columns and the coordinate system.
    return m_dbtdHelper.getSpatialColumn() != null ? m_dbtdHelper.getSpatialColumn() : 
           m_discovered.m_spatialColumn; 
  }
   
  /**
   * Gets the name of x column.
   *
   * @return The x column value.
   */
  public String getXColumn()
  {
    return m_dbtdHelper.getXColumn() != null ? m_dbtdHelper.getXColumn() : 
           m_discovered.m_xColumn;
  }

  /**
   * Gets the name of y column.
   *
   * @return The y column value.
   */
  public String getYColumn()
  {
    return m_dbtdHelper.getYColumn() != null ? m_dbtdHelper.getYColumn() : 
           m_discovered.m_yColumn;
  }

  /**
   * Gets the type of spatial data as read from the SPATIALTYPE column of the
   * MAPCATALOG.
   * @return The geometry type, else <TT>null</TT>.
   */
  public String getSpatialType() 
  {
    return m_discovered.m_spatialType;
  }

  /**
   * Gets the DBVersion attribute of the DBTableInfo object
   *
   * @return The DBVersion value
   */
  public String getDBVersion()
  {
    return m_discovered.m_dbVersion;
  }

  /**
   * Gets the default layer
   * rendition.
   *
   * @return The LayerRendition value
   */
  public Rendition getLayerRendition()
  {
    return  m_discovered.m_layerRendition;
  }
  
  /**
   * Gets the name of the column that contains feature renditions strings. This string
   * should be in MapBasic format. 
   *
   * @return Description of the Returned Value
   */
  public String getFeatureRenditionColumn()
  {
    return m_dbtdHelper.getRenditionColumn() != null ? 
           m_dbtdHelper.getRenditionColumn() : 
           m_discovered.m_featureRenditionColumn;
  }
  
  /**
   * Gets the type of rendition. The type can be a structure containing type plus rendition properties,
   * or this can simply indicate that it is actually MapBasic rendition string.
   */
  public RenditionType getFeatureRenditionColumnType()
  {
    // RenditionType.determine means the helper defers to the catalog RENDITIONTYPE value.
    return m_dbtdHelper.getRenditionType() != RenditionType.determine ? 
           m_dbtdHelper.getRenditionType() : 
           m_discovered.m_featureRenditionColumnType;
  }
  
  /**
   * Gets the name of the column that contains label renditions strings. This string
   * should be in MapBasic format. 
   *
   * @return Description of the Returned Value
   */
  public String getLabelRenditionColumn()
  {
    // The label rendition column comes only from the helper and is never discovered.
    return  m_dbtdHelper.getLabelRenditionColumn();
  }
  
  /**
   * Gets the type of rendition strings in label rendition column. The type can be a structure containing type plus rendition properties,
   * or this can simply indicate that it is actually MapBasic rendition string.
   */
  public RenditionType getLabelRenditionColumnType()
  {
    return m_dbtdHelper.getLabelRenditionColumnType();
  } 
  
  /**
   * Gets the names of one or more columns that uniquely identify a row.
   *
   * @return The PrimaryKeyColumns value
   */
  public List getPrimaryKeyColumns()
  {
    String[] primaryKeys = m_dbtdHelper.getPrimaryKeyColumns();
    
    // The helper array is wrapped as a fixed-size list. When it is null, the discovered list is
    // returned, which stays empty if the key lookup was skipped or found nothing.
    return  primaryKeys == null ? 
            m_discovered.m_keyColumns : 
            Arrays.asList(primaryKeys);
  }

  /**
   * helper function to get the correct Quote character for table and column names.
   */
  public String getQuoteChar()
  {
    String quoteChar = "";
    
    // Quotes are used only when the helper asks for them and the database reported a quote string;
    // otherwise this returns empty.
    if (m_dbtdHelper.isUseQuotes())
    {
      quoteChar = m_discovered.m_quoteChar;
    }
    
    return  quoteChar;
  } 
  
  /**
   * identifies the layer as a database table.
   *
   * @return The TableLayer value
   */
  public boolean isTableLayer()
  {
    // isTableLayer and isQueryLayer can both be true. The constructor then reads the layer as a
    // table.
    return  getTableName() != null;
  }
  
  /**
   * identifies the layer as the result of a query.
   *
   * @return The queryLayer value
   */
  public boolean isQueryLayer()
  {
    return  getQueryString() != null;
  }

  /**
   * Identifies the layer as a spatial layer.
   *
   * @return Description of the Returned Value
   */
  public boolean isSpatialLayer()
  {
    return  !m_dbtdHelper.isXY();
  }

  /**
   * Identifies the layer as a X & Y layer.
   *
   * @return Description of the Returned Value
   */
  public boolean isXYLayer()
  {
    return m_dbtdHelper.isXY();
  }
  
  /**
   * Checks if is primary key column.
   *
   * @param colName Description of Parameter
   * @return Description of the Returned Value
   */
  public boolean isPrimaryKeyColumn(String colName)
  {
    boolean isPK = false;

    Iterator i = getPrimaryKeyColumns().iterator();

    while (i.hasNext() && !isPK)
    {
      // Matching ignores case. colName must not be null.
      isPK = colName.equalsIgnoreCase( (String) i.next());
    }
    return  isPK;
  }

  /**
   * Checks if there is a feature renditions column in the set of column names.
   *
   * @return Description of the Returned Value
   */
  public boolean hasFeatureRenditionColumn()
  {
    return  getFeatureRenditionColumn() != null;
  }
 
    /**
     * Checks if there is a label renditions column in the set of column names.
     *
     * @return Description of the Returned Value
     */
    public boolean hasLabelRenditionColumn() {
        return getLabelRenditionColumn() != null;
    }

  /**
   * Retrieves the column names as they appear in the table. The list order is important for
   * correct operation of the layer.
   *
   * @return Description of the Returned Value
   * @exception Exception Description of Exception
   */
  public ArrayList getColumnNames() throws Exception
  {
    ArrayList colNames = new ArrayList();
    // The order matches m_columnMetadata, which getColumnName, getColumnIndex and getColumnType
    // index into.
    for (ColumnMetaData cmd : m_columnMetadata) 
    {
      colNames.add(cmd.m_name);
    }
    return colNames; 
  }

  // implementation of TableInfo interface
  /**
   * This method returns the name of the table/query that this TableInfo represents.
   */
  public String getName() throws Exception
  {
    return getTableName();
  }

  /**
   * This method returns the count of columns in the table.
   */
  public int getColumnCount() throws Exception
  {
    return m_columnMetadata.size();
  } 

  /**
   * This method returns the name of the columnIndex'th column in the table. Indexing begins 
   * at zero.
   * @param columnIndex The index of the column to get the name of.
   */
  public String getColumnName(int columnIndex) throws Exception
  {
    return m_columnMetadata.get(columnIndex).m_name;
  }

  /**
   * This method returns the index of the column named columnName. -1 is returned if 
   * there is no such column.
   * @param columnName The name of the column to get the index of.
   */
  public int getColumnIndex(String columnName) throws Exception
  {
    // This is a linear search ignoring case, and the first match wins. columnName must not be
    // null.
    int result = 0;

    for (ColumnMetaData cmd : m_columnMetadata) 
    {
      if (columnName.equalsIgnoreCase(cmd.m_name))
      {
        return result;
      } 
      result++;
    }

    return -1;
  } 

  /**
   * This method returns the type of the columnIndex'th column in the table.Indexing begins 
   * at zero.
   * @return The column type as converted by convertColType.
   */
  public int getColumnType(int columnIndex) throws Exception
  {
    return m_columnMetadata.get(columnIndex).m_type;
  }

  /**
   * Returns the index of the key columns.
   * @return an array of indexes of primary key columns.
   */
  public int[] getPrimaryKeyInfo() throws Exception
  {
    List keyColumns = getPrimaryKeyColumns();

    int numCol = keyColumns.size();
    int[] keys = new int[numCol];

    for (int i = 0; i < numCol; i++)
    {
      // A key missing from the column list gets -1 in its slot. For example, keys [ID, CODE],
      // where only ID is listed and at position 0, give {0, -1}.
      keys[i] = getColumnIndex((String)keyColumns.get(i));
    }

    return keys;
  }

  /**
   * Returns the CoordSys of the table
   * @return the coordinate system of the table
   */
  public CoordSys getCoordSys() throws Exception
  {
    return m_dbtdHelper.getCoordSys() != null ? m_dbtdHelper.getCoordSys() : 
           m_discovered.m_coordSys;
  }

  /**
   * Retrieves the features or rasters type of  object(s) in the table.
   * @return True if the table is known to contain raster data.
   */
  public boolean hasRaster() throws Exception
  {
    // DB layers are always reported as not containing raster data.
    return false;
  }

  /**
   * Returns the database bounds of the layer. 
   * @return The bounds.
   */
  public DoubleRect getBounds()
  {
    return  m_discovered.m_bounds;
  }

  /**
   * Helper function to get the correct Quoted owner.table name, for SQL queries
   * @return Description of the Returned Value
   */
  public String getQuotedOwnerTableName()
  {
    // With quote char " this gives "OWNER1"."ROADS", or "ROADS" with no owner, or an empty string
    // when neither is set.
    StringBuffer sb = new StringBuffer();

    if (getTableOwner() != null)
    {
      sb.append(getQuoteChar());
      sb.append(getTableOwner());
      sb.append(getQuoteChar());
      sb.append(".");
    }

    if (getTableName()  != null) 
    {
      sb.append(getQuoteChar());
      sb.append(getTableName());
      sb.append(getQuoteChar());
    }
    return  sb.toString();
  }

  // inner classes

  /**
   * Metadata discovered from the database while initialising the layer.
   */
  protected class DiscoveredMetadata implements Serializable
  {
    /**
     *  the string of the geometry column
     */
		public String m_spatialColumn = null; 

    /**
     *  the string of the geometry type
     */
    public String m_spatialType = null;

 
    /**
     * the database version string
     */
    public String m_dbVersion = null;

		/**
     *   the x column string
     */
		public String m_xColumn = null; // the x column string.

		/**
      * the y column string
     */
		public String m_yColumn = null; // the y column string.

    /**
     * the default rendition (return by layerrendition).
     */
    public Rendition m_layerRendition = null;

        /**
         * the feature rendition column (return by getrenditioncolumn)
         */
        public String m_featureRenditionColumn = null;

    /**
     *  the type of rendition string (return by getrenditiontype), used
     *  even if there isn't a rendition column.
     */
        public RenditionType m_featureRenditionColumnType = RenditionType.none;

    /**
     * the layers database bounds.
     */
    public DoubleRect m_bounds = null;

    /**
     * the layers coords system.
     */
    public CoordSys m_coordSys = null;

    /**
     * The primary key columns
     */
    public ArrayList m_keyColumns = new ArrayList();
   
    /**
     * The dimension of the layer.
     */
    public int m_dimension = 2;
    
    /**
     * the identifier quote string from the database metadata, empty if none.
     */        
    public String m_quoteChar = "";
        
  }

}
