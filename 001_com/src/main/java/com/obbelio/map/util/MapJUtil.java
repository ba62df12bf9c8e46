/*
 * Static helpers for a map layer library: they find and cache a table's geometry type, search a
 * layer by one attribute value, copy and print table schemas, and create a table on disk. Table
 * creation prints the schema to a temporary text file, and CreateTableCommand reads it back, so
 * listTableInfo and createTableInfoFromDesc must agree on one format: header lines, a blank line,
 * then one "name TAB type" line per column. Other helpers format attribute values by type code,
 * map type codes to names and back, list image MIME types, compute great-circle distances and add
 * a disabled WMS layer to a map.
 */
package com.obbelio.map.util;

import com.obbelio.map.loader.TabLoader;
import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.util.Main;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.wms.WMSRasterDataProviderHelper;
import com.zalberio.dp.wms.WMSRasterTableDescHelper;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.MapJ;
import com.zalberio.tab.dp.TABDataProvider;
import com.zalberio.util.CacheManager;
import com.zalberio.util.CacheType;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IncompatibleFeatureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapJUtil {

  private static final String RASTER_SPLITTER = ",";
  private static final String RASTER_FORMATS = "raster.supportedFormats";
  private static final Log log = LogFactory.getLog(MapJUtil.class);
  
  /**
   * Shared by getFeatureSetDefault. It asks for geometry, primary key and rendition, but not label
   * points, label rendition or raster, with a partial search type.
   */
  public static final QueryParams QUERY_PARAMS;
  public static final Vector EMPTY_VECTOR = new Vector();
  
  /**
   * cache the QueryParams because we always want all the info
   */
  static {
    QUERY_PARAMS = new QueryParams(QueryParams.EMPTY_PARAMS);
    QUERY_PARAMS.setGeometry(true);
    QUERY_PARAMS.setLabelPoint(false);
    QUERY_PARAMS.setLabelRendition(false);
    QUERY_PARAMS.setPrimaryKey(true);
    QUERY_PARAMS.setRaster(false);
    QUERY_PARAMS.setRendition(true);
    QUERY_PARAMS.setSearchType(SearchType.partial);
  }

  /**
   * Passes a null layer, so a layer is loaded from the table only when the geometry type is not
   * already in its metadata.
   */
  public static int getGeometryType(Table table) throws Exception{
    return getGeometryType(table, null);
  }


  public static int getGeometryType(Table table, FeatureLayer fl) throws Exception{
    // The metadata entry acts as a cache. A stored non-numeric value makes parseInt throw here
    // instead of recomputing the type.
    if (table.getMetadata().get("\\Entity and Attribute Information\\Overview Description\\Entity and Attribute Detail Citation\\GeometryType")!=null){
      return Integer.parseInt(table.getMetadata().get("\\Entity and Attribute Information\\Overview Description\\Entity and Attribute Detail Citation\\GeometryType"));
    }
    if(fl==null){
      // The table is loaded into a throwaway MapJ only so that its features can be inspected.
      TabLoader tabLoader = TabLoaderFactory.createTabLoader(table);
      fl = tabLoader.load(new MapJ(),"");
    }
    int geometryType = getGeometryType(fl);
    // Stored as text so that the next call returns early at the metadata check without loading
    // features.
    table.getMetadata().add("\\Entity and Attribute Information\\Overview Description\\Entity and Attribute Detail Citation\\GeometryType", geometryType+"");

    /**
     * if it's a PersistentTable we want to save the metadata on the back of the .tab
     */
    if (table instanceof PersistentTable){
      PersistentTable pTable = (PersistentTable)table;
      log.debug("Saving geometry type in .TAB:"+pTable.getFile());
      // The file's modification time is restored after the write, so saving this cached value does
      // not make the .tab look edited.
      long backupLastModified = pTable.getFile().lastModified();
      pTable.write();
      pTable.getFile().setLastModified(backupLastModified);
    }
    return geometryType; 
  }

  /**
   * Tries the type cached in the layer's application properties first, then scans features. It
   * returns the type of the first feature that has a geometry, 0 if none has one, and -1 if the
   * search yields no feature set.
   */
  public static int getGeometryType(FeatureLayer featureLayer) throws Exception{
    Properties p = featureLayer.getApplicationProperties();
    if (p!=null){
      String geometryType = p.getProperty( 
        "\\Entity and Attribute Information\\Overview Description\\Entity and Attribute Detail Citation\\GeometryType"); 
      if (geometryType!=null){
        // If the cached value does not parse, the exception is ignored and the type is recomputed
        // by the scan below.
        try{
          return Integer.parseInt(geometryType);
        }
        catch(Exception e){
          
        }
      }
    }
    else{
      // New properties are attached to the layer so that the type found below is cached on it.
      p = new Properties();
      featureLayer.setApplicationProperties(p);
    }


    FeatureSet featureSet = null;

    featureSet = getFeatureSetDefault( featureLayer);
    try{
      Feature feature = null;
      if (featureSet==null)
        return -1;

      // Features without geometry are skipped, so a layer whose first rows have no shape still
      // gets a type.
      while((feature=featureSet.getNextFeature())!=null){
        if (feature.getGeometry()!=null)
          break;
      }
      if (feature!=null){
        int iGeometryType = feature.getGeometry().getType();
        p.put("\\Entity and Attribute Information\\Overview Description\\Entity and Attribute Detail Citation\\GeometryType", iGeometryType+"");
        return iGeometryType;
      }
      // No feature had a geometry. Neither 0 nor -1 is cached, so later calls scan again.
      return 0;
    }
    finally{
      // Runs on every exit path, including the early return of -1 and the returns after a type is
      // found.
      if (featureSet!=null)
        featureSet.dispose();
    }
  }

  /**
   * Resolves the column name to its index, then to a type code of the kind lookupTypeName
   * translates.
   */
  public static int getColumnType(FeatureLayer layer, String columnName) throws Exception{
    TableInfo tableInfo = layer.getTableInfo();
    return tableInfo.getColumnType( tableInfo.getColumnIndex( columnName));
  }

  /**
   * Reads every feature with the shared QUERY_PARAMS and an empty column list.
   */
  public static FeatureSet getFeatureSetDefault(FeatureLayer featureLayer) throws Exception{
    return featureLayer.searchAll( EMPTY_VECTOR, QUERY_PARAMS);
  }

  /**
   *
   * @param layer FeatureLayer the layer on which we will search
   * @param list List the list of columns we want in the result
   * @param nColumnIndex String the column on which we will search
   * @throws Exception
   * @return FeatureSet
   */
  public static FeatureSet searchByAttribute(FeatureLayer layer, List list, String nColumnIndex, Attribute value, QueryParams qp) throws Exception{
    // Fast path: an equality search done by the layer. Any exception here is swallowed, including
    // the one a null list causes, and the manual fallback below runs instead.
    try{
      List columns = Arrays.asList( (String[])list.toArray(new String[list.size()]));
      List searchColumns = Arrays.asList( new String[]{nColumnIndex});
      List searchOps = Arrays.asList( new AttOperator[]{AttOperator.eq});
      List values = Arrays.asList( new AttTuple[]{new AttTuple(value)});

      FeatureSet fs;
      fs = layer.searchByAttributes( columns, searchColumns, searchOps, values, qp);
      return fs;
    }
    catch(Exception e){
    }

    // Fallback: read all features and filter them in memory, keeping the matches in a temporary
    // annotation layer on a new map that uses the source layer's coordinate system.
    MapJ map = new MapJ();
    map.setNumericCoordSys(layer.getTableInfo().getCoordSys());
    FeatureLayer resultLayer = null;


    // The search column goes first, so attribute 0 of each feature is the value being compared;
    // the +1 makes room for it.
    List searchColumns = new ArrayList((list!=null?list.size():0) + 1);
    searchColumns.add(nColumnIndex);
    if ( list != null )
      searchColumns.addAll(list);
    FeatureSet fs = layer.searchAll(searchColumns, qp);
    try{
      //create annotation layer. So we can return every column
      TableDescHelper tdh = new AnnotationTableDescHelper();
      TableInfo fsTableInfo = fs.getTableInfo();

      // Builds the temporary layer's schema from the search result. See copyTableInfo for which
      // columns it keeps.
      TableInfoImpl tabInfo = copyTableInfo(fsTableInfo, layer, searchColumns);
      map.setNumericCoordSys(tabInfo.getCoordSys());

      DataProviderHelper dph = new AnnotationDataProviderHelper(tabInfo);
      LocalDataProviderRef ldpr = new LocalDataProviderRef(dph);
      //we get the temp layer
      resultLayer = (FeatureLayer)map.getLayers().addLayer(ldpr, tdh, "temp");


      // Keeps only the features whose first attribute equals value. A null first attribute throws
      // at once.
      for(Feature f=null;((f=fs.getNextFeature())!=null);){
        Attribute attribute = f.getAttribute(0);
        if (attribute==null)
          throw new NullPointerException();

        if (attribute.equals(value)){
          try{
            resultLayer.addFeature(f);
          }
          catch(IncompatibleFeatureException e){
            log.error(e);
            throw e;
          }
        }
      }
    }
    finally{
      fs.dispose();
    }
    // The final search over the temporary layer returns only the columns the caller asked for,
    // without the prepended search column.
    return resultLayer.searchAll(list, qp);
  }

    /**
   * copy a TableInfo
   * @param selectedColumns
   * @return TableInfoImpl
   */
  public static com.zalberio.dp.util.TableInfoImpl copyTableInfo(TableInfo fsTableInfo, FeatureLayer layer, List selectedColumns) throws Exception{
    // Builds a detached TableInfoImpl with no raster. Name and coordinate system come from
    // fsTableInfo. For an annotation source layer, the columns are exactly selectedColumns in
    // order and there is no primary key; otherwise every column and the primary key are copied.
    String tableName = fsTableInfo.getName();
    CoordSys coordsys = fsTableInfo.getCoordSys();
    int columnCount = fsTableInfo.getColumnCount();

    String columns[] = null;
    int types[] = null;
    int primaryKeyColumns[] = null;
    
    // The branch depends on the source layer's desc helper, not on the table info being copied.
    if( layer.getTableDescHelper() instanceof AnnotationTableDescHelper ) {
      
      List listColumns = new ArrayList( columnCount );
      List listTypes = new ArrayList( columnCount );
      
      Iterator it = selectedColumns.iterator();
      while( it.hasNext() ) {
        String strColumn = (String)it.next();
        listColumns.add( strColumn );
        int columnIndex = fsTableInfo.getColumnIndex( strColumn );
        int type = fsTableInfo.getColumnType( columnIndex );
        listTypes.add( new Integer( type ));
      }
      
      it = null;
      
      // The count is reset to the number of selected columns, so with 3 of 10 columns selected the
      // arrays and the count passed on are all 3.
      columnCount = listColumns.size();
      
      columns = (String [])listColumns.toArray( new String[ columnCount ]);
      
      int i = 0;

      types = new int[ columnCount ];
      it = listTypes.iterator();
      while( it.hasNext() ) {
        Integer objType = (Integer) it.next();
        types[ i ] = objType.intValue();
        i++;
      }
      
      i = 0;
      it = null;
      
      // Annotation copies carry an empty primary key.
      primaryKeyColumns = new int[ 0 ];
    }
    else {
      columns = new String[ columnCount ];
      types = new int[ columnCount ];

      for( int i = 0; i < columnCount; i++ ) {
        columns[ i ] = fsTableInfo.getColumnName( i );
        types[ i ] = fsTableInfo.getColumnType( i );
      }

      primaryKeyColumns = fsTableInfo.getPrimaryKeyInfo();
    }
    
    return new TableInfoImpl( tableName, coordsys,  
      columns, types, columnCount, primaryKeyColumns, false );
  }

  /**
   * Writes the schema text that createTableInfoFromDesc parses. Any exception is logged, not
   * thrown, so the output may be cut short.
   */
  public static void listTableInfo( TableInfo tableInfo, PrintStream out ) {
    try {
      out.print( "Name=" );
      out.print( tableInfo.getName() );
      out.println();

      DoubleRect bounds = tableInfo.getBounds();
      if( bounds != null ) {
        out.print( "Bounds=" );
        out.print( bounds );
        out.println();
      }

      CoordSys coordSys = tableInfo.getCoordSys();
      if( coordSys != null ) {
        out.print( "CoordSys=" );
        out.print( coordSys.createMapBasicString() );
        out.println();
      }

      int[] pkInfo = tableInfo.getPrimaryKeyInfo();
      // The PrimaryKey line is left out when the key is empty or is only the reserved ID column,
      // which listTableInfo never prints.
      if( pkInfo != null && pkInfo.length > 0
        && !( pkInfo.length == 1 && tableInfo.getColumnName( pkInfo[ 0 ] ).equals( "MapInfo_ID" ))) {
        out.print( "PrimaryKey=" );

        for( int i = 0; i < pkInfo.length; i++ ) {
          int index = pkInfo[ i ];
          // Converts each key index to its position among the printed columns by counting reserved
          // ID columns before it. For columns [ID, A, B], key index 2 is printed as 1.
          for( int j = 0; j < pkInfo[ i ]; j++ )
            if( tableInfo.getColumnName( j ).equals( "MapInfo_ID" ))
              index--;
          out.print( index );
          
          if( i != pkInfo.length - 1 )
            out.print( "," );
        }

        out.println();
      }

      out.println();

      // Each line is the name, a TAB (char 9) and the type name. The reserved ID column is skipped
      // so that it is not created again from the description.
      for( int i = 0; i < tableInfo.getColumnCount(); i++ ) {
        String name = tableInfo.getColumnName( i );

        if( !name.equals( "MapInfo_ID" )) {
          out.print( name );
          out.print( (char) 9 );
          out.print( lookupTypeName( tableInfo.getColumnType( i )));
          out.println();
        }
      }

      // The first of these blank lines ends the column section for the reader.
      out.println();
      out.println();
    }
    catch( Exception e ) {
      log.error( e );
    }
  }

  /**
   * Reverse of lookupTypeName for the names printed in descriptions. An unknown name throws a
   * RuntimeException; DECIMAL and DOUBLE both give 6.
   */
  public static int lookupMapInfoType( String typeName ) {
    if( "BOOLEAN".equals( typeName )) {
      return 1;
    }
    else if( "BYTE".equals( typeName )) {
      return 2;
    }
    else if( "DATE".equals( typeName )) {
      return 8;
    }
    else if( "DECIMAL".equals( typeName )) {
      return 6;
    }
    else if( "DOUBLE".equals( typeName )) {
      return 6;
    }
    else if( "FLOAT".equals( typeName )) {
      return 5;
    }
    else if( "INT".equals( typeName )) {
      return 4;
    }
    else if( "NONE".equals( typeName )) {
      return 0;
    }
    else if( "SHORT".equals( typeName )) {
      return 3;
    }
    else if( "STRING".equals( typeName )) {
      return 7;
    }

    throw new RuntimeException();
  }

  /**
   * Maps a type code to the name written in descriptions, e.g. 7 gives "STRING". A code outside 0
   * to 9 leaves typeName null and throws a NullPointerException.
   */
  public static String lookupTypeName( int tableInfoType ) {
    String typeName = null;

    switch( tableInfoType ) {
      case 1:
        typeName = "BOOLEAN";
        break;

      case 2:
        typeName = "BYTE";
        break;

      case 8:
        typeName = "DATE";
        break;

      case 6:
        typeName = "DOUBLE";
        break;

      case 9:
        typeName = "DECIMAL";
        break;

      case 5:
        typeName = "FLOAT";
        break;

      case 4:
        typeName = "INT";
        break;

      case 0:
        typeName = "NONE";
        break;

      case 3:
        typeName = "SHORT";
        break;

      case 7:
        typeName = "STRING";
        break;
    }

    if( typeName == null )
      throw new NullPointerException();

    return typeName;
  }

  private static String createTableInfoDescFile( TableInfo tableInfo )
    throws Exception {

    // The file is deleted when the JVM exits, not after the table is created.
    File file = File.createTempFile( "tab_" + tableInfo.getName(), ".tab_desc" );
    file.deleteOnExit();
    FileOutputStream fos = new FileOutputStream( file );
    // UTF-8 matches the encoding createTableInfoFromDesc reads with.
    PrintStream out = new PrintStream( fos, false, "UTF-8" );
    listTableInfo( tableInfo, out );
    out.close();
    return file.getPath();
  }

  /**
   * Writes the schema to a temporary description file, then passes CreateTableCommand's class name
   * with that file and the target path to Main.call.
   */
  public static void createTable(String path, TableInfo tableInfo) throws Exception{
    String tableInfoDescFile = createTableInfoDescFile(tableInfo);
    String[] cmdarray = new String[]{
      CreateTableCommand.class.getName()
      ,tableInfoDescFile
      ,path
    };
    Main.call(cmdarray);
  }

  /**
   * Arguments are the description file, then the folder. It ends the JVM with status 0 on success
   * or 1 after logging any Throwable.
   */
  public static class CreateTableCommand{
    public static void main(String [] args){
      try{
        String tableDescFileName = args[0];
        String folder = args[1];
        TableInfo tableInfo = createTableInfoFromDesc(tableDescFileName);

        TABDataProvider dp = new TABDataProvider( folder);
        dp.createTable(tableInfo);
        // The table-file and table-info caches are cleared so that later reads see the newly
        // created table.
        CacheManager.clearLocalCache( CacheType.TABFILE_CACHE );
        CacheManager.clearLocalCache( CacheType.TABLEINFO_CACHE );
        System.exit(0);
      }catch(Throwable e){
        log.error(e);
        System.exit(1);
      }
    }
  }

  /**
   * Parses the listTableInfo format. Header lines are read until the first blank line, and Bounds
   * lines are ignored. Column lines follow until the next blank line.
   */
  private static TableInfo createTableInfoFromDesc(String tableDescFileName) throws FileNotFoundException, IOException, Exception {
    File file = new File(tableDescFileName);
    FileInputStream fis = new FileInputStream(file);
    LineNumberReader reader = new LineNumberReader( new InputStreamReader( fis,"UTF-8"));

    String s = null, t = null;
    String tableName = null;
    CoordSys coordSys = null;
    int[] primaryKeyColumns = null;
    boolean bHasRaster = false;

    // Every line is trimmed, so a blank line, not whitespace, marks the end of a section.
    while((s=reader.readLine().trim()).length() >0 ) {
      if( s.startsWith( "Name=" )) {
        t = s.substring( 5 );
        tableName = t;
      }
      else if( s.startsWith( "CoordSys=" )) {
        t = s.substring( 9 );
        coordSys = CoordSys.createFromMapBasic( t );
      }
      else if( s.startsWith( "PrimaryKey=" )) {
        t = s.substring( 11 );
        String[] saColumnIndexes = t.split( "," );
        primaryKeyColumns = new int[ saColumnIndexes.length ];

        for( int i = 0; i < saColumnIndexes.length; i++ )
          primaryKeyColumns[ i ] =
            Integer.parseInt(
              saColumnIndexes[ i ] );
      }
    }

    List columnNamesList = new ArrayList();
    List columnTypesList = new ArrayList();

    // Each column line is split on TAB into a name and a type name, e.g. "CITY\tSTRING" becomes
    // CITY with code 7.
    while( ( s = reader.readLine().trim() ).length() > 0 ) {
      String[] sa = s.split( "\t" );
      String fieldName = sa[ 0 ];
      String typeName = sa[ 1 ];
      int type = lookupMapInfoType( typeName );
      columnNamesList.add( fieldName );
      columnTypesList.add( new Integer( type ));
    }

    String[] columnNames = (String[])columnNamesList.toArray( new String[ columnNamesList.size() ]);
    int[] columnTypes = new int[ columnTypesList.size() ];

    for( int i = 0; i < columnTypesList.size(); i++ )
      columnTypes[ i ] = ( (Integer)columnTypesList.get( i ) ).intValue();

    int nColumns = columnNamesList.size();
    // The table is always created without raster. A description with no PrimaryKey line passes a
    // null key.
    return new TableInfoImpl( tableName, coordSys, columnNames, columnTypes, nColumns, primaryKeyColumns, bHasRaster);
  }


  /**
   * Prints a sample value with the pattern "#.######", which keeps at most six fraction digits,
   * e.g. ending .567568.
   */
  public static void main(String args[]) throws Exception{
    Double d = new Double(4.656687664567568E09);
    DecimalFormat df = new DecimalFormat();
    df.applyPattern("#.######");
    System.err.println("d= " + df.format(d.doubleValue()));
  }

    /**
     * Returns an empty string for a null attribute or one whose text is empty. Otherwise it reads
     * the value through the getter that matches the type code; codes 4 and 3 share the int path,
     * and unknown codes use toString.
     */
    public static String format(com.zalberio.dp.Attribute attribute, int type){
      String response = "";
      if( attribute == null || attribute.toString().equals("")){
        return response;
      }
      switch( type){
        case 1:
          response = new Boolean(attribute.getBoolean()).toString();
          break;
        case 2:
          response = new Byte(attribute.getByte()).toString();
          break;
        case 8:
          response = attribute.getDate().toString();
          break;
        case 9:
          response = new BigDecimal( attribute.toString()).toString();
          break;
        case 6:
          response = attribute.toString();
          break;
        case 5:
          response = new Float(attribute.getFloat()).toString();
          break;
        case 7:
          response = attribute.toString();
          break;
        case 4:
        case 3:
          response = new Integer(attribute.getInt()).toString();
          break;
        default:
          response = attribute.toString();
          break;
      }
      return response;
    }

    /**
     * Returns the LabelProperties constant object equal to intVal, not the passed Integer.
     * Horizontal constants are checked before vertical ones, so if values overlap, the horizontal
     * constant is returned; no match throws.
     */
    public static Integer getMapJAlignmentInstance(Integer intVal) {
      if(LabelProperties.HORIZ_ALIGN_CENTER.equals(intVal)) {
        return LabelProperties.HORIZ_ALIGN_CENTER;
      } else if(LabelProperties.HORIZ_ALIGN_DEFAULT.equals(intVal)) {
        return LabelProperties.HORIZ_ALIGN_DEFAULT;
      } else if(LabelProperties.HORIZ_ALIGN_LEFT.equals(intVal)) {
        return LabelProperties.HORIZ_ALIGN_LEFT;
      } else if(LabelProperties.HORIZ_ALIGN_RIGHT.equals(intVal)) {
        return LabelProperties.HORIZ_ALIGN_RIGHT;
      } else if(LabelProperties.VERT_ALIGN_BASELINE.equals(intVal)) {
        return LabelProperties.VERT_ALIGN_BASELINE;
      } else if(LabelProperties.VERT_ALIGN_BOTTOM.equals(intVal)) {
        return LabelProperties.VERT_ALIGN_BOTTOM;
      } else if(LabelProperties.VERT_ALIGN_CENTER.equals(intVal)) {
        return LabelProperties.VERT_ALIGN_CENTER;
      } else if(LabelProperties.VERT_ALIGN_DEFAULT.equals(intVal)) {
        return LabelProperties.VERT_ALIGN_DEFAULT;
      } else if(LabelProperties.VERT_ALIGN_TOP.equals(intVal)) {
        return LabelProperties.VERT_ALIGN_TOP;
      } else {
        throw new RuntimeException("unknown label alignment value");
      }
    }

  /**
   * Adds the JVM's ImageIO writer MIME types to the configured web formats. The TreeSet keeps them
   * sorted and drops duplicates.
   */
  public static Collection getOutputImageMIMETypeSupported(){
    Collection mimeTypes = getWebOutputImageMIMETypeSupported();
    String[] sa = ImageIO.getWriterMIMETypes();
    mimeTypes.addAll(Arrays.asList(sa));
    return mimeTypes;
  }

  /**
   * Reads a comma-separated list from configuration. Entries are not trimmed, and a missing
   * setting gives an empty set.
   */
  public static Collection getWebOutputImageMIMETypeSupported(){
    Set set = new TreeSet();
    String supportedFormatsAsString = Tools.getString(RASTER_FORMATS);
    if (supportedFormatsAsString!=null){
      for (String s: supportedFormatsAsString.split(RASTER_SPLITTER)){
        set.add(s);
      }
    }
    return set;
  }


  /**
   * polar point
   */
  public static double distance(DoublePoint pt1, DoublePoint pt2, String unit) throws Exception{
    // x is taken as longitude and y as latitude, in degrees.
    return distance(pt1.x,pt1.y,pt2.x, pt2.y, unit);
  }

  /**
   * Great-circle distance between two longitude/latitude points.
   * unit is "mi" (statute miles), "km" or "m".
   */
  public static double distance(double lon1, double lat1, double lon2, double lat2, String unit) throws Exception{
    double dist = 0.0;

    // The unit check ignores case and throws before any computation for anything other than m, km
    // or mi.
    if (!unit.equalsIgnoreCase("m") && !unit.equalsIgnoreCase("km") && !unit.equalsIgnoreCase("mi")){
      throw new RuntimeException("Unit [" + unit+ "] not supported.");
    }
    // Spherical law of cosines. For two points 1 degree of latitude apart on one meridian, the arc
    // is 1 degree, which gives 60 × 1.1515 ≈ 69.09 mi, or about 111.19 km.
    double theta = lon1 - lon2;
    dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
        + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
    // Capping at 1.0 keeps rounding error from pushing the cosine above 1, where acos would return
    // NaN, e.g. for identical points.
    dist = Math.acos(Math.min(dist, 1.0));
    dist = rad2deg(dist);
    //statute miles
    dist = dist * 60 * 1.1515;
    // Degrees of arc × 60 give nautical miles, and × 1.1515 converts them to statute miles; km and
    // m are then derived from miles.
    if (unit.equalsIgnoreCase("km")) {
      dist = dist*1.609344;
    } else if (unit.equalsIgnoreCase("m"))  {
      dist = dist*1609.344;
    }
    return (dist);
  }

  private static double deg2rad(double deg) {
    return (deg * Math.PI / 180.0);
  }

  /**
   * adds a disabled WMS layer as a workaround for a projection deformation problem
   * @param mapj MapJ
   */
  public static void addWmsHack(MapJ mapj) {
    // On by default; only the exact string "true" enables it.
    if (Tools.getString("wmsHackActive","true").equals("true")){
      try {
        // Only added when the map has no WMS layer yet, so repeated calls add at most one.
        if (!mapj.getLayers().wmsLayersPresent()){
          log.debug("about to apply wms hack for projection deformation problem");
          WMSRasterTableDescHelper tHelper = new WMSRasterTableDescHelper("wms hack", Arrays.asList(new String[]{"wms hack"}), Arrays.asList(new String[]{""}), mapj.getDisplayCoordSys(), "image/png");
          WMSRasterDataProviderHelper dHelper = new WMSRasterDataProviderHelper("http://wmshack.com");
          LocalDataProviderRef ldpRef = new LocalDataProviderRef(dHelper);
          FeatureLayer layer = (FeatureLayer) mapj.getLayers().addLayer(ldpRef, tHelper, "wms hack");
          // The layer is disabled so it does not draw; only its presence on the map matters.
          // Failures are logged and otherwise ignored.
          layer.setEnabled(false);
        }
      }
      catch(Exception e){
        log.error("",e);
      }
    }
  }
  private static double rad2deg(double rad) {
    return (rad * 180.0 / Math.PI);
  }
}
