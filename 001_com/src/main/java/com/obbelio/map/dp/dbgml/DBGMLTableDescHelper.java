package com.obbelio.map.dp.dbgml;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

/**
 * Holds the query text and column names that DBGMLQueryBuilder reads. Fields are set only in the
 * constructors and no setter exists.
 */
public class DBGMLTableDescHelper
        implements TableDescHelper {

  private String query = null;
  private String[] primaryKeyColumns = null;
  private String spatialColumn = null;
  private String xMinColumn = null;
  private String yMinColumn = null;
  private String xMaxColumn = null;
  private String yMaxColumn = null;
  private String renditionColumn = null;
  private RenditionType renditionType = null;
  private String labelRenditionColumn = null;
  private RenditionType labelRenditionType = null;
  private CoordSys coordSys = null;
  private String searchWithinRectangleQuery = null;
  private String searchWithinRectangleWhereClause = null;

  /**
   * Constructor without search-within-rectangle settings.
   */
  public DBGMLTableDescHelper( String query, String[] primaryKeyColumns, String spatialColumn,
                               String xMinColumn, String yMinColumn,
                               String xMaxColumn, String yMaxColumn,
                               String renditionColumn, RenditionType renditionType,
                               String labelRenditionColumn, RenditionType labelRenditionType, CoordSys coordSys ) {

    // Here both search-within-rectangle fields stay null, so queryInRectangle puts its condition
    // into getQuery() and generates the bounding-box test itself.
    this.query = query;
    this.primaryKeyColumns = primaryKeyColumns;
    this.spatialColumn = spatialColumn;
    this.xMinColumn = xMinColumn;
    this.xMaxColumn = xMaxColumn;
    this.yMinColumn = yMinColumn;
    this.yMaxColumn = yMaxColumn;
    this.renditionColumn = renditionColumn;
    this.renditionType = renditionType;
    this.labelRenditionColumn = labelRenditionColumn;
    this.labelRenditionType = labelRenditionType;
    this.coordSys = coordSys;
  }

  public DBGMLTableDescHelper( String query, String[] primaryKeyColumns, String spatialColumn,
                               String xMinColumn, String yMinColumn,
                               String xMaxColumn, String yMaxColumn,
                               String renditionColumn, RenditionType renditionType,
                               String labelRenditionColumn, RenditionType labelRenditionType, CoordSys coordSys,
                               String searchWithinRectangleQuery,
                               String searchWithinRectangleWhereClause ) {

    this.query = query;
    this.primaryKeyColumns = primaryKeyColumns;
    this.spatialColumn = spatialColumn;
    this.xMinColumn = xMinColumn;
    this.xMaxColumn = xMaxColumn;
    this.yMinColumn = yMinColumn;
    this.yMaxColumn = yMaxColumn;
    this.renditionColumn = renditionColumn;
    this.renditionType = renditionType;
    this.labelRenditionColumn = labelRenditionColumn;
    this.labelRenditionType = labelRenditionType;
    this.coordSys = coordSys;
    // A null value in either of these gives the same fallback as the shorter constructor, for that
    // setting alone.
    this.searchWithinRectangleQuery = searchWithinRectangleQuery;
    this.searchWithinRectangleWhereClause = searchWithinRectangleWhereClause;
  }

  public String getQuery() {
    return query;
  }


  /**
   * Get the primary key information
   * @return an array of the primary key columns
   */
  public String[] getPrimaryKeyColumns() {
    // Returns the constructor's array itself, not a copy. Its entries are always selected first,
    // and a null array makes query building fail.
    return primaryKeyColumns;
  }


  /**
   * Get the spatial column name.
   * @return String  The spatial column name as String.
   *         The method returns null, if there is no spatial column.
   */
  public String getSpatialColumn() {
    return spatialColumn;
  }

  /**
   * The four bounding columns are compared with the search rectangle unless a
   * search-within-rectangle where clause is set. An alias from the parsed query replaces each
   * name.
   */
  public String getXMinColumn(){
    return xMinColumn;
  }

  public String getYMinColumn(){
    return yMinColumn;
  }

  public String getXMaxColumn(){
    return xMaxColumn;
  }

  public String getYMaxColumn(){
    return yMaxColumn;
  }


  /**
   * Method getRenditionColumn.
   *
   * Return The column name of the rendition column. If the user has not defined cosmetic objects and wants to
   *              use the DefaultRenditionSet, this method should return null.
   */
  public String getRenditionColumn() {
    // This column is selected only when rendition is requested and the value is non-null.
    return renditionColumn;
  }


  /**
   * Method getRenditionType.
   *
   * Return The RenditionType of the rendition type column. If the tables does not include cosmetic objects,
   *              this value is irrelevant and should return RenditionType.STRING.
   *
   */
  public RenditionType getRenditionType() {
    return renditionType;
  }

  /**
   * Method getLabelRenditionColumn.
   *
   * Return The column name of the rendition column. If the user has not defined cosmetic objects and wants to
   *                use the DefaultRenditionSet, this method should return null.
   */
  public String getLabelRenditionColumn() {
    return labelRenditionColumn;
  }


  /**
   * Method getLabelRenditionColumnType.
   *
   * Return The RenditionType of the rendition type column. If the tables does not include cosmetic objects,
   *              this value is irrelevant and should return RenditionType.STRING.
   */
  public RenditionType getLabelRenditionColumnType() {
    return labelRenditionType;
  }

  /**
   * Method getCoordSys.
   *
   * Return The CoordSys class describing the coordinate system. If it will always be unknown, it can return a null value.
   */
  public CoordSys getCoordSys() {
    return coordSys;
  }


  /**
   * Get the table name.
   * Not supported by this helper: always throws a RuntimeException.
   */
  public String getTableName() {
    throw new RuntimeException( "DBGMLTableDescHelper.getTableName() : Not supported in this TableDescHelper." );
  }

  public String getSearchWithinRectangleQuery() {
    // When non-null, this text replaces getQuery() as the place for the spatial condition, and
    // decides whether the condition starts with WHERE or AND.
    return searchWithinRectangleQuery;
  }

  public String getSearchWithinRectangleWhereClause() {
    // When non-null, this clause replaces the generated bounding-box test, with $xmin, $ymin,
    // $xmax and $ymax replaced by the rectangle bounds.
    return searchWithinRectangleWhereClause;
  }

}
