/*
 * Turns the rows of a JDBC result set into map features, one row per call. Each row's spatial
 * column holds GML text, which a SAX parser and one shared GMLHandler turn into a Geometry.
 * Rendition columns become Renditions, primary-key columns feed a PrimaryKey, and every other
 * column becomes a typed Attribute. Column positions and SQL types are read from the result set
 * metadata on the first getNextFeature call. An optional FeatureFilter is applied only to line
 * geometries, rows with a NULL geometry or a rejected filter test are skipped, and dispose closes
 * the result set, its statement and the connection.
 */
package com.obbelio.map.dp.dbgml;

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

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

public class FeatureSetImpl implements FeatureSet 
{
	private static Log log = LogFactory.getLog(FeatureSetImpl.class);
	
	private Connection connection;
	private ResultSet resultSet;
	private DBGMLTableDescHelper tableDescHelper;
	private CoordTransform coordTransform;

	/**
	 * Guards the one-time metadata scan; the index fields below are 1-based JDBC positions, and -1
	 * means the column is absent, so it never matches a loop counter that starts at 1.
	 */
	private boolean isIndexesInitialized = false;
	private int geometryIndex = -1;
	private int renditionIndex = -1;
	private int labelRenditionIndex = -1;
	/**
	 * Positions of key columns in the order they occur in the result set, sized to the number of
	 * configured key columns; a key column missing from the result leaves its slot at 0, which
	 * matches no column.
	 */
	private int[] pkIndexes;
	/**
	 * java.sql.Types codes stored at position minus one.
	 */
	private int[] columnTypes;
	private int columnCount = 0;

	/**
	 * Overwritten as each row's matching column is read; the filter branch may null them before
	 * the feature is built.
	 */
	private Rendition featureRendition = null;
	private Rendition featureLabelRendition = null;
	private Geometry featureGeometry = null;

	private FeatureFilter filter = null;
	
	
	// XML util objects
	private SAXParser saxParser = null;
	private GMLHandler handler = null;
	
	/**
	 * Counts every row read, skipped ones included.
	 */
	private int nextCount = 0;

	
	
	
	
	/**
	 * The parser and handler are built once here and reused for every row.
	 */
	public FeatureSetImpl(DBGMLTableDescHelper tableDescHelper, Connection connection, ResultSet resultSet, CoordTransform coordTransform) throws Exception
	{
		this.tableDescHelper = tableDescHelper;
		this.coordTransform = coordTransform;
		this.connection = connection;
		this.resultSet = resultSet;
		this.isIndexesInitialized = false;

		// Initialize parser
		initParser();
	}
	
	
	
	public FeatureSetImpl(DBGMLTableDescHelper tableDescHelper, Connection connection, ResultSet resultSet, CoordTransform coordTransform, FeatureFilter filter) throws Exception
	{
		this.tableDescHelper = tableDescHelper;
		this.coordTransform = coordTransform;
		this.connection = connection;
		this.resultSet = resultSet;
		this.filter = filter;
		this.isIndexesInitialized = false;

		// Initialize parser
		initParser();
	}
	
	
	
	
	








	///////////////////// PUBLIC INTERFACE /////////////////////
	
	
	
	
	/* (non-Javadoc)
	 * @see com.zalberio.dp.Dispatchable#dispose()
	 */
	public void dispose() 
	{
		// The statement is fetched before the result set is closed, because JDBC calls on a closed
		// result set throw; each close has its own try so one failure doesn't stop the later
		// closes.
		Statement statement = null;
		
		try { statement = resultSet.getStatement(); } catch (Exception e) { }

		try { resultSet.close(); } catch (Exception e) { log.error("", e); }
		
		try { if (statement != null) {statement.close(); } } catch (Exception e) { log.error("", e); }
		
		try { connection.close(); } catch (Exception e) { log.error("", e); }
	}
	
	
	
	
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#getNextFeature()
	 */
	public Feature getNextFeature() throws Exception 
	{
		if (!this.isIndexesInitialized)
			initializeColumnsIndex(resultSet.getMetaData());
		
		// The label lets the skips inside the column loop jump straight to the next row.
		rows:
		while (resultSet.next())
		{
			this.nextCount++;
			
			// Sized for all columns because the count of plain columns is only known after the
			// loop; with 5 columns including geometry and rendition, columnCursor ends at 3 and
			// only 3 attributes are copied out.
			Attribute[] attrs = new Attribute[this.columnCount];
			Attribute[] keys = new Attribute[this.pkIndexes.length];
			
			Geometry geometry = null;
			Rendition rendition = null;
			Rendition labelRendition = null;
			
			Reader reader = null;
			
			int columnCursor = 0;
			for (int i = 1; i <= columnCount; i++) 
			{
				if (i == this.geometryIndex)
				{
					try
					{
						Reader streamReader = resultSet.getCharacterStream(this.geometryIndex);
						// A null stream means a NULL geometry, and the row is skipped by moving
						// on to the next row. The finally below closes nothing for that row.
						if (streamReader != null)
						{
							reader = new BufferedReader(streamReader);
							this.featureGeometry = buildGeometry(reader);
						}
						else
						{
							//La géométrie est NULL  : On saute ce Feature
							continue rows;
						}
					}
					finally
					{
						// Runs also when parsing throws, so the row's stream is closed on every
						// path.
						if (reader != null) reader.close();
					}
				}
				else if (i == this.renditionIndex)
					this.featureRendition = buildRendition(resultSet.getString(this.renditionIndex), this.tableDescHelper.getRenditionType());
				else if (i == this.labelRenditionIndex)
					this.featureLabelRendition = buildRendition(resultSet.getString(this.labelRenditionIndex), this.tableDescHelper.getLabelRenditionColumnType());
				else
				{
					// JDBC positions start at 1, so the type sits at i-1.
					attrs[columnCursor] = buildAttribute(this.columnTypes[i-1], i);
								
					// The key slot is chosen by where i sits in pkIndexes, not by column order.
					addAttributeToPrimaryArray(keys, attrs[columnCursor], i);
					
					columnCursor++;
				}					
			}
			PrimaryKey pks	= new PrimaryKey(keys);
			
			Attribute[] columnAttributes = new Attribute[columnCursor];
			System.arraycopy (attrs, 0, columnAttributes, 0, columnCursor);
			
			Feature feature = null;

			//Filtre appliqué
			if (this.filter != null && this.featureGeometry.getType() == Geometry.TYPE_LINE)
			{				
				// Transmettre la rendition du feature au filtre pour qu'il puisse la tester.
				if (this.filter.getFilterQueryParams().getRendition())
					this.filter.setFeatureRendition(this.featureRendition);
				
				if (this.filter.isValid(this.featureGeometry))
				{
					// After the test, the parts the original query didn't ask for are dropped, so
					// the geometry or rendition may have been read only to test the filter.
					if (!this.filter.getOriginalQueryParams().getGeometry())
						this.featureGeometry = null;
					
					if (!this.filter.getOriginalQueryParams().getRendition())
						this.featureRendition = null;
					
					if (!this.filter.getOriginalQueryParams().getLabelRendition())
						this.featureLabelRendition = null;
					
					return new FeatureImpl(columnAttributes, pks, this.featureGeometry, this.featureRendition, this.featureLabelRendition);		
				}
				else
				{
					// A rejected row is skipped, like a NULL geometry.
					continue rows;
				}
			}
			//SANS Filtre
			else
			{
				feature = new FeatureImpl(columnAttributes, pks, this.featureGeometry, this.featureRendition, this.featureLabelRendition);		
			}
			// Reached when there is no filter or the geometry isn't a line, so such rows are
			// returned untested.
			return feature;
		}
		// Null tells the caller the rows are used up.
		return null;
	}
	
	
	
	
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#getRendition()
	 */
	public Rendition getRendition() throws Exception 
	{
		// No rendition is given for the whole set; renditions come with each feature.
		return null;
	}
	
	
	
	
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#getTableInfo()
	 */
	public TableInfo getTableInfo() throws Exception 
	{
		// A new TableInfoImpl is built on each call.
		return new TableInfoImpl(this.tableDescHelper, this.resultSet);
	}
	
	
	
	
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#isRewindable()
	 */
	public boolean isRewindable() 
	{
		return false;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.zalberio.dp.FeatureSet#rewind()
	 */
	public void rewind() throws Exception 
	{
		// Matches isRewindable returning false: rows are read forward only.
		throw new RuntimeException ("FeatureSetImpl.rewind() : Not supported.");
	}
	
	
	
	
	
	




	
	
	
	/**
	 * The new filter applies from the next row read.
	 */
	public void setFeatureFilter(FeatureFilter filter)
	{
		this.filter = filter;
	}
	
	
	
	
	
	
	
	
	
	///////////////////// PRIVATE INTERFACE /////////////////////
	
	
	
	private Geometry buildGeometry(Reader reader) throws Exception
	{
		// The handler is shared: each geometry starts its point lists and bounds anew.
		saxParser.parse(new InputSource(reader), handler);

		// Reads the state the handler kept from the parse that just ended.
		return handler.getGeometry();
	}
	
	
	
	
	/**
	 * Names are matched without case; the spatial column is tested first, so a column that also
	 * matches a rendition name is taken as geometry. Geometry and rendition columns are never
	 * counted as keys, but every column's SQL type is recorded.
	 */
	private void initializeColumnsIndex(ResultSetMetaData metaData) throws Exception
	{
		String[] pksColumns = this.tableDescHelper.getPrimaryKeyColumns();
		this.pkIndexes = new int[pksColumns.length];
		this.columnCount = metaData.getColumnCount();
		int[] colIndexes = new int[pksColumns.length];
		this.columnTypes = new int[this.columnCount];
		
		String name;
		
		int pkCursor = 0;
		
		for (int i = 1; i <= this.columnCount; i++) 
		{
			name = metaData.getColumnName(i);
			
			if (name.equalsIgnoreCase(this.tableDescHelper.getSpatialColumn()))
				this.geometryIndex = i;
			
			else if (this.tableDescHelper.getRenditionColumn() != null && name.equalsIgnoreCase(this.tableDescHelper.getRenditionColumn()))
				this.renditionIndex = i;
			
			else if (this.tableDescHelper.getLabelRenditionColumn() != null && name.equalsIgnoreCase(this.tableDescHelper.getLabelRenditionColumn()))
				this.labelRenditionIndex = i;
			
			else
			{
				// Returns the cursor advanced by one when name is a key column.
				pkCursor = addToPKIndexes(pksColumns, name, pkCursor, i);
			}

			this.columnTypes[i-1] = metaData.getColumnType(i);
		}
		this.isIndexesInitialized = true;
	}
	
	
	
	
	
	/**
	 * Fills pkIndexes in result-set order: with key columns {"B","A"} and A at position 2, B at 4,
	 * pkIndexes becomes {2,4}, so keys[0] holds A.
	 */
	private int addToPKIndexes(String[] pksColumns, String name, int pkCursor, int index)
	{
		for (int i = 0; i < pksColumns.length; i++) 
		{
			if (name.equalsIgnoreCase(pksColumns[i]))
			{
				this.pkIndexes[pkCursor] = index;

				pkCursor++;
				break;
			}
		}
		return pkCursor;
	}
	
	
	
	
	/**
	 * A null definition gives a null rendition, and so does any type other than mapbasic or
	 * mapxtreme.
	 */
	private Rendition buildRendition(String definition, RenditionType renditionType) throws Exception
	{
		if (definition == null) 
			return null;
		
		Rendition rendition = null;

		if (renditionType == RenditionType.mapbasic)
			rendition = RenditionFactory.createFromMapBasic(definition);
		
		else if (renditionType == RenditionType.mapxtreme)
			throw new RuntimeException ("FeatureSetImpl.buildRendition() : RenditionType.MAPXTREME not supported.");
		
		return rendition;
	}
	
	
	
	
	/**
	 * DECIMAL is read as double, SMALLINT as int, BIT and BOOLEAN as boolean; by JDBC rules a SQL
	 * NULL reads as 0, 0.0 or false for these, but as null for strings and dates.
	 */
	private Attribute buildAttribute(int sqlType, int index) throws Exception
	{
		Attribute attribute = null;
		
		switch (sqlType) 
		{
			//boolean
			case java.sql.Types.BIT:
				attribute = new Attribute (resultSet.getBoolean(index));
				break;
				
			//string
			case java.sql.Types.LONGVARCHAR:
				attribute = new Attribute (resultSet.getString(index));
				break;
			case java.sql.Types.VARCHAR:
				attribute = new Attribute (resultSet.getString(index));
				break;
				
			//double
			case java.sql.Types.DOUBLE:
				attribute = new Attribute (resultSet.getDouble(index));
				break;
				
			//float
			case java.sql.Types.FLOAT:
				attribute = new Attribute (resultSet.getFloat(index));
				break;
				
			//decimal
			case java.sql.Types.DECIMAL:
				attribute = new Attribute (resultSet.getDouble(index));
				break;
			
			//int
			case java.sql.Types.INTEGER:
				attribute = new Attribute (resultSet.getInt(index));
				break;
				
			//smallIt
			case java.sql.Types.SMALLINT:
				attribute = new Attribute (resultSet.getInt(index));
				break;
				
			//date
			case java.sql.Types.TIMESTAMP:
				attribute = new Attribute (resultSet.getTimestamp(index));
				break;
					
			//date
			case java.sql.Types.DATE:
				attribute = new Attribute (resultSet.getDate(index));
				break;
				
			//boolean
			case java.sql.Types.BOOLEAN:
				attribute = new Attribute (resultSet.getBoolean(index));
				break;
			
			
			
			//Si aucun type n'est supporté.
			default:
				// The first column of another type ends getNextFeature with this exception, so
				// every plain column must have one of the types above.
				throw new RuntimeException("FeatureSetImpl.buildAttribute() : sql.Types [" + sqlType + "] not supported.");
		}
		return attribute;
	}
	
	
	
	
	
	
	/**
	 * Checks every slot; a column that is not a key leaves keys unchanged.
	 */
	private void addAttributeToPrimaryArray(Attribute[] keys, Attribute attr, int i) throws Exception
	{
		for (int j = 0; j < this.pkIndexes.length; j++)
			if (i == this.pkIndexes[j])
				keys[j] = attr;
	}	
	
	
	
	
	
	private void initParser() throws Exception
	{
		// Initialisation du Parser
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness is on, and both external entity features are off, so parsing never
		// loads outside entity content.
		spf.setNamespaceAware(true);
		// Pas de résolution des entités externes
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		this.saxParser = spf.newSAXParser();
		
		// Initialisation du Handler
		this.handler = new GMLHandler(this.coordTransform);
	}
		
}
