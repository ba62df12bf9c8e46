/*
 * Builds SQL Server SELECT text for spatial and attribute searches over a base query supplied by a
 * SQLServerTableDescHelper. Every public query method starts from updateQuery, which wraps the
 * base query as a derived table and selects the requested columns, optional key and rendition
 * columns, and optionally the geometry as WKB plus its type name. Rectangle and region searches
 * then append a WHERE clause. That clause either calls SQL Server spatial methods on a WKT literal
 * or compares envelope columns named in the helper's options. Attribute and primary-key searches
 * all go through queryByAttributes, which appends OR-joined groups of equality tests, while point
 * and radius searches throw.
 */
package com.obbelio.dp.sqlserver;

import com.obbelio.dp.sqlserver.etc.Index;
import com.obbelio.dp.sqlserver.etc.PerformanceOption;
import com.obbelio.dp.sqlserver.etc.SpatialType;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class SQLServerQueryBuilder
{
  /**
   * Alias for the wrapped base query; SQL Server requires a derived table in FROM to have a name.
   */
  private static final String AS_FOO = " as foo";
  
  private static Logger log = Logger.getLogger(SQLServerQueryBuilder.class);
  
  public SQLServerQueryBuilder()
  {
    log.debug("new SQLServerQueryBuilder()");
  }
  
  /**
   * Returns the plain SELECT over the base query with no WHERE clause, so every row of the base
   * query is returned.
   */
  public String queryAll(SQLServerTableDescHelper tableDescHelper, String[] columnNames,
      QueryParams queryParams) throws Exception
  {
    log.debug("queryAll= " + tableDescHelper.getQuery());
    
    return this.updateQuery(tableDescHelper, columnNames, queryParams);
  }
  
  public String queryInRectangle(SQLServerTableDescHelper tableDescHelper, String[] columnNames,
      QueryParams queryParams, DoubleRect doubleRect) throws Exception
  {
    String newQuery = "";
    
    // Only tables marked with a spatial index get a spatial-method test; every other index setting
    // falls back to comparing the precomputed envelope columns.
    if (tableDescHelper.getIndex() == Index.spatial)
    {
      log.debug("Using spatial indexes.");
      
      newQuery = this.updateQuery(tableDescHelper, columnNames, queryParams);
      
      StringBuffer geom = new StringBuffer();
      // Writes the rectangle as a closed WKT ring of five corners, repeating the first corner at
      // the end; for example, xmin=0, ymin=0, xmax=2, ymax=1 gives POLYGON((0.0 0.0, 2.0 0.0, 2.0
      // 1.0, 0.0 1.0, 0.0 0.0)).
      geom.append("POLYGON((");
      geom.append(doubleRect.xmin + " " + doubleRect.ymin + ", ");
      geom.append(doubleRect.xmax + " " + doubleRect.ymin + ", ");
      geom.append(doubleRect.xmax + " " + doubleRect.ymax + ", ");
      geom.append(doubleRect.xmin + " " + doubleRect.ymax + ", ");
      geom.append(doubleRect.xmin + " " + doubleRect.ymin);
      geom.append("))");
      
      newQuery = this.addSpatialWhereClause(tableDescHelper, newQuery, geom.toString(), queryParams);
    }
    else
    {
      log.debug("Using enveloppe coordinates instead of spatial indexes to improve performance.");
      
      // The options map PerformanceOption keys to the names of columns holding each row's envelope
      // bounds; those names are written into the SQL as they are.
      Properties options = tableDescHelper.getOptions();
      
      StringBuffer where = new StringBuffer();
      where.append(" WHERE (");
      // Entire mode keeps rows whose envelope lies strictly inside the rectangle, while other
      // modes keep any envelope that overlaps it; with xmin=0 and xmax=10, a row spanning 8..12
      // passes the overlap test (8<=10, 12>=0) but fails entire (12 is not below 10).
      if (queryParams.getSearchType() == SearchType.entire)
      {
        where.append(String.format(" %s > %s", options.get(PerformanceOption.xMin), doubleRect.xmin));
        where.append(String.format(" AND %s > %s", options.get(PerformanceOption.yMin), doubleRect.ymin));
        where.append(String.format(" AND %s < %s", options.get(PerformanceOption.xMax), doubleRect.xmax));
        where.append(String.format(" AND %s < %s", options.get(PerformanceOption.yMax), doubleRect.ymax));
      }
      else
      {
        where.append(String.format(" %s <= %s", options.get(PerformanceOption.xMin), doubleRect.xmax));
        where.append(String.format(" AND %s <= %s", options.get(PerformanceOption.yMin), doubleRect.ymax));
        where.append(String.format(" AND %s >= %s", options.get(PerformanceOption.xMax), doubleRect.xmin));
        where.append(String.format(" AND %s >= %s", options.get(PerformanceOption.yMax), doubleRect.ymin));
      }
      where.append(")");
      
      // Unlike the spatial path, no ORDER BY from the base query is re-added after this WHERE
      // clause.
      newQuery = this.updateQuery(tableDescHelper, columnNames, queryParams) + where.toString();
    }
    
    log.info("queryInRectangle=" + newQuery);
    
    return newQuery;
  }
  
  public String queryAtPoint(SQLServerTableDescHelper tableDescHelper, String[] columnNames,
      QueryParams queryParams, DoublePoint point) throws Exception
  {
    // Always throws, whatever the arguments.
    throw new UnsupportedOperationException(
        "DBGMLQueryBuilder : queryAtPoint not implemented. You must used queryInRect() method.");
  }
  
  public String queryInRegion(SQLServerTableDescHelper tableDescHelper, String[] columnNames,
      QueryParams queryParams, Geometry geometry) throws Exception
  {
    // The region's rings are turned into one MULTIPOLYGON WKT, grouping each ring into a polygon
    // by containment, and the result is then passed to the same spatial filter as the rectangle
    // search.
    String newQuery = this.updateQuery(tableDescHelper, columnNames, queryParams);
    
    VectorGeometry region = (VectorGeometry) geometry;
    
    VectorGeometry currentPolygon = null;
    // Rings already accepted as holes of currentPolygon, used to tell a hole from an island lying
    // inside a hole.
    List currentInnerRings = new ArrayList();
    
    StringBuffer sb = new StringBuffer();
    sb.append("MULTIPOLYGON(");
    
    for (PointList pointList; (pointList = region.getNextPointList()) != null;)
    {
      // Convert pointList into points and collect an array of coordinates
      // and create vector geometry out of it
      int numPoints = pointList.getPointCount();
      // Coordinates are interleaved as x, y pairs, so a ring of n points fills 2n slots.
      double points[] = new double[numPoints * 2];
      pointList.getNextPoints(points, 0, numPoints);
      
      // 3 is the region geometry type
      VectorGeometry ring = new VectorGeometryImpl(Geometry.TYPE_REGION, region.getCoordSys(),
          new PointListImpl[]
          { new PointListImpl(points) });
      
      // So we have a ring of "pointList" , check whether the ring belongs to
      // the current polygon
      if (currentPolygon != null && GeoUtilities.isRegionInRegion(ring, currentPolygon))
      {
        // Verify whether it is a hole or is it a feature on its own
        if (isIncluded(ring, currentInnerRings)) // then it is a new feature
        {
          // The ring lies inside one of the current holes, so it starts a new polygon: "),("
          // closes the current polygon and opens the next, and the ring becomes the new outer
          // boundary.
          sb.append("),(");
          currentPolygon = ring;
          currentInnerRings = new ArrayList();
        }
        else
        // the ring is a hole
        {
          // A ring inside the outer boundary but in no hole is recorded as a hole and separated
          // from the previous ring by a comma.
          currentInnerRings.add(ring);
          sb.append(",");
        }
      }
      else
      // Ring doesn't belong to current polygon
      {
        // Could be the first ring in the whole geometry
        if (currentPolygon != null)
        {
          // Closes the previous polygon before opening a new one; for outer A, hole B, then a
          // separate C, the text becomes MULTIPOLYGON(((A),(B)),((C))).
          sb.append("),");
        }
        currentPolygon = ring;
        currentInnerRings = new ArrayList();
        sb.append("(");
      }
      
      // Finally either we create a new polygon or we create a new inner ring
      // to the existing polygon
      
      sb.append("("); // new ring
      // Each x, y pair is written as "x y", with pairs separated by commas.
      for (int i = 0; i < points.length; i = i + 2)
      {
        if (i > 0)
        {
          sb.append(", ");
        }
        
        sb.append(points[i] + " " + points[i + 1]);
      }
      
      // Appends the first point again so the ring ends where it starts, as closed WKT rings
      // require.
      if (points.length > 1)
      {
        sb.append(", ");
        sb.append(points[0] + " " + points[1]);
      }
      sb.append(")"); // close ring
    }
    
    // The two closing parentheses end the last polygon and the MULTIPOLYGON itself.
    sb.append(")"); // last polygon
    sb.append(")"); // multipolygon
    
    if (log.isDebugEnabled())
    {
      log.debug("WKT of the region parameter: " + sb.toString());
    }
    
    newQuery = this.addSpatialWhereClause(tableDescHelper, newQuery, sb.toString(), queryParams);
    
    log.info("queryInRegion=" + newQuery);
    
    return newQuery;
  }
  
  /**
   * Builds the comma-separated select list; c counts items already written so that a separator is
   * added only between items, and an empty string is returned when nothing applies.
   */
  private String addColumns(SQLServerTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams)
  {
    StringBuffer subselect = new StringBuffer();
    int c = 0;
    if (columnNames != null)
    {
      for (int i = 0; i < columnNames.length; ++i)
      {
        if (i > 0)
        {
          subselect.append(", ");
        }
        String cName = columnNames[i];
        subselect.append(cName);
        c++;
      }
      
    }
    if (queryParams.getPrimaryKey())
    {
      String[] primaryKeyColumns = tableDescHelper.getPrimaryKeyColumns();
      for (int i = 0; i < primaryKeyColumns.length; i++)
      {
        // Key columns already requested are skipped, compared without case and surrounding spaces,
        // so "ID " and "id" count as the same column.
        if (!exists(primaryKeyColumns[i], columnNames))
        {
          if (c > 0)
          {
            subselect.append(", ");
          }
          subselect.append(primaryKeyColumns[i]);
          c++;
        }
      }
    }
    
    // Rendition and label columns are added only when requested and when the helper names a
    // non-empty column.
    if (queryParams.getRendition() && tableDescHelper.getRenditionColumn() != null
        && !tableDescHelper.getRenditionColumn().equals(""))
    {
      if (c > 0)
      {
        subselect.append(", ");
      }
      
      subselect.append(tableDescHelper.getRenditionColumn());
      
      c++;
    }
    
    if (queryParams.getLabelRendition() && tableDescHelper.getLabelRenditionColumn() != null
        && !tableDescHelper.getLabelRenditionColumn().equals(""))
    {
      if (c > 0)
      {
        subselect.append(", ");
      }
      
      subselect.append(tableDescHelper.getLabelRenditionColumn());
      c++;
    }
    
    return subselect.toString();
  }
  
  /**
   * Returns false for a null array; otherwise compares lower-cased, trimmed names.
   */
  private boolean exists(String theElement, String[] array)
  {
    if (array != null)
    {
      for (String anElement : array)
      {
        if (anElement.toLowerCase().trim().equals(theElement.toLowerCase().trim()))
        {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * True when the ring lies within any ring in the list; an empty list gives false.
   */
  private boolean isIncluded(VectorGeometry included, List list) throws Exception
  {
    int size = list.size();
    for (int i = 0; i < size; i++)
    {
      if (GeoUtilities.isRegionInRegion(included, (VectorGeometry) list.get(i)))
      {
        return true;
      }
    }
    
    return false;
  }
  
  public String queryInRadius(SQLServerTableDescHelper tableDescHelper, String[] columnNames,
      QueryParams queryParams, DoublePoint point, double radius) throws Exception
  {
    throw new UnsupportedOperationException(
        "DBGMLQueryBuilder : queryInRadius not implemented. You must used queryInRect() method.");
  }
  
  public String queryByAttribute(SQLServerTableDescHelper tableDescHelper, String[] columnNames,
      QueryParams queryParams, String searchColumn, Attribute attribute) throws Exception
  {
    // Wraps the single column and value in one-element lists with the equality operator, producing
    // WHERE (col=value).
    return this.queryByAttributes(tableDescHelper, Arrays.asList(columnNames), queryParams,
        Arrays.asList(new String[]
        { searchColumn }), Arrays.asList(new AttOperator[]
        { AttOperator.eq }), Arrays.asList(new AttTuple[]
        { new AttTuple(attribute) }));
  }
  
  /**
   * Pairs one equality operator with each id column and turns each key into one tuple of its
   * attributes in order. For example, columns {a,b} and keys (1,'x'),(2,'y') give (a=1 AND b='x')
   * OR (a=2 AND b='y').
   */
  public String queryByPrimaryKey(SQLServerTableDescHelper tableDescHelper, String[] columnNames,
      QueryParams queryParams, String[] idColumns, PrimaryKey[] keys) throws Exception
  {
    List opps = new ArrayList();
    List tuples = new ArrayList();
    for (int i = 0; i < idColumns.length; i++)
    {
      opps.add(AttOperator.eq);
    }
    
    for (int i = 0; i < keys.length; i++)
    {
      PrimaryKey key = keys[i];
      
      AttTuple tup = new AttTuple();
      for (int j = 0; j < key.getAttributeCount(); j++)
      {
        tup.add(key.getAttribute(j));
      }
      
      tuples.add(tup);
    }
    
    return this
        .queryByAttributes(tableDescHelper, Arrays.asList(columnNames), queryParams, Arrays.asList(idColumns), Arrays
            .asList((AttOperator[]) opps.toArray(new AttOperator[0])), Arrays
            .asList((AttTuple[]) tuples.toArray(new AttTuple[0])));
  }
  
  public String queryByAttributes(SQLServerTableDescHelper tableDescHelper, List columnNames,
      QueryParams queryParams, List attNames, List attOperators, List attValues) throws Exception
  {
    // Names and operators must match one to one; each value tuple is checked against the name
    // count further down.
    if (attOperators.size() != attNames.size())
    {
      throw new Exception(
          "Wrong number of attribute operators. Should be equals to the number of attribute names.");
    }
    for (int i = 0; i < attOperators.size(); i++)
    {
      AttOperator op = (AttOperator) attOperators.get(i);
      // Operators other than equality are only logged; every generated test is an equality or an
      // is-null test.
      if (!op.equals(AttOperator.eq))
      {
        log.warn("Only using attribute operator 'equals'");
      }
    }
    String newQuery = this.updateQuery(tableDescHelper, (String[]) columnNames.toArray(new String[0]),
        queryParams);
    
    StringBuffer sb = new StringBuffer(newQuery);
    
    sb.append(" where ");
    // An empty value list yields "1 = 0", which matches no row.
    if (attValues.size() == 0)
    {
      sb.append("1 = 0");
    }
    for (int i = 0; i < attValues.size(); i++)
    {
      AttTuple tuple = (AttTuple) attValues.get(i);
      // Tuples must hold exactly one value per attribute name; a mismatch throws before the query
      // text is returned.
      if (tuple.size() != attNames.size())
      {
        throw new Exception(
            "Each attribute tuple should contains same number of values than the number of attribute names.");
      }
      if (i > 0)
      {
        sb.append(" OR ");
      }
      sb.append("(");
      
      for (int j = 0; j < attNames.size(); j++)
      {
        if (j > 0)
        {
          sb.append(" AND ");
        }
        sb.append((String) attNames.get(j));
        
        Attribute attribute = tuple.get(j);
        
        // A null attribute becomes "col is null", because "= null" never matches in SQL.
        if (attribute.isNull())
        {
          sb.append(" is null");
        }
        else
        {
          sb.append("=");
          // Non-numeric values are quoted and their quotes doubled, so it's becomes 'it''s';
          // numeric values are written unquoted as their text form.
          if (!attribute.isNumeric())
          {
            sb.append("'");
          }
          
          // Escape quotes so that string values stay inside the literal
          String value = attribute.toString();
          if (!attribute.isNumeric())
          {
            value = value.replace("'", "''");
          }
          sb.append(value);
          
          if (!attribute.isNumeric())
          {
            sb.append("'");
          }
        }
      }
      sb.append(")");
    }
    
    return sb.toString();
  }
  
  /**
   * Assembles "SELECT items FROM (base) as foo". Here c only signals whether anything has been
   * selected yet, and an empty select list throws.
   */
  private String updateQuery(SQLServerTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams)
      throws Exception
  {
    StringBuffer newQuery = new StringBuffer();
    newQuery.append("SELECT "); // select header
    
    int c = 0; // number of select items
    
    String columns = this.addColumns(tableDescHelper, columnNames, queryParams);
    if (columns.length() > 0)
    {
      newQuery.append(columns);
      c = 1;
    }
    if (queryParams.getGeometry())
    {
      if (c > 0)
      {
        newQuery.append(", ");
      }
      
      Properties opt = tableDescHelper.getOptions();
      
      // Options may name columns with precomputed WKB and type; otherwise a spatial column named
      // shape becomes shape.STAsBinary() and shape.STGeometryType().
      String spatialColumn = opt.containsKey(PerformanceOption.WKB) ? opt.get(PerformanceOption.WKB).toString()
          : tableDescHelper.getSpatialColumn() + ".STAsBinary()";
      
      String typeColumn = opt.containsKey(PerformanceOption.GeometryType) ? opt
          .get(PerformanceOption.GeometryType).toString() : tableDescHelper.getSpatialColumn() + ".STGeometryType()";
      
      // Geometry and its type are returned under the fixed aliases _geometryAlias and
      // _geometryTypeAlias.
      newQuery.append(spatialColumn + " as " + "_geometryAlias" + ", " + typeColumn + " as "
          + "_geometryTypeAlias");
      
      c += 1;
    }
    if (c == 0)
    {
      throw new Exception(
          "Unable to build a query with no select items (no columns, no geometry, etc.).");
    }
    
    newQuery.append(" FROM (" + tableDescHelper.getQuery() + ")" + AS_FOO);
    
    log.debug("updateQuery=" + newQuery.toString());
    
    return newQuery.toString();
  }
  
  /**
   * Appends a WHERE clause that tests the WKT shape, read with SRID 4326 and made valid, against
   * the row's spatial column, then re-adds the base query's ordering.
   */
  private String addSpatialWhereClause(SQLServerTableDescHelper tableDescHelper, String query, String textGeom,
      QueryParams queryParams) throws Exception
  {
    StringBuffer spatialQuery = new StringBuffer(query);
    
    String spatialColumn = tableDescHelper.getSpatialColumn();
    log.debug("spatialColumn:" + spatialColumn);
    
    SpatialType spatialType = tableDescHelper.getSpatialDataType();
    log.debug("spatialType: " + spatialType);
    
    // Geography columns are converted to geometry before the spatial test
    String conversion = spatialColumn;
    // Geometry columns are tested as they are. Geography columns are rebuilt as geometry from
    // their WKB with SRID 4326, so both sides of the test share type and SRID. Any other type is
    // logged, and the column is still used as it is.
    if (spatialType == SpatialType.geometry)
    {
      conversion = spatialColumn;
    }
    else if (spatialType == SpatialType.geography)
    {
      conversion = "geometry::STGeomFromWKB(" + spatialColumn + ".STAsBinary(), 4326).MakeValid()";
    }
    else // neither geometry nor geography type
    {
      log.error("Unsuported SpatialType: " + spatialType + ". addSpatialWhereClause omitted.");
    }
    
    String clause = " WHERE geometry::STGeomFromText('" + textGeom + "', 4326).MakeValid()";
    
    // Supporting search types (intersect, touch and everything that is inside)
    if (queryParams.getSearchType() == SearchType.mbr)
    {
      // MBR and partial searches both use STIntersects, keeping rows that touch or overlap the
      // shape.
      log.debug("SearchType.mbr, add Intersects");
      clause += ".STIntersects(" + conversion + ") = 1";
    }
    else if (queryParams.getSearchType() == SearchType.partial)
    {
      log.debug("SearchType.partial, add Intersects");
      clause += ".STIntersects(" + conversion + ") = 1";
    }
    else if (queryParams.getSearchType() == SearchType.entire)
    {
      // Entire search uses STContains on the query shape, so only rows lying wholly inside it are
      // kept.
      log.debug("SearchType.entire, add Contains");
      clause += ".STContains(" + conversion + ") = 1";
    }
    
    // The WHERE clause must come before the ORDER BY that extractOrderBy appends next.
    spatialQuery.append(clause);
    
    // Re-apply the base query's order by after the where clause
    this.extractOrderBy(spatialQuery, tableDescHelper.getQuery());
    
    return spatialQuery.toString();
  }
  
  /**
   * Re-applies the base query's last ORDER BY to the outer query. Column names are lower-cased and
   * lose any prefix up to the first dot, because the outer query sees columns only through the
   * alias foo. For example, "ORDER BY atlanta.id ASC" becomes " order by id asc".
   */
  private void extractOrderBy(StringBuffer sb, String query)
  {
    Matcher matcher = Pattern.compile("\\border +by\\b").matcher(query.toLowerCase());
    int idx = -1;
    // Keeps the start of the last match, so an ORDER BY inside an earlier subquery is passed over.
    while (matcher.find())
    {
      idx = matcher.start();
    }
    if (idx != -1)
    {
      String substring = query.substring(idx).toLowerCase();
      
      // order by atlanta.id ASC
      StringTokenizer tokenizer = new StringTokenizer(substring, " ");
      int i = 0;
      String column = "";
      String direction = "";
      while (tokenizer.hasMoreElements())
      {
        String token = tokenizer.nextToken();
        
        // Tokens 0 and 1 are "order" and "by"; token 2 is the column, token 3 the direction, and
        // anything after those is ignored.
        if (i > 1)
        {
          if (i == 2)
          {
            column = token;
            if (column.contains("."))
            {
              column = column.substring(
                  column.indexOf(".") + 1, column.length());
            }
          }
          else if (i == 3)
          {
            direction = token;
          }
          else
          {
            break;
          }
        }
        
        i++;
      }
      
      // When no direction token follows, direction stays empty and only the column is written.
      String orderBy = " order by " + column + " " + direction;
      sb.append(orderBy);
      
    }
  }
}
