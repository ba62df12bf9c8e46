/*
 * Table reached through JDBC, whose connection settings sit in the table metadata under the
 * path-like KEY_ constants. The constructor marks the underlying map-info table as type "ODBC".
 * getAllFileDependencies lists the table's own file and, for HyperSQL URLs, whichever HyperSQL
 * companion files exist beside it. getFiles walks a folder recursively, using addAll to merge the
 * results from subfolders.
 */
package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class JDBCTable extends AbstractPersistentTable {
	/**
	 * Metadata keys read through getMetadata(); getAllFileDependencies uses KEY_URL.
	 */
	public static String KEY_DRIVER = "\\KOREM\\JDBC\\Driver";
	public static String KEY_URL = "\\KOREM\\JDBC\\URL";
	public static String KEY_HOST = "\\KOREM\\JDBC\\Host";
	public static String KEY_PORT = "\\KOREM\\JDBC\\Port";
	public static String KEY_USER = "\\KOREM\\JDBC\\User";
	public static String KEY_PASSWORD = "\\KOREM\\JDBC\\Password";
	public static String KEY_TABLE = "\\KOREM\\JDBC\\Table";
	public static String KEY_OWNER = "\\KOREM\\JDBC\\Owner";
	public static String KEY_QUOTES = "\\KOREM\\JDBC\\Quotes";
	public static String KEY_QUERY = "\\KOREM\\JDBC\\Query";
	public static String KEY_PRIMARY_KEY_COLUMNS = "\\KOREM\\JDBC\\IdColumns";
	public static String KEY_RENDITION_COLUMN = "\\KOREM\\JDBC\\RenditionColumn";
	public static String KEY_RENDITION_TYPE = "\\KOREM\\JDBC\\RenditionType";
	public static String KEY_LABEL_RENDITION_COLUMN = "\\KOREM\\JDBC\\LabelRenditionColumn";
	public static String KEY_LABEL_RENDITION_TYPE = "\\KOREM\\JDBC\\LabelRenditionType";
	public static String KEY_COORDSYS = "\\KOREM\\JDBC\\CoordSys";
	public static String KEY_LOADER = "\\KOREM\\JDBC\\Loader";
	public static String KEY_QUERY_BUILDER = "\\KOREM\\JDBC\\QueryBuilder";
	public static String KEY_SEARCH_WITHINRECTANGLE_WHERE_CLAUSE = "\\KOREM\\JDBC\\SearchWithinRectangle\\whereClause";
	public static String KEY_INSTANCE = "\\KOREM\\JDBC\\Instance";

	public static String KEY_XCOLUMN = "\\KOREM\\JDBC\\XY\\XColumn";
	public static String KEY_YCOLUMN = "\\KOREM\\JDBC\\XY\\YColumn";
	public static String KEY_GEOMETRY_COLUMN = "\\KOREM\\JDBC\\SpatialColumn";

	public JDBCTable() {
		getMapInfoTable().setType("ODBC");
	}

	/**
	 * The result starts with the table file, followed by the properties, backup, script and data
	 * files in that order, each only if it exists.
	 */
	public File[] getAllFileDependencies() throws IOException {
		Vector files = new Vector();
		File tabFile = getFile();
		files.addElement(tabFile);
		//
		//	Check for HyperSQL creating multiple files
		//
		String s = getMetadata().get(KEY_URL);
		if (s.startsWith("jdbc:hsqldb:")) {
			String name = tabFile.getName();
			File parentFolder = new File(tabFile.getParent());

			// Remove the ".tab" extention.
			String baseName = name.substring(0, name.length() - 4);  

			File tempFile = new File(parentFolder, baseName + "__hsqldb.properties");
			if (tempFile.exists()) {
				files.addElement(tempFile);
			}

			tempFile = new File(parentFolder, baseName + "__hsqldb.backup");
			if (tempFile.exists()) {
				files.addElement(tempFile);
			}

			tempFile = new File(parentFolder, baseName + "__hsqldb.script");
			if (tempFile.exists()) {
				files.addElement(tempFile);
			}

			tempFile = new File(parentFolder, baseName + "__hsqldb.data");
			if (tempFile.exists()) {
				files.addElement(tempFile);
			}
		}
		File[] fa = new File[files.size()];
		files.copyInto(fa);
		return fa;
	}

	/**
	 * Depth-first: a subdirectory's contents are added before the subdirectory itself, so a folder
	 * holding "a/x" yields [a/x, a]. The argument must be a readable directory, since File.list
	 * returns null otherwise.
	 */
	public Vector getFiles(File folder) {
		Vector c = new Vector();
		String[] fa = folder.list();
		for (int i = 0; i < fa.length; i++) {
			File f = new File(folder, fa[i]);
			if (f.isDirectory()) {
				addAll(c, getFiles(f));
			}
			c.addElement(f);
		}
		return c;
		
	}
	/**
	 * Appends in source order and keeps duplicates.
	 */
	public void addAll(Vector target, Vector source) {
		for (int i = 0; i < source.size(); i++) {
			target.addElement(source.elementAt(i));
		}
	}
}
