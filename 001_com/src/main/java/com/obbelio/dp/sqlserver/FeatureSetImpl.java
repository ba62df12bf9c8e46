package com.obbelio.dp.sqlserver;

import com.obbelio.dp.sqlserver.geom.GeometryUtils;
import com.obbelio.dp.sqlserver.util.ConnectionBuilder;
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
import com.zalberio.tab.geom.UnsupportedGeometryException;
import com.zalberio.xmlprot.mxtj.RenditionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Forward-only feature set over the rows of one query. Each getNextFeature call consumes one row,
 * and the set holds the statement and connection open until dispose.
 */
public class FeatureSetImpl implements FeatureSet {

	private static Log log = LogFactory.getLog(FeatureSetImpl.class);
	
	/**
	 * SQL type code reported for SMALLDATETIME columns, read as a timestamp attribute
	 */
	public static final int SMALLDATETIME = 21;
	
	private ResultSet resultSet;
	
	private SQLServerTableDescHelper tableDescHelper;
	
	private CoordTransform coordTransform;
	
	private TableInfo tableInfo = null;
	
	private ConnectionBuilder cb;
	
	private String query;

	private boolean isIndexesInitialized = false;
	
	/**
	 * Column positions are 1-based JDBC indexes; -1 means the column is not in the result.
	 */
	private int geometryTypeIndex = -1;
	private int geometryIndex = -1;
	private int renditionIndex = -1;
	private int labelRenditionIndex = -1;
	
	
	/**
	 * Map containing the other columns of the resultSet.
	 * The key is the column name and the value is
	 * the column SQL type
	 */
	private Map map = new HashMap();
	
	/**
	 * 
	 * @param tableDescHelper
	 * @param cb
	 * @param query
	 * @param coordTransform
	 * @throws Exception
	 */
	public FeatureSetImpl(SQLServerTableDescHelper tableDescHelper, ConnectionBuilder cb, String query, CoordTransform coordTransform) throws Exception {
		log.debug("FeatureSetImpl( SQLServerTableDescHelper tableDescHelper, ResultSet resultSet, CoordTransform coordTransform)");
		this.tableDescHelper  = tableDescHelper;
		this.coordTransform = coordTransform;
		
		// The connection and statement stay open for the life of this set; dispose reaches them
		// again through the result set.
		Connection connection = cb.getConnection();
		
		Statement statement = connection.createStatement();

		try{
			resultSet = statement.executeQuery(query);
			log.debug("Connected to FeatureSet " + resultSet);
		}catch(SQLException e){
			if (statement != null){
				statement.close();
			}
			if (connection != null){
				connection.close();
			}
			throw e;			
		}
		
		// Assigned only after the query has run.
		this.cb = cb;
		this.query = query;
	}

	/**
	 * @see com.zalberio.dp.FeatureSet#dispose()
	 */
	public void dispose() throws Exception {
		log.debug("trying to dispose FeatureSet " + resultSet);
		
		try{				
			// Statement and connection are fetched before the result set is closed, then all three
			// are closed innermost first. An SQLException here is logged, not rethrown.
			Statement stmt = resultSet.getStatement();
			Connection connection = stmt.getConnection();
			resultSet.close();		
			stmt.close();
			connection.close();			
		}catch(SQLException e){
			log.error("Error while trying to dispose FeatureSet", e);
		}
			
	}

	/**
	 * @see com.zalberio.dp.FeatureSet#getNextFeature()
	 */
	public Feature getNextFeature() throws Exception {
		log.debug("getNextFeature()");
		
		try{
			
			// Indexes come from result set metadata, so they are resolved on the first call and
			// reused for every row.
			initializeColumnsIndex();
			
			while (resultSet.next()){
				
				log.debug("Processing a result from resultset");
				// Built from the metadata on the first row, then cached.
				getTableInfo();
				
				Rendition featureRendition = null;
				Rendition featureLabelRendition = null;
				
				Geometry featureGeometry = null;
				
				Attribute[] attributes = new Attribute[tableInfo.getColumnCount()];
				
				// tableInfo column names are looked up case-sensitively in map, so they must match
				// the result set names exactly. The special columns are kept out of map and must
				// not appear here.
				for(int i=0; i<tableInfo.getColumnCount(); i++){
					attributes[i] = buildAttribute(((Integer)map.get(tableInfo.getColumnName(i))).intValue(), tableInfo.getColumnName(i));

				}

				PrimaryKey pk = null;
				
				if (tableInfo.getPrimaryKeyInfo().length>0){
					Attribute[] pkattributes = new Attribute[tableInfo.getPrimaryKeyInfo().length];
					for(int i=0; i<tableInfo.getPrimaryKeyInfo().length; i++){
						// Primary key info holds 0-based positions into attributes; for example
						// {0, 2} builds the key from the first and third columns.
						pkattributes[i] = attributes[tableInfo.getPrimaryKeyInfo()[i]];
					}
					pk = new PrimaryKey(pkattributes);
				}

				// Geometry is read only when both alias columns exist; otherwise the feature has a
				// null geometry.
				if (geometryIndex != -1 && geometryTypeIndex != -1){
					log.debug("Extracting geometry");
					try{
						String geometryType = resultSet.getString(geometryTypeIndex);
						featureGeometry = GeometryUtils.buildGeometry(resultSet.getBinaryStream(geometryIndex), geometryType, coordTransform);
					}catch(UnsupportedGeometryException e){
						log.debug("Geometry not supported, skipping record");
						// An unsupported geometry drops this row and the loop reads the next.
						continue;
					}
				}

				if (renditionIndex != -1){
					featureRendition = buildRendition(resultSet.getString(renditionIndex), tableDescHelper.getRenditionType());
				}

				if (labelRenditionIndex != -1){
					featureLabelRendition = buildRendition(resultSet.getString(labelRenditionIndex), tableDescHelper.getLabelRenditionColumnType());
				}

				return new FeatureImpl(attributes, pk, featureGeometry, featureRendition, featureLabelRendition);
			}
			log.debug("No more features");
			return null;
		}catch(Exception e){
			// Any failure, including an unsupported column type, is logged and rethrown to the
			// caller.
			log.error("An error occured in feature extraction", e);
			throw e;
		} 
	}
	

	/**
	 * @see com.zalberio.dp.FeatureSet#getRendition()
	 */
	public Rendition getRendition() throws Exception {
		// There is no set-wide rendition; renditions come per feature from the rendition columns.
		return null;
	}

	/**
	 * @see com.zalberio.dp.FeatureSet#getTableInfo()
	 */
	public TableInfo getTableInfo() throws Exception {
		log.debug("getTableInfo()");
		if (tableInfo==null){
			log.debug("TableInfo == null");
			tableInfo = TableInfoFactory.createTableInfo(tableDescHelper, cb, resultSet.getMetaData());
		}
		return tableInfo;
	}

	/**
	 * @see com.zalberio.dp.FeatureSet#isRewindable()
	 */
	public boolean isRewindable() {
		return false;
	}

	/**
	 * @see com.zalberio.dp.FeatureSet#rewind()
	 */
	public void rewind() throws Exception {
		// isRewindable reports false, so callers are expected not to call this.
		throw new RuntimeException("FeatureSetImpl.rewind() : Not supported.");
	}

	/**
	 * Locates the geometry, geometry type and rendition columns once,
	 * and records the SQL type of every other column by name.
	 */
	private void initializeColumnsIndex() throws Exception {		
		if (!isIndexesInitialized){
			ResultSetMetaData rsmd = resultSet.getMetaData();
			
			for(int i=1; i<=rsmd.getColumnCount(); i++){
				String name = rsmd.getColumnName(i);
				// The else-if chain gives each column at most one role; a column matching none
				// becomes an ordinary attribute keyed by its exact name.
				if (name.equalsIgnoreCase("_geometryAlias")){
					geometryIndex = i;
				}else if (tableDescHelper.getRenditionColumn() != null && name.equalsIgnoreCase(tableDescHelper.getRenditionColumn())){
					renditionIndex = i;
				}else if (tableDescHelper.getLabelRenditionColumn() != null && name.equalsIgnoreCase(tableDescHelper.getLabelRenditionColumn())){
					labelRenditionIndex = i;
				}else if (name.equalsIgnoreCase("_geometryTypeAlias")){
					geometryTypeIndex = i;
				}else{
					map.put(name, new Integer(rsmd.getColumnType(i)));
				}
			}
			
			isIndexesInitialized = true;
		}
	}
	
	private Rendition buildRendition(String definition, RenditionType renditionType) throws Exception {
		// A SQL NULL definition, or a rendition type other than mapbasic or mapxtreme, yields no
		// rendition.
		if(definition == null) return null;

		Rendition rendition = null;
		
		if (renditionType==RenditionType.mapbasic){
			rendition = RenditionFactory.createFromMapBasic(definition);
		}else if (renditionType==RenditionType.mapxtreme){
            rendition = RenditionHandler.createRendition(definition);
		}

		return rendition;
	}
	
	private Attribute buildAttribute(int sqlType, String name) throws Exception {
		Attribute attribute = null;
		
		// Any type not listed throws, and getNextFeature passes the exception on.
		switch (sqlType){
			case Types.BIGINT :
				// A value beyond the int range is read as a double.
				long bigint = resultSet.getLong(name);
				attribute = bigint == (int) bigint ? new Attribute((int) bigint) : new Attribute((double) bigint);
				if (resultSet.wasNull()) {
					attribute.set((Integer)null);
				}
				break;
			case Types.BIT :
				attribute = new Attribute(resultSet.getBoolean(name));
				break;
			case Types.BLOB :
				attribute = buildString(resultSet, name);
				break;
			case Types.BOOLEAN :
				attribute = new Attribute(resultSet.getBoolean(name));
				break;
			case Types.CHAR :
				attribute = buildString(resultSet, name);
				break;
			case Types.DATE :
				attribute = new Attribute(resultSet.getDate(name));
				break;
			case Types.DECIMAL :
				attribute = buildDouble(resultSet, name);
				break;
			case Types.DOUBLE :
				attribute = buildDouble(resultSet, name);
				break;
			case Types.FLOAT :
			case Types.REAL :
				attribute = buildFloat(resultSet, name);
				break;
			case Types.INTEGER :
				attribute = buildInt(resultSet, name);
				break;
			case Types.LONGVARCHAR :
				attribute = buildString(resultSet, name);
				break;
			case Types.NUMERIC :
				attribute = buildDouble(resultSet, name);
				break;
			case Types.OTHER :	
				attribute = buildString(resultSet, name);
				break;
			case SMALLDATETIME :
				attribute = new Attribute(resultSet.getTimestamp(name));
				break;
			case Types.SMALLINT :
				attribute = buildInt(resultSet, name);
				break;
			case Types.TIME :
				attribute = new Attribute(resultSet.getTime(name));
				break;
			case Types.TIMESTAMP :
				attribute = new Attribute(resultSet.getTimestamp(name));
				break;	
			case Types.VARCHAR :
				attribute = buildString(resultSet, name);
				break;
				
			default:
				throw new RuntimeException("FeatureSetImpl.buildAttribute() : sql.Types ["+sqlType+"] not supported.");				
		}
		
		return attribute;
	}
	
	/**
	 * Reads a double column, keeping SQL NULL as a null value.
	 * @param rs
	 * @param name
	 * @return the attribute
	 * @throws SQLException
	 */
	private Attribute buildDouble(ResultSet rs, String name) throws SQLException{
		Attribute att = new Attribute(rs.getDouble(name));
		// getDouble returns 0 for SQL NULL, so wasNull, read right after the get, is what tells a
		// stored 0 from NULL. The other build methods follow the same rule.
		if (rs.wasNull()) {
			att.set((Double)null);
		}
		return att;
	}

	/**
	 * Reads a float column, keeping SQL NULL as a null value.
	 * @param rs
	 * @param name
	 * @return the attribute
	 * @throws SQLException
	 */
	private Attribute buildFloat(ResultSet rs, String name) throws SQLException{
		Attribute att = new Attribute(rs.getFloat(name));
		if (rs.wasNull()) {
			att.set((Float)null);
		}
		return att;
	}
	
	/**
	 * Reads an integer column, keeping SQL NULL as a null value.
	 * @param rs
	 * @param name
	 * @return the attribute
	 * @throws SQLException
	 */
	private Attribute buildInt(ResultSet rs, String name) throws SQLException{
		Attribute att = new Attribute(rs.getInt(name));
		if (rs.wasNull()) {
			att.set((Integer)null); 
		}
		return att;
	}
	
	/**
	 * Reads a string column, keeping SQL NULL as a null value.
	 * @param rs
	 * @param name
	 * @return the attribute
	 * @throws SQLException
	 */
	private Attribute buildString(ResultSet rs, String name) throws SQLException{
		Attribute att = new Attribute(rs.getString(name));
		if (rs.wasNull()) {
			att.set((String)null);
		}
		return att;
	}
}
