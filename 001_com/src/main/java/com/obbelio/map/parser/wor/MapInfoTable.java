/*
 * Parses a .TAB table descriptor and keeps its parts so they can be queried, used to find the
 * table's companion files, and written back out. Reading runs in a fixed order: open(File)
 * resolves the path and sets m_file, parseMapInfoTableHeaderLines reads the raw header lines to
 * set version and the charset fields, then read walks the definition block, an optional ReadOnly
 * line and the metadata block. The version found in the header decides which field-reading path
 * read takes. The charset found there decodes the rest of the input and encodes the body in
 * writeTo. getAllTableFiles uses m_file and type, so it only works after open(File).
 */
package com.obbelio.map.parser.wor;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.TABMetadata;
import com.obbelio.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MapInfoTable : handles MapInfo table files, wrapper of a MapInfo ".TAB" file
 */
public class MapInfoTable {
	
	/**
	 * Used only by readMetaData, which logs any parsing error here instead of throwing it.
	 */
	private static Log log = LogFactory.getLog( MapInfoTable.class );
	
	/**
	 * writeTo ends every line with CR LF, whatever the platform separator is.
	 */
	private final static String END_OF_LINE = "\r\n";
	/**
	 * Skips leading non-digits and captures the first run of digits, so "!version 450" yields
	 * "450".
	 */
	private final static Pattern versionPattern = Pattern.compile("[^\\d]*([\\d]+)");
	/**
	 * Prefixes that mark a view declaration; SELECT keeps its trailing space so the column list
	 * starts right after it.
	 */
	private final static String OPEN_TABLE = "Open Table";
	private final static String SELECT = "Select ";

	/**
	 * Set only by open(File); stays null when a table is read from a bare stream, and
	 * getAllTableFiles and createView then have no directory to work from.
	 */
	private File m_file = null;

	// Attributes
	private String	specifiedFilePath	= null;
	// The table type of this table.
	private String	type				= "NATIVE";
	/**
	 * getIndexedColumns returns null while this is false.
	 */
	private boolean	m_opened			= true;
	// default charsets
	private final static String DEFAULT_CHARSET_NAME = "WindowsLatin1";

	// state
	private final static boolean m_debug = false;
	/**
	 * Set by read when a ReadOnly line comes before the metadata; writeTo writes it back.
	 */
	private boolean readonly = false;
	// raster table coordinates
	private com.obbelio.map.om.RasterGeocodingCoordinates rgc = null;
	// this table's raw description
	private String description = null;
	/**
	 * Keys are backslash paths such as \IsSeamless; readMetaData fills the map and writeTo writes
	 * its ordered pairs.
	 */
	private TABMetadata metadata = new TABMetadata();
	//columns definition
	private Vector columnsDefinition = new Vector();
	//charset used to read this table's metadata
	private String charset = null;
	/**
	 * Header charset name as written in the file; convertCharset maps it to the Java name held in
	 * charset, and writeTo writes this name back in the header.
	 */
	private String charsetName = DEFAULT_CHARSET_NAME;
	//charset used to read this table's data
	private String typeCharset = null;
	/**
	 * Name taken from the Charset clause of the Type line; writeTo writes it back in that clause.
	 */
	private String typeCharsetName = DEFAULT_CHARSET_NAME;
	
	/**
	 * Digits from the second header line; null until the header is parsed, and read compares it
	 * with "100".
	 */
	private String version = null;
	// mapinfo coordinate system declaration (i.e. raw line info from the header)
	private String coordSysDefinition = null;
	// mapinfo units declaration (i.e. raw line info from the header)
	private String unitsDefinition = null;
	//"rasterstyles" declarations
	private Vector rasterStylesDefinitions = new Vector();
	
	/**
	 * Existing .TAB files named by the view's Open Table lines, gathered by createView.
	 */
	private Collection<File> viewTables = new ArrayList<File>(); 

	/**
	 * Resolves the default charset name through the bundle; if that fails the error is swallowed
	 * and charset stays null, so open falls back to the platform default.
	 */
	public MapInfoTable()	{
		try {
			this.charset = convertCharset( DEFAULT_CHARSET_NAME );
			convertCharset( DEFAULT_CHARSET_NAME );
			} catch ( Exception e ) {}
		}

	/**
	 * Only the type is trimmed here; names are stored as given and trimmed later by
	 * getIndexedColumns.
	 */
	public void addField( String name, String type, boolean is_indexed, String indexString ) {
		columnsDefinition.addElement( new ColumnDefinition(name, type.trim(), is_indexed, indexString ));
		}
	
	//A Field
	public void addField( String name, String type, boolean is_indexed ) {
		type = type.trim();
		addField( name, type, is_indexed, "" );
		}
	
	/**
	 * Identity equality, so two objects read from the same file are unequal.
	 */
	public boolean equals( Object obj ) {return super.equals(obj);}

	
	/**
	 * Lists the .TAB file first, then the files its type needs; e.g. /d/roads.TAB of type NATIVE
	 * gives roads.DAT, roads.map or .MAP and roads.id or .ID if present, and roads.ind when any
	 * column is indexed.
	 */
	public File[] getAllTableFiles() throws IOException 
	{
		Vector list = new Vector();
		list.addElement(m_file);
		
		// Drops the last four characters, taken as the extension, so "/d/roads.TAB" becomes
		// "/d/roads".
		String tabLessFilePath = m_file.getPath().substring(0, m_file.getPath().length()-4);

		if( getType().equalsIgnoreCase("WMS") ) {						
			// The File path from the definition block is resolved against the .TAB file's
			// directory.
			list.addElement( new File( m_file.getParent(), getSpecifiedFilePath() ));
			} 
		else if (getType().equalsIgnoreCase("raster") ) {
			list.addElement( new File( m_file.getParent(), getSpecifiedFilePath() ));
			} 
		else if( getType().equalsIgnoreCase("ODBC") ) {
			// nothing to do in this case	
			} 
		else if ( getType().equalsIgnoreCase("shapefile") ) {	
			// The base path is the .TAB path unless a File path was declared; an absolute one is
			// made canonical, a relative one is resolved against the .TAB directory first, and its
			// four-character extension is then removed, e.g. "data/roads.shp" gives
			// "<dir>/data/roads".
			String shapefilePath = tabLessFilePath;
			if( getSpecifiedFilePath() != null) {
				if( new File( getSpecifiedFilePath() ).isAbsolute() ) {
					shapefilePath = new File( getSpecifiedFilePath() ).getCanonicalPath();
					}
				else {
					shapefilePath = new File( new File( m_file.getParent() ), getSpecifiedFilePath() ).getCanonicalPath();
					}
				shapefilePath = shapefilePath.substring(0, shapefilePath.length()-4 );			
				}
			// The three core files are always listed; the lower-case name is used when it exists,
			// otherwise the upper-case name is listed whether or not that file exists.
			list.addElement( new File(shapefilePath + ".shp").exists() ? new File(shapefilePath + ".shp") : new File(shapefilePath + ".SHP"));
			list.addElement( new File(shapefilePath + ".shx").exists() ? new File(shapefilePath + ".shx") : new File(shapefilePath + ".SHX"));
			list.addElement( new File(shapefilePath + ".dbf").exists() ? new File(shapefilePath + ".dbf") : new File(shapefilePath + ".DBF"));
			// sbx
			if(new File(shapefilePath + ".sbx").exists() || new File(shapefilePath + ".SBX").exists() ) {
				list.addElement( new File(shapefilePath + ".sbx").exists() ? new File(shapefilePath + ".sbx") : new File(shapefilePath + ".SBX"));
			}
			// sbn
			if(new File(shapefilePath + ".sbn").exists() || new File(shapefilePath + ".SBN").exists() ) {
				list.addElement( new File(shapefilePath + ".sbn").exists() ? new File(shapefilePath + ".sbn") : new File(shapefilePath + ".SBN"));
			}
			// prj
			if(new File(shapefilePath + ".prj").exists() || new File(shapefilePath + ".PRJ").exists() ) {
				list.addElement( new File(shapefilePath + ".prj").exists() ?  new File(shapefilePath + ".prj") : new File(shapefilePath + ".PRJ"));
			}
			}
		else {
			// Other types use the type itself as the data extension, so type "DBF" gives roads.DBF
			// and "mdb" gives roads.mdb.
			String dat = "DAT";
			if( !getType().equalsIgnoreCase("native") && !getType().equalsIgnoreCase("linked") )			
				dat = getType();		
			list.addElement( new File(tabLessFilePath + "." + dat) );
			
			// The map and id files are looked up only for native, linked, DBF and mdb tables,
			// lower case first.
			if( dat.equalsIgnoreCase("DAT")  || getType().equalsIgnoreCase("DBF") ||  getType().equalsIgnoreCase("mdb")) {
				// map
				if (new File(tabLessFilePath + ".map").exists()) {
					list.addElement( new File(tabLessFilePath + ".map") );
				} else if (new File(tabLessFilePath + ".MAP").exists()) {
					list.addElement( new File(tabLessFilePath + ".MAP") );
				}
				
				// id
				if (new File(tabLessFilePath + ".id").exists()) {
					list.addElement( new File(tabLessFilePath + ".id") );
				} else if (new File(tabLessFilePath + ".ID").exists()) {
					list.addElement( new File(tabLessFilePath + ".ID") );
				}	
			}

			// ind
			if ( getIndexedColumns() !=null && getIndexedColumns().length > 0) {
				list.addElement( new File(tabLessFilePath + ".ind").exists() ?  new File(tabLessFilePath + ".ind") : new File(tabLessFilePath + ".IND"));
			}
		}

		// Copies into a fresh array so callers cannot change the internal list.
		File[] retList = new File[ list.size() ];
		list.copyInto(retList);
		return retList;
	}
	public String getDescription() {return description;}
	
	/**
	 * Returns a new array in declaration order; the ColumnDefinition objects themselves are
	 * shared.
	 */
	public ColumnDefinition[] getColumnsDefinition() {
		if( columnsDefinition == null )
			return null;
		ColumnDefinition[] cds = new ColumnDefinition[ columnsDefinition.size() ]; 
		columnsDefinition.copyInto( cds );
		return cds;
	}

	/**
	 * Trimmed names of indexed columns in declaration order; the array is empty when none are
	 * indexed.
	 */
	public String[] getIndexedColumns() {
		if ( !m_opened ) 
			return null;
		
		Vector indexedFields = new Vector();
		for ( int i = 0; i < columnsDefinition.size(); i++ ) {
			if ( ((ColumnDefinition)columnsDefinition.elementAt( i )).getIndexed() )
				indexedFields.addElement( ((ColumnDefinition)columnsDefinition.elementAt( i )).getName().trim() );
		}

		String[] list = new String[ indexedFields.size() ];
		indexedFields.copyInto( list );
		return list;
	}
	
	public void setType( String aStr ) {type = aStr;}
	public void setSpecifiedPath( String aStr ) {specifiedFilePath = aStr;}
	public String getSpecifiedFilePath() {return specifiedFilePath;}
	public com.obbelio.map.om.RasterGeocodingCoordinates getRasterGeocodingCoordinates() {return rgc;}
	public String getType() {return type;}
	public int hashCode() {return super.hashCode();}
	
	/**
	 * isSeamless : returns true if the IsSeamless metadata tag is true false otherwise
	 */
	public boolean isSeamless() {
		// The metadata key begins with a single backslash; any value other than "true", in any
		// case, or no value, gives false.
		String mw = getMetadata().get( "\\IsSeamless" );
		return mw != null && mw.toLowerCase().equals("true");
	}
	
	/**
	 * isDrillDown : returns true if the IsDrillDown metadata tag is true false otherwise
	 */
	public boolean isDrillDown() {
		// Same test as isSeamless on a different metadata key.
		String td = getMetadata().get( "\\KOREM\\IsDrilldown" );
		return td != null && td.toLowerCase().equals("true");
	}

	/**
	 * Tries the path as given, then path + ".TAB" (e.g. "roads" becomes "roads.TAB"), then
	 * whatever MapInfoTableUtils.verifyPathExtension returns for that path; FileNotFoundException
	 * names the last candidate tried.
	 */
	public File verifyFile( File aTabFile ) throws IOException {
		if ( !aTabFile.exists() ) {
			String path = aTabFile.getPath();

			// check for PATH.TAB
			int len = path.length();
			aTabFile = new File( path + ".TAB" );
			if ( !aTabFile.exists() ) {
				String tabFileName = MapInfoTableUtils.verifyPathExtension( aTabFile.getCanonicalPath() );
				aTabFile = new File( tabFileName );
				if ( !aTabFile.exists() ) {
					throw new FileNotFoundException( aTabFile.toString() );
				}
			}
		}
		return aTabFile;
	}
	
	public void open( File aTabFile ) throws IOException {
		// The path is made canonical first so m_file and its parent directory are absolute for
		// later lookups.
		m_file = verifyFile(new File(aTabFile.getCanonicalPath()));
		InputStream is = new FileInputStream( m_file );
		try {
			open( is, null );
		} finally {
			is.close();
		}
	}
	
	public File getFile() { return m_file; }
	
	/**
	 * open : default open implementation
	 * @param anInputStream
	 * @param charsetName if not null, used instead of the charset specified by the mapinfo table header
	 * @throws IOException
	 */
	public void open( InputStream anInputStream, String charsetName ) throws IOException {
		// DataInputStream.readLine reads the header byte by byte, so for LF or CRLF line ends the
		// underlying stream sits just after the header when the charset-aware reader below is
		// built over it.
		DataInputStream dis = new DataInputStream( anInputStream );

		parseMapInfoTableHeaderLines( dis );
		
		// The local variable shadows the field: an explicit charsetName wins, then the one derived
		// from the header, else the platform default.
		String charset = null;
		// precedence to the given charset, then to the one specified by the table
		if (charsetName != null) {
			charset = charsetName;
		}
		else if (this.charset != null) {
			charset = this.charset;
		}
		// wrap the input stream with a buffer so we're faster
		BufferedInputStream bis = new BufferedInputStream( anInputStream );
		LineNumberReader lnr = null;
		if (charset != null) {
			lnr = new LineNumberReader( new InputStreamReader( bis, charset ));
		} else {
			lnr = new LineNumberReader( new InputStreamReader( bis ));
		}
		
		// Both the reader and the caller's stream are closed even when read throws; failures while
		// closing are ignored.
		try {
			// read table.
			read( lnr  );
		} finally {
			try {
				lnr.close();
			} catch (Exception e) {};
			try {
				anInputStream.close();
			} catch (Exception e) {};
		}
	}
	
	/**
	 * Reads consecutive Open Table lines, e.g. Open Table "roads" gives <dir>/roads.TAB, keeping
	 * only those files that exist; it then skips ahead to the Select line and hands it to
	 * mergeFields. It needs m_file for the directory.
	 */
	private void createView(String line, LineNumberReader lnr) throws IOException {
		Pattern p = Pattern.compile("Open Table \"(.*)\"");
		while (line.startsWith(OPEN_TABLE)) {
			Matcher m = p.matcher(line);
			if (m.find()) {
				String tabName = m.group(1);
				File tabFile = new File(this.m_file.getParent(), tabName + ".TAB");
				if (tabFile.isFile()) {
					this.viewTables.add(tabFile);
				}
			}
			line = lnr.readLine();
		}
		while (!line.startsWith(SELECT) && lnr.ready()) {
			line = lnr.readLine();
		}
		mergeFields(line);
	}
	
	@SuppressWarnings("unchecked")
	private void mergeFields(String selectString) throws FileNotFoundException, IOException {
		for (File tabFile : this.viewTables) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(tabFile));
				String line = "";
				// Lines up to and including the one starting with "Fields" are skipped; every
				// later line is parsed by readField.
				while (br.ready() && !line.startsWith("Fields")) {
					line = br.readLine().trim();
				}
				while (br.ready()) {
					line = br.readLine();
					readField(line);
				} 
			} finally {
				if (br != null) {
					br.close();
				}
			}
		}
		// filter fields
		Set<String> fieldsSet = new HashSet<String>();
		// "Select ID, Name" gives the set {ID, NAME}. Column names are compared as stored, so only
		// names already in upper case can match.
		String fieldsString = selectString.substring(selectString.indexOf(SELECT)
				+ SELECT.length()).trim();
		String[] fields = fieldsString.split(",");
		for (int i = 0; i < fields.length; i++) {
			fieldsSet.add(fields[i].trim().toUpperCase());
		}
		// Keying by name collapses duplicate columns to one, and the rebuilt list follows HashMap
		// order, not declaration order.
		Map<String, ColumnDefinition> columnsMap = new HashMap<String, ColumnDefinition>();
		for (Iterator i = this.columnsDefinition.iterator(); i.hasNext();) {
			ColumnDefinition columnDef = (ColumnDefinition)i.next();
			String columnName = columnDef.getName();
			if (fieldsSet.contains(columnName)) {
				columnsMap.put(columnName, columnDef);
			}
		}
		this.columnsDefinition.removeAllElements();
		for (Iterator i = columnsMap.values().iterator(); i.hasNext();) {
			ColumnDefinition colDef = (ColumnDefinition)i.next();
			this.columnsDefinition.add(colDef);
		}
	}

	private void parseMapInfoTableHeaderLines( DataInputStream anInputStream )
		throws IOException { 
		// The first line is skipped and the second holds the version. When the second line has no
		// "100" anywhere in it, a third line is read as the charset line.
		String[] lines = new String[3];
		lines[0] = anInputStream.readLine();
		lines[1] = anInputStream.readLine();
		if (lines[1].indexOf("100") == -1) {
			lines[2] = anInputStream.readLine();
		}
		extractVersion(lines[1]);
		if (lines[1].indexOf("100") == -1) {
			String l = lines[2];
			int spaceIndex = l.indexOf(" ");
			// "!charset WindowsLatin1" gives the name after the first space; with no text after a
			// space the default name is used, and either way it is resolved to a Java charset.
			if (spaceIndex != -1 && spaceIndex + 1 < l.length()) {
				this.charsetName = l.substring(spaceIndex + 1).trim();
			} else {
				this.charsetName =  DEFAULT_CHARSET_NAME;
			}
			this.charset = convertCharset( this.charsetName );
		}
	}

	/**
	 * If the line has no digits, version is left unchanged.
	 */
	private void extractVersion(String versionLine) {
		Matcher m = versionPattern.matcher(versionLine);
		if (m.find()) {
			this.version = m.group(1);
		}
	}

	/**
	 * Keys are case-sensitive bundle entries; ResourceBundle throws MissingResourceException when
	 * the bundle or key is absent.
	 */
	private String convertCharset(String charsetName) throws IOException {
		return ResourceBundle.getBundle( "com.obbelio.map.parser.wor.MapInfoCharset" ).getString( charsetName );
	}

	/**
	 * readDefinitionTable : 
	 * reads the definition table header declarations and its fields
	 * 
	 * @param lnr
	 * @return line first line read after the header declarations
	 * @throws IOException
	 */	
	private String readDefinitionTable( LineNumberReader lnr ) throws IOException {
		// Each section is optional but must appear in this order, since each test only sees the
		// line returned by the step before it; a section out of order is not recognized, and
		// neither are the ones after it.
		String line = lnr.readLine().trim();
		
		// read description
		if ( line.toLowerCase().startsWith("description") ) 
			line = readDescription( lnr, line );  
		
		// read specified file path
		if ( line.toLowerCase().startsWith("file") ) 
			line = readSpecifiedFilePath( lnr, line );  
		
		// read type
		if ( line.toLowerCase().startsWith("type") ) 
			line = readType( lnr, line );
		
		// read raster coordinates if any
		if ( line.startsWith("(") ) 
			line = readRasterCoordinates( lnr, line );
		
		// read coord sys definition
		if ( line != null && line.toLowerCase().startsWith("coordsys ") ) 
			line = readCoordSysDefinition( lnr, line );

		// read units definition
		if ( line != null && line.toLowerCase().startsWith("units ") ) 
			line = readUnitsDefinition( lnr, line );
		
		// read raster styles definition
		if ( line != null && line.toLowerCase().startsWith("rasterstyle ") ) 
			line = readRasterStylesDefinition( lnr, line );


		// read fields
		readFields_300( lnr, line );
		
		// Returns the Fields header line, not the line after the field list; read then scans
		// forward from the reader's position.
		return line;	
	}
	
	/**
	 * readSpecifiedFilePath :
	 * 
	 * @param lnr
	 * @param line
	 * @return
	 * @throws IOException
	 */
	private String readSpecifiedFilePath( LineNumberReader lnr, String line ) throws IOException {
		double xmin = 0.0;
		double ymin = 0.0;	
		// Splitting on quotes turns File "roads.shp" into "File " and "roads.shp", and the second
		// token is kept.
		StringTokenizer st = new StringTokenizer( line,"\"" );
		st.nextToken();
		specifiedFilePath = st.nextToken();
		return lnr.readLine().trim();
	}

	
	/**
	 * readDescription :
	 * 
	 * @param lnr
	 * @param line
	 * @return
	 * @throws IOException
	 */
	private String readDescription( LineNumberReader lnr, String line ) throws IOException {
		// StringTokenizer skips empty tokens, so Description "" leaves description unchanged.
		StringTokenizer st = new StringTokenizer( line,"\"" );
		st.nextToken();
		if ( st.hasMoreTokens() )
			description = st.nextToken();
		return lnr.readLine().trim();
	}
	
	/**
	 * readType :
	 * 
	 * @param lnr
	 * @param line
	 * @return
	 * @throws IOException
	 */
	private String readType( LineNumberReader lnr, String line ) throws IOException {
		// Any line containing ACCESS TABLE becomes type mdb. Otherwise the second word is taken:
		// in Type NATIVE Charset "WindowsLatin1" the spaces are at 4 and 11, giving "NATIVE".
		// Surrounding quotes are removed.
		if ( line.indexOf( "ACCESS TABLE" ) != -1 ) {
			type = "mdb";
		} else {
			int start = line.indexOf( ' ' );
			int end = line.indexOf( ' ', start + 1 );
			if ( end == -1 ) end = line.length();
			type = line.substring( start, end ).trim();
			if ( type.indexOf( "\"" ) != -1 ) {
				// strip the double quotes around the type
				type = type.substring( 1, type.length() - 1 );
			}
		}
		if ( line.toLowerCase().indexOf( "charset" ) != -1 ) {
			// charset set by the table
			int quoteIndex = line.indexOf( "\"", line.toLowerCase().indexOf( "charset" ));
			if (quoteIndex != -1) {
				this.typeCharsetName = line.substring( quoteIndex + 1, line.length() - 1 );
			}
			this.typeCharset = convertCharset( this.typeCharsetName );
		}		
		return lnr.readLine().trim();
	}
	
	/**
	 * readField :
	 * 
	 * @param line
	 * @throws IOException
	 */
	private void readField( String line ) throws IOException {		
		// "ID Integer Index 1 ;" gives name ID, the " index " marker at 10 (matched in any case),
		// type Integer and index text "Index 1". "Name Char (30) ;" gives type "Char (30)" with no
		// index. A line with no space makes substring throw StringIndexOutOfBoundsException.
		int i = -1;
		int n = 0;	
		String name = null;
		String type = null;
		String indexString = "";
		boolean is_indexed = false;
		// Remove surrounding spaces
		line = line.trim();
		// Retrieve name
		i = line.indexOf( ' ' );
		name = line.substring( 0, i );	
		// Retrieve is_indexed
		int indexOfAt = line.toLowerCase().indexOf(" index ");
		is_indexed = indexOfAt != -1;
		// Retrieve type
		if (indexOfAt != -1 
				&& !line.toLowerCase().trim().startsWith("index")) {
			type = line.substring(i + 1, indexOfAt).trim();
			if (line.trim().endsWith(";")) {
				indexString = line.substring(indexOfAt, line.trim().length() - 1);
			} else {
				indexString = line.substring(indexOfAt, line.trim().length());
			}
		} else {
			type = line.substring(i + 1).trim();
			if (type.endsWith(";")) {
				type = type.substring(0, type.length() - 1);
			}
		}
		addField( name, type, is_indexed, indexString.trim() );
	}

	/**
	 * readFields_100 :
	 * 
	 * @param lnr
	 * @throws IOException
	 */
	private void readFields_100( LineNumberReader lnr ) throws IOException {		
		// Used for version 100 tables: an optional FORMAT: line may come before FIELDS:, and the
		// count follows the colon, so FIELDS:3 reads the next three lines as fields. An Open Table
		// line, or a missing FIELDS: line, throws IOException.
		int i = -1;
		int n = 0;	
		String line = null;

		// Read the fields count
		line = lnr.readLine();
		
		if (line.startsWith( OPEN_TABLE )) {
			throw new IOException("error.unsuported.view");
		} else if ( !line.startsWith( "FIELDS:" )) {
			if ( !line.startsWith( "FORMAT:" ))
				throw new IOException("error.field.missing");
			readFormat( line );
			line = lnr.readLine();
			if ( !line.startsWith( "FIELDS:" ))
				throw new IOException("error.field.missing");
		}
		i = line.indexOf( ':' );
		n = Integer.parseInt( line.substring( i + 1 ).trim() );

		// Read the fields definition

		for ( int j = 0; j < n; j++ )
			readField( lnr.readLine() );
	}
	
	/**
	 * readFields_300 :
	 * 
	 * @param lnr
	 * @param line
	 * @throws IOException
	 */
	private void readFields_300( LineNumberReader lnr, String line ) throws IOException {		
		// "Fields 3" reads the next three lines as fields; any other line returns without reading.
		int i = -1;
		int n = 0;	
		if ( line == null || !line.startsWith( "Fields" ) ) return;
		// Read the fields count
		i = line.indexOf( ' ' );
		n = Integer.parseInt( line.substring( i + 1 ).trim() );

		// Read the fields definition
		for ( int j = 0; j < n; j++ )
			readField( lnr.readLine() );
	}
	
	
	/**
	 * The match is case-sensitive, so only an upper-case DBF sets the type.
	 */
	private void readFormat( String lineWithFormat ) throws IOException {
		if ( lineWithFormat.indexOf( "DBF" ) != -1 )
			this.type = "dbf";
	}
		
	/**
	 * readMetaData :
	 *
	 * @param lnr
	 */
	private void readMetaData( LineNumberReader lnr ) throws IOException {
		// Each line looks like "\IsSeamless" = "TRUE". The key is the text before the character
		// ahead of '=', stripped of its outer quotes. The value follows '=' or sits on the next
		// line, loses its outer quotes, and has doubled quotes collapsed. Reading stops at
		// end_metadata in any case. Any exception, including end of input, is logged and ends the
		// loop, keeping the entries already added.
		try {
			String line = null;
			while ( !(line = lnr.readLine()).trim().toLowerCase().equals("end_metadata") ) {
				int i = line.indexOf('=');
				if ( line.equals("") ) continue;
				String key = line.substring(0,i-1).trim();
				key = key.substring( 1, key.length() -1 );
				
				// the value may be on the next line
				if (!line.endsWith("=")) {
					line = line.substring( i+1 ).trim();
				} else {
					line = lnr.readLine().trim();
				}
				line = line.substring( 1, line.length() - 1 );
				metadata.add( key, Tools.replace(line, "\"\"", "\"") );
			}
		}
		catch ( Exception e ) { log.error( "", e ); }
	}

	/**
	 * readCoordSysDefinition :
	 * 
	 * @param lnr
	 * @param line
	 * @throws IOException
	 */
	private String readCoordSysDefinition( LineNumberReader lnr, String line ) throws IOException {
		// we ignore this table header definition line but may need it if we copy this table later
		coordSysDefinition = line;
		// The line is kept as received, already trimmed by the caller; the next line is returned
		// trimmed, or null at end of input.
		line = lnr.readLine();
		if (line != null) line = line.trim();
		return line;
	}
	
	/**
	 * readUnitsDefinition :
	 * 
	 * @param lnr
	 * @param line
	 * @throws IOException
	 */
	private String readUnitsDefinition( LineNumberReader lnr, String line ) throws IOException {
		// we ignore this table header definition line but may need it if we copy this table later
		unitsDefinition = line.trim();
		// Like readCoordSysDefinition: the line is stored for writeTo and the next trimmed line is
		// returned.
		line = lnr.readLine();
		if (line != null) line = line.trim();
		return line;
	}

	/**
	 * readRasterStylesDefinition :
	 * 
	 * @param lnr
	 * @param line
	 * @throws IOException
	 */
	private String readRasterStylesDefinition( LineNumberReader lnr, String line ) throws IOException {
		// we ignore this table header definition line but may need it if we copy this table later
		// there may be multiple lines of this
		while (line != null && !line.equals("") && line.toLowerCase().startsWith("rasterstyle ")) {
			// Collects consecutive rasterstyle lines and stops at a blank line, any other line, or
			// end of input.
			rasterStylesDefinitions.addElement(line);
			line = lnr.readLine();
			if (line != null) line = line.trim();
		}
		return line;
	}

	/**
	 * readRasterCoordinates :
	 * 
	 * @param lnr
	 * @param line
	 * @return
	 * @throws IOException
	 */
	private String readRasterCoordinates( LineNumberReader lnr, String line ) throws IOException {
		
		// collect the control points into temporary vectors
		Vector xr = new Vector();
		Vector yr = new Vector();
		Vector xl = new Vector();
		Vector yl = new Vector();
		Vector lines = new Vector();
		
		// "(100.5,200.25) (10,20)" splits on ( , ) into 100.5, 200.25, a space, 10 and 20. The
		// space token is skipped, and the pixel values are parsed as doubles and truncated to int.
		// The loop stops at the first line not starting with "(".
		while ( line.startsWith("(") ) {
			lines.addElement( line );
			StringTokenizer st = new StringTokenizer( line,"(,)" );
			xr.addElement( new Double( st.nextToken().trim() ) );
			yr.addElement( new Double( st.nextToken().trim() ) );
			st.nextToken();
			xl.addElement( new Integer( new Double( st.nextToken().trim() ).intValue()) );
			yl.addElement( new Integer( new Double( st.nextToken().trim() ).intValue()) );
			line = lnr.readLine().trim();
		}
		
		double[] doublex = new double[xr.size()];
		double[] doubley = new double[xr.size()];
		int[] intx = new int[xr.size()];
		int[] inty = new int[xr.size()];
		String[] linesArray = new String[lines.size()];
		for ( int i=0; i<xr.size(); i++ ) {
			doublex[i] = ((Double)xr.elementAt(i)).doubleValue();
			doubley[i] = ((Double)yr.elementAt(i)).doubleValue();
			intx[i] = ((Integer)xl.elementAt(i)).intValue();
			inty[i] = ((Integer)yl.elementAt(i)).intValue();
			linesArray[i] = (String) lines.elementAt(i);
		}
		
		// The raw lines are kept so writeTo can write the control points back exactly as read.
		rgc = new com.obbelio.map.om.RasterGeocodingCoordinates( doublex, doubley, intx, inty, linesArray );
		
		return line;
	}
	
	/**
	 * read :
	 * 
	 * @param lnr
	 * @throws IOException
	 */
	private void read( LineNumberReader lnr ) throws IOException {		
		String line	= null;
		
		// Version 100 tables list their fields directly. Other versions skip to the line starting
		// with "definition" in any case, and reaching end of input first throws IOException with
		// the line number.
		if ( version.equals( "100" )) {
			// read fields
			readFields_100( lnr );
			line = lnr.readLine();
		} else {
			// skip to the definition table
			line = lnr.readLine();
			while ( !line.toLowerCase().startsWith("definition") ) {
				line = lnr.readLine();
				if ( line == null ) 
					throw new IOException("Invalid mapinfo table, invalid version declaration, line:" + lnr.getLineNumber());
			}
			line = readDefinitionTable( lnr );
		}
	
		// look for metadata
		if ( line != null && !line.equalsIgnoreCase( "begin_metadata" ) && !line.equalsIgnoreCase("readonly") ) {
			while ( (line = lnr.readLine()) != null && !line.equalsIgnoreCase( "begin_metadata" ) && !line.equalsIgnoreCase("readonly") );
		}
		// read readonly if any
		if ( line != null && line.trim().equalsIgnoreCase( "readonly" )) {
			// After ReadOnly, metadata is read only if the very next line is begin_metadata.
			readonly = true;
			line = lnr.readLine();
		}
		if ( line != null && line.toLowerCase().equals( "begin_metadata" ))
			readMetaData( lnr );
	}

	public void setDescription( String newDescription ) {
		description = newDescription;
	}
	
	public TABMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Returns null for a null key instead of querying the map.
	 */
	public String getMetadata(String key) {		
		String mdata = null;
		if(metadata != null && key != null) 
			mdata = metadata.get(key);
		return mdata;
	}	
	
	public void setMetadata(TABMetadata metadata) {
		this.metadata = metadata;
	}

	public String getCharset() {
		return charset;
	}

	/**
	 * writeTo encodes the body with this Java charset but writes charsetName in the header, so
	 * callers must keep the two consistent.
	 */
	public void setCharset( String charset ) {
		this.charset = charset;
	}
	
	public String getCoordSysDefinition() {
		return coordSysDefinition;
	}
	
	public void setCoordSysDefinition( String csd ) {
		coordSysDefinition = csd;
	}

	public String getTypeCharset() {
		return typeCharset;
	}

	public void setTypeCharset( String typeCharset ) {
		this.typeCharset = typeCharset;
	}
	
	public String getCharsetName() {
		return charsetName;
	}

	public void setCharsetName( String charsetName ) {
		this.charsetName = charsetName;
	}
	
	public String getTypeCharsetName() {
		return typeCharsetName;
	}

	public void setTypeCharsetName( String typeCharsetName ) {
		this.typeCharsetName = typeCharsetName;
	}	
	
	/**
	 * Any existing file is deleted first. Any failure while writing is rethrown as IOException
	 * naming the file, without the original exception attached.
	 */
	public void writeTo( File file ) throws IOException {
		if ( file.exists() ) file.delete();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream( file );
			writeTo( fos );		
		}
		catch ( Exception e ) { 
			throw new IOException("Unable to create file : " + file);
		}
		finally {
			if ( fos != null ) fos.close();
		}
	}

	/**
	 * Writes the header with the platform encoding and flushes it before the body writer starts,
	 * so the bytes stay in order. The version is 750 for WMS, 700 for shapefile and 450 otherwise,
	 * whatever version was read.
	 */
	public void writeTo( OutputStream os ) throws IOException {
		
		/*
		 *  write header
		 */
		PrintWriter initpw = new PrintWriter( os );
		initpw.print("!table");
		initpw.print(END_OF_LINE);
		if (type.equalsIgnoreCase("WMS")) {
			initpw.print("!version 750");
			initpw.print(END_OF_LINE);
		} else {
			initpw.print("!version " + (type.equalsIgnoreCase("shapefile") ? "700" : "450"));
			initpw.print(END_OF_LINE);
		}
		initpw.print("!charset " + this.charsetName);
		initpw.print(END_OF_LINE);
		initpw.flush();
		
		/*
		 * write fields
		 */
		PrintWriter pw = new PrintWriter( new OutputStreamWriter(os, this.charset) );
		pw.print(END_OF_LINE);
		pw.print( "Definition Table" );
		pw.print(END_OF_LINE);
		
		// specified file path
		if (getSpecifiedFilePath() != null) {
			pw.print( "  File \"" + getSpecifiedFilePath() + "\"" );
			pw.print(END_OF_LINE);
		}
		// Raster, WMS and ODBC tables get a Type line without a Charset clause.
		if ( !type.equalsIgnoreCase("raster") && !type.equalsIgnoreCase("WMS") && !type.equalsIgnoreCase("ODBC") ) {
			pw.print( "  Type " + type + " Charset \"" + typeCharsetName + "\"" );
			pw.print(END_OF_LINE);
		}
		else {
			pw.print( "  Type " + type );
			pw.print(END_OF_LINE);
		}
		// raster stuff
		if ( rgc != null ) {
			String[] lines = rgc.getLines();
			for( int i=0; i < lines.length; i++ ) {
				pw.print( "  " + lines[i] );
				pw.print(END_OF_LINE);
			}
		}
		// coords definition
		if ( coordSysDefinition != null ) {
			pw.print( "  " + coordSysDefinition );
			pw.print(END_OF_LINE);
		}
		// units definition
		if ( unitsDefinition != null ) {
			pw.print( "  " + unitsDefinition );
			pw.print(END_OF_LINE);
		}
		// raster styles definition
		for( int i=0; i < rasterStylesDefinitions.size(); i++ ) {
			pw.print( "  " + (String) rasterStylesDefinitions.elementAt(i) );
			pw.print(END_OF_LINE);
		}
		// Each field is written as in "    ID Integer Index 1 ;", the form readField parses back;
		// with no columns the Fields block is left out.
		if( columnsDefinition != null && columnsDefinition.size() > 0 ) {
			pw.print( "  Fields " + columnsDefinition.size() );
			pw.print(END_OF_LINE);
			for ( int i=0; i < columnsDefinition.size(); i++) {
				String indexS = "";
				if (( (ColumnDefinition)columnsDefinition.elementAt( i ) ).getIndexed()) {
					indexS = " " + ( (ColumnDefinition)columnsDefinition.elementAt( i ) ).getIndexString();
				}
				pw.print( "    " + ( (ColumnDefinition)columnsDefinition.elementAt( i ) ).getName() +
						" " + ( (ColumnDefinition)columnsDefinition.elementAt( i ) ).getType() + indexS + " ;");
				pw.print(END_OF_LINE);
			}
		}
		// set to read only if appropriate
		if( readonly ) {
			pw.print( "ReadOnly" );
			pw.print(END_OF_LINE);
		}

		String[][] kvps = metadata.getOrderedKeyValuePairs();
		if ( kvps.length > 0 ) {
			pw.print( "begin_metadata" );
			pw.print(END_OF_LINE);
			for ( int i=0; i < kvps.length; i++ ) {
				// Quotes inside a value are doubled, the reverse of readMetaData: a "b" is written
				// as "a ""b""".
				pw.print( "\"" + kvps[i][0] + "\" = \"" + Tools.replace(kvps[i][1], "\"" ,"\"\"") + "\"" );
				pw.print(END_OF_LINE);
			}
			pw.print( "end_metadata" );
			pw.print(END_OF_LINE);
		}
		pw.flush();
		// PrintWriter hides IO errors, so checkError brings them out; neither writer is closed,
		// leaving the stream open for the caller.
		if ( initpw.checkError() || pw.checkError() )
			throw new IOException("Error while writing table");
	}
	
	public String getColumnLabel(String columnLabel) {
		// For a column ID the key is \Entity and Attribute Information\ID\Attribute Label; an
		// empty label is returned as null.
		String columnLabelMetadata = "\\Entity and Attribute Information\\" + columnLabel + "\\Attribute Label";
		String colLabel = getMetadata().get(columnLabelMetadata);
		if (colLabel != null) {
			if (colLabel.equals("")) {
				colLabel = null;
			}
		}
		return colLabel;
	}
	
	/**
	 * Title taken from metadata; null when the key is absent.
	 */
	public String getName() {
		String METADATA_ENTRY = "\\Identification\\Citation\\Citation Information\\Title";
		return getMetadata().get(METADATA_ENTRY);
	}
	
	public String getVersion() {
		return this.version;
	}
	
	/**
	 * Returns the live list, so changes made by callers affect this object.
	 */
	public Collection<File> getViewTables() {
		return this.viewTables;
	}
	
	public boolean isReadonly(){
		return this.readonly;
	}
}
