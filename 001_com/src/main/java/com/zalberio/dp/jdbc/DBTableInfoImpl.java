package com.zalberio.dp.jdbc;

import com.zalberio.dp.TableInfo;

import java.io.Serializable;
import java.sql.Types;

/**
 * An abstract class providing useful definition of the table info used
 * for DBLayers. Generally it's likely that any use of Table info
 * will be better served by an instance of {@link com.zalberio.dp.jdbc.DBLayerTableInfo}.
 * Though this is not an interface in itself, this class merely helps
 * with the definitions in the {@link com.zalberio.dp.TableInfo table info objects}.
 */
public abstract class DBTableInfoImpl implements TableInfo, Serializable
{
  /**
   * This class contains metadata information for a column.
   */
  protected class ColumnMetaData implements Serializable
  {
    /**
     * the column name as discovered from the database.
     */
    public String m_name;
    /**
     * The column type as converted by convertColType.
     */
    public int m_type;

    /** constructs a column meta data object.
    */
    public ColumnMetaData(String colName, int colType)
    {
      m_name = colName;
      m_type = colType;
    }
  }

  /**
   * Convert a jdbc type to the column type used by the layer.
   * @param sqlType, the jdbc type constant.
   * @param sqlTypeName, the database type in java format.
   * @return the column type, -1 if the jdbc type is not supported.
   */
  protected int convertColType(int sqlType, String sqlTypeName)
  {
    // Any type not listed, such as REAL or BLOB, stays -1. Table layers drop such columns, and
    // query layers throw.
    int currentColType = -1;
    switch (sqlType)
    {
      case Types.BIT:
              currentColType = 1;
              break;
      // BIGINT shares code 6 with DOUBLE.
      case Types.BIGINT:
              currentColType = 6;
              break;
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
              currentColType = 7;
              break;
      // NUMERIC and DECIMAL both map to 9.
      case Types.NUMERIC:
              currentColType = 9;
              break;
      case Types.DECIMAL:
              currentColType = 9;
              break;
      case Types.INTEGER:
              currentColType = 4;
              break;
      case Types.SMALLINT:
              // a smallint may be defined as boolean by some databases.
              if (sqlTypeName.equals("boolean"))
              {
                // The comparison is case-sensitive, so "BOOLEAN" still gives 3. sqlTypeName must
                // not be null for SMALLINT.
                currentColType = 1;
                break;
              } 
              currentColType = 3;
              break;
      // FLOAT maps to 5 while DOUBLE maps to 6.
      case Types.FLOAT:
              currentColType = 5;
              break;
      case Types.DOUBLE:
              currentColType = 6;
              break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
              currentColType = 8;
              break;

      default:
              break;
    }

    return currentColType;
  }
}
