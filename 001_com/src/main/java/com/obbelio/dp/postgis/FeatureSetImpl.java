/*
 * Runs one SQL query when constructed and turns its rows, one per call, into features for the
 * data-provider interface. The constructor executes the query on a connection from the
 * ConnectionBuilder and keeps the ResultSet open. getNextFeature then reads forward through it,
 * using column positions found once from the result set metadata and a lazily built TableInfo to
 * produce attributes, a primary key, a geometry converted by the given CoordTransform, and
 * optional renditions. The rows can be read only once, in order, and dispose closes the statement
 * and its connection.
 */
package com.obbelio.dp.postgis;

import com.obbelio.dp.postgis.geom.GeometryUtils;
import com.obbelio.dp.postgis.geom.NonSupportedPostGisGeometryException;
import com.obbelio.dp.postgis.util.ConnectionBuilder;
import com.obbelio.dp.postgis.util.TableInfoUtil;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.xmlprot.mxtj.RenditionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A MapXtreme FeatureSet implementation for PostgreSQl/PostGIS. 
 * 
 */
public class FeatureSetImpl implements FeatureSet {

    private static Log log = LogFactory.getLog(FeatureSetImpl.class);
    
    /**
     * Forward-only cursor over the query results; its statement and connection stay open until
     * dispose.
     */
    private ResultSet resultSet;
    private PostGISTableDescHelper tableDescHelper;
    private CoordTransform coordTransform;
    /**
     * Built on the first row read, from the result set metadata, and reused for every later row.
     */
    private TableInfo tableInfo = null;
        
    /**
     * Set once initializeColumnsIndex has scanned the metadata, so the scan runs only on the first
     * getNextFeature call.
     */
    private boolean isIndexesInitialized = false;
    
    /**
     * JDBC column positions, counted from 1, of the special columns; -1 means the column is absent
     * and that part of the feature is skipped.
     */
    private int geometryTypeIndex = -1;
    private int geometryIndex = -1;
    private int renditionIndex = -1;
    private int labelRenditionIndex = -1;
    
    /**
     * Maps each plain column name, exactly as the metadata reports it, to its java.sql.Types code;
     * the special columns are left out.
     */
    private Map map=new HashMap();
    
    private  ConnectionBuilder cb;
    private  String query;
    
    public  FeatureSetImpl(PostGISTableDescHelper tableDescHelper, ConnectionBuilder cb, String query, CoordTransform coordTransform) throws Exception{
        
        log.trace("FeatureSetImpl( PostGISTableDescHelper tableDescHelper, ResultSet resultSet, CoordTransform coordTransform)");
        
        this.tableDescHelper=tableDescHelper;
        this.coordTransform = coordTransform;
        
       
        
        // From here the connection belongs to this feature set. It is closed in dispose, or right
        // away if the query fails.
        Connection connection = cb.getConnection();
        Statement  statement = connection.createStatement();
        
        try {
          // Running the query in the constructor means it executes whether or not any feature is
          // read.
          resultSet = statement.executeQuery(query);
        } catch (SQLException e) {
              // After a failed query nothing else holds the statement or connection, so both are
              // closed before the exception is passed on.
              if (statement != null) statement.close();
              if (connection != null) connection.close();
              throw e;
        }
        
        // Kept for getTableInfo, which builds the table info with this connection builder.
        this.cb=cb;
        this.query=query;

        
    }

    public void dispose() throws Exception {
        
    	log.trace("trying to dispose FeatureSet");
        try {
        	// The statement and connection are reached through the result set; closing the
        	// statement also closes that result set, as JDBC defines.
        	Statement stmt= resultSet.getStatement();
        	Connection connection=stmt.getConnection();
            stmt.close();
            connection.close();
        } catch (SQLException e) {
            // A close failure is only logged and not rethrown.
            log.error("Error while trying to dispose FeatureSet",e);
        }
    }

    
    /* (non-Javadoc)
     *  Get next feature from resultSet
     *  return null if no more elements; a failure is logged and rethrown
     * @see com.zalberio.dp.FeatureSet#getNextFeature()
     */
    public Feature getNextFeature() throws Exception {
        log.trace("getNextFeature()");
        
        try {
            // Cheap after the first call, because the scan is guarded by isIndexesInitialized.
            initializeColumnsIndex();

            // Loops instead of reading a single row because rows with an unsupported geometry are
            // skipped, so one call may consume several rows.
            while (resultSet.next()) {
                log.debug("Processing a result from resultset");
                // get TableInfo which contains out model attribute ordering

                getTableInfo();

                Rendition featureRendition = null;
                Rendition featureLabelRendition = null;
                Geometry featureGeometry = null;

                // build Attribute array
                Attribute[] attributes = new Attribute[tableInfo.getColumnCount()];
                // Attributes follow the table info's column order, not the result set's, and each
                // name is unquoted to match the name stored in map. Every table-info column must
                // be one of the plain columns, or map.get returns null and the unboxing throws
                // NullPointerException.
                for (int i = 0; i < tableInfo.getColumnCount(); i++) {
                    String columnName = TableInfoUtil.unQuote(tableInfo.getColumnName(i));
                    attributes[i] = buildAttribute(((Integer)map.get(columnName)).intValue(), columnName);

                }

                // TODO make a pk for hybrid tables where pk column is not part of the geometry
                PrimaryKey pk = null;
                // With no primary key columns pk stays null; for key positions {0, 2} the key
                // holds the first and third attributes of this row.
                if (tableInfo.getPrimaryKeyInfo().length > 0) {
                    Attribute[] pkattributes = new Attribute[tableInfo.getPrimaryKeyInfo().length];
                    for (int i = 0; i < tableInfo.getPrimaryKeyInfo().length; i++) {
                        pkattributes[i] = attributes[tableInfo.getPrimaryKeyInfo()[i]];
                    }
                    pk = new PrimaryKey(pkattributes);
                }

                // build geometry
                if (geometryIndex != -1) {
                    log.debug("Extracting geometry");
                    try {
                        // The geometry comes from the binary stream of the spatial column and the
                        // type name in the alias column. coordTransform converts it into the
                        // caller's system.
                        featureGeometry = GeometryUtils.buildGeometry(resultSet.getBinaryStream(geometryIndex), resultSet
                                .getString(geometryTypeIndex), coordTransform);
                    } catch (NonSupportedPostGisGeometryException e) {
                        log.debug("Geometry not supported, skipping record");

                        // Jump to next feature
                        // this maybe not good in all case. but as mapinfo doesn't support underline postgis
                        // type, simply ignore theses records.
                        continue;
                    }
                }

                // build rendition
                if (renditionIndex != -1) {
                    // Parsed according to the rendition type configured on the table description.
                    featureRendition = buildRendition(resultSet.getString(renditionIndex),
                            tableDescHelper.getRenditionType());
                }

                // build label rendition
                if (labelRenditionIndex != -1) {
                    // The label rendition uses its own type setting, which may differ from the
                    // feature rendition's.
                    featureLabelRendition = buildRendition(resultSet.getString(labelRenditionIndex), tableDescHelper
                            .getLabelRenditionColumnType());
                }

                // return new Feature
                return new FeatureImpl(attributes, pk, featureGeometry, featureRendition, featureLabelRendition);
            }
            // Reached once the cursor has no more rows.
            log.debug("No more features");
            return null;
        } catch (Exception e) {
            // Any failure, including an unsupported SQL type from buildAttribute, is logged and
            // rethrown unchanged.
            log.error("An error occured in feature extraction", e);
            throw e;
        }
        
    }

   

    /* (non-Javadoc)
     * @see com.zalberio.dp.FeatureSet#getRendition()
     */
    public Rendition getRendition() throws Exception {
        // No rendition is given for the set as a whole; per-feature renditions come from
        // getNextFeature.
        return null;
    }


    /* (non-Javadoc)
     * @see com.zalberio.dp.FeatureSet#getTableInfo()
     */
    public TableInfo getTableInfo() throws Exception {
        log.trace("getTableInfo()");
        if (tableInfo == null) {
            log.trace("TableInfo == null");
            
            // Needs the result set metadata, so it can be built only while the result set is open,
            // before dispose.
            tableInfo =  TableInfoFactory.createTableInfo(tableDescHelper, this.cb, resultSet.getMetaData() );
            
        }
        return tableInfo;
    }

   

    /* (non-Javadoc)
     * @see com.zalberio.dp.FeatureSet#isRewindable()
     */
    public boolean isRewindable() {

        // Forward-only: the rows can be read only once.
        return false;
    }

   
    /* (non-Javadoc)
     * @see com.zalberio.dp.FeatureSet#rewind()
     */
    public void rewind() throws Exception {

      throw new RuntimeException("FeatureSetImpl.rewind() : Not supported.");
     
    }
    
    /**
     * Runs once. It matches each result column name, ignoring case, against the spatial column,
     * the rendition and label rendition columns (when configured) and the geometry type alias, in
     * that order, so a name that matches more than one takes the first role. Every other column
     * goes into map with its SQL type.
     */
    private void initializeColumnsIndex() throws Exception {
        if (!isIndexesInitialized) {
            ResultSetMetaData rsmd = resultSet.getMetaData();
            // JDBC numbers columns from 1, so the loop runs from 1 to getColumnCount inclusive.
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                String name = rsmd.getColumnName(i);
                if (name.equalsIgnoreCase(tableDescHelper.getSpatialColumn())) {
                    geometryIndex = i;
                } else if ((tableDescHelper.getRenditionColumn() != null)
                        && (name.equalsIgnoreCase(tableDescHelper.getRenditionColumn()))) {
                    renditionIndex = i;
                } else if ((tableDescHelper.getLabelRenditionColumn() != null)
                        && (name.equalsIgnoreCase(tableDescHelper.getLabelRenditionColumn()))) {
                    labelRenditionIndex = i;
                }
                else if (name.equalsIgnoreCase("_pgGeometryTypeAlias"))
                { geometryTypeIndex= i;
                }
                else {
                    map.put(name, new Integer(rsmd.getColumnType(i))) ;
                    
                }
                
            }
            isIndexesInitialized = true;
        }

    }

    /**
     * Get rendition object from rendition expression
     * 
     * @param definition
     * @param renditionType
     * @return rendition
     * @throws Exception
     */
    private Rendition buildRendition(String definition, RenditionType renditionType) throws Exception {
        // A null cell gives no rendition rather than an error.
        if (definition == null) return null;

        Rendition rendition = null;
        if (renditionType == RenditionType.mapbasic) {
            rendition = RenditionFactory.createFromMapBasic(definition);
        } else if (renditionType == RenditionType.mapxtreme) {
            // A rendition type other than mapbasic or mapxtreme leaves the result null.
            rendition = RenditionHandler.createRendition(definition);
        }
        return rendition;
    }

    /**
     * Get attribute object from jdbc type.
     * 
     * @param sqlType
     * @param name
     * @return Attribute
     * @throws Exception
     */
    private Attribute buildAttribute(int sqlType, String name) throws Exception {
        Attribute attribute = null;

        // Each JDBC type maps to one Attribute constructor. getInt, getDouble, getFloat and
        // getBoolean return 0 or false for SQL NULL, so null numbers and booleans become zero
        // values, while the string, date and time getters return null.
        switch (sqlType) {
        case java.sql.Types.BIT:
            attribute = new Attribute(resultSet.getBoolean(name));
            break;
        case java.sql.Types.BOOLEAN:
            attribute = new Attribute(resultSet.getBoolean(name));
            break;
        case java.sql.Types.CHAR:
            attribute = new Attribute(resultSet.getString(name));
            break;
        case java.sql.Types.DATE:
            attribute = new Attribute(resultSet.getDate(name));
            break;
        case java.sql.Types.DECIMAL:
            // DECIMAL and NUMERIC are read as double, so digits beyond double precision are lost.
            attribute = new Attribute(resultSet.getDouble(name));
            break;
        case java.sql.Types.DOUBLE:
            attribute = new Attribute(resultSet.getDouble(name));
            break;
        case java.sql.Types.REAL:
        case java.sql.Types.FLOAT:
            attribute = new Attribute(resultSet.getFloat(name));
            break;
        case java.sql.Types.BIGINT:
            // A value beyond the int range is read as a double.
            long bigint = resultSet.getLong(name);
            // For 42 the int cast gives 42 back and an int attribute is made. For 3000000000 the
            // cast gives -1294967296, the two values differ, and a double 3.0E9 is made instead.
            attribute = bigint == (int) bigint ? new Attribute((int) bigint) : new Attribute((double) bigint);
            break;
        case java.sql.Types.INTEGER:
            attribute = new Attribute(resultSet.getInt(name));
            break;
        case java.sql.Types.LONGVARCHAR:
            attribute = new Attribute(resultSet.getString(name));
            break;
        case java.sql.Types.NUMERIC:
            attribute = new Attribute(resultSet.getDouble(name));
            break;
        case java.sql.Types.SMALLINT:
            // SMALLINT widens to int without loss.
            attribute = new Attribute(resultSet.getInt(name));
            break;
        case java.sql.Types.TIME:
            attribute = new Attribute(resultSet.getTime(name));
            break;
        case java.sql.Types.TIMESTAMP:
            attribute = new Attribute(resultSet.getTimestamp(name));
            break;
        case java.sql.Types.VARCHAR:
            attribute = new Attribute(resultSet.getString(name));
            break;
        case java.sql.Types.BLOB:
            // BLOB and OTHER columns are both read as text through getString.
            attribute = new Attribute(resultSet.getString(name));
            break;
        case java.sql.Types.OTHER:
            attribute = new Attribute(resultSet.getString(name));
            break;
            
        default:
        	// Any other type fails the whole getNextFeature call, which logs and rethrows the
        	// exception.
        	throw new RuntimeException("FeatureSetImpl.buildAttribute() : sql.Types ["+sqlType+"] not supported.");        
        }
        return attribute;

    }
    
}
