/*
 * Describes one queryable source for the SQL Server query builder: the base query to wrap,
 * primary-key, spatial and rendition columns, spatial type, coordinate system and performance
 * options. The constructor fixes the index mode once. It is envelope filtering when the options
 * hold all four bounds xMin, yMin, xMax and yMax, and spatial indexing otherwise.
 */
package com.obbelio.dp.sqlserver;

import com.obbelio.dp.sqlserver.etc.Index;
import com.obbelio.dp.sqlserver.etc.PerformanceOption;
import com.obbelio.dp.sqlserver.etc.SpatialType;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.util.Properties;

import org.apache.log4j.Logger;

public class SQLServerTableDescHelper implements TableDescHelper
{
  public SQLServerTableDescHelper(String query, String[] primaryKeyColumns, String spatialColumn,
      SpatialType spatialType, String renditionColumn, RenditionType renditionType, String labelRenditionColumn,
      RenditionType labelRenditionType, CoordSys coordSys, Properties performanceOptions)
  {
    super();
    log.debug("new SQLServerTableDescHelper");
    
    log.debug("query : " + query);
    
    this.query = query;
    this.primaryKeyColumns = primaryKeyColumns;
    this.spatialColumn = spatialColumn;
    this.spatialDataType = spatialType;
    this.renditionColumn = renditionColumn;
    this.renditionType = renditionType;
    this.labelRenditionColumn = labelRenditionColumn;
    this.labelRenditionType = labelRenditionType;
    this.coordSys = coordSys;
    
    // A null options argument is replaced by an empty Properties, so getOptions never returns null
    // and the builder's containsKey checks work.
    this.options = performanceOptions == null ? new Properties() : performanceOptions;
    
    // Any missing bound falls back to spatial, because the envelope WHERE clause names all four
    // bound columns.
    if (this.options.containsKey(PerformanceOption.xMin) && this.options.containsKey(PerformanceOption.yMin)
        && this.options.containsKey(PerformanceOption.yMax) && this.options.containsKey(PerformanceOption.xMax))
    {
      this.index = Index.enveloppe;
    }
    else
    {
      this.index = Index.spatial;
    }
  }
  
  public String getQuery()
  {
    return this.query;
  }
  
  @Override
  public String getSpatialColumn()
  {
    return this.spatialColumn;
  }
  
  @Override
  public String getRenditionColumn()
  {
    return this.renditionColumn;
  }
  
  public SpatialType getSpatialDataType()
  {
    return this.spatialDataType;
  }
  
  @Override
  public RenditionType getRenditionType()
  {
    return this.renditionType;
  }
  
  @Override
  public String getLabelRenditionColumn()
  {
    return this.labelRenditionColumn;
  }
  
  @Override
  public RenditionType getLabelRenditionColumnType()
  {
    return this.labelRenditionType;
  }
  
  /**
   * Returns the base query text, which the builder wraps as a derived table, in place of a table
   * name.
   */
  @Override
  public String getTableName()
  {
    return this.query;
  }
  
  @Override
  public CoordSys getCoordSys()
  {
    return this.coordSys;
  }
  
  @Override
  public String[] getPrimaryKeyColumns()
  {
    return this.primaryKeyColumns;
  }
  
  public Index getIndex()
  {
    return index;
  }
  
  /**
   * The index mode was fixed in the constructor, so bound keys added to this object later do not
   * switch it.
   */
  public Properties getOptions()
  {
    return options;
  }
  
  private static Logger log = Logger.getLogger(SQLServerTableDescHelper.class);
  
  private String query = null;
  
  private String[] primaryKeyColumns = null;
  
  private String spatialColumn = null;
  
  private SpatialType spatialDataType = null;
  
  private String renditionColumn = null;
  
  private RenditionType renditionType = null;
  
  private String labelRenditionColumn = null;
  
  private RenditionType labelRenditionType = null;
  
  private CoordSys coordSys = null;
  
  private Properties options = null;
  
  private Index index = null;
}
