/*
 * Walks the data lines of a CsvDataSource, one per call to next. Each line is split with the data
 * source's splitLine, and each field is turned into its column's inferred type; get returns these
 * values by column index. The row array is sized from getFieldCount in the constructor, so names
 * must exist before then, and fieldsType must be set before next is called.
 */
package com.obbelio.map.db.imprt.csv;

import com.obbelio.map.db.imprt.ImportDataException;
import com.obbelio.map.db.imprt.RecordSet;
import com.obbelio.util.Tools;

import java.io.BufferedReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CsvRecordSet implements RecordSet {

	private final static Log log = LogFactory.getLog(CsvRecordSet.class);

	private boolean debug = false;
	private CsvDataSource dataSource;
	private BufferedReader reader = null;
	private String lineRed = null;
	private Object[] lineObject;
	private String fileEncoding;

	public CsvRecordSet(CsvDataSource dataSource) {
		this.dataSource = dataSource;
		lineObject = new Object[dataSource.getFieldCount()];
	}

	public void open(boolean containHeader) throws Exception {
		// Reading uses the data source's encoding through openReader; the fileEncoding field here
		// plays no part in it.
		reader = dataSource.openReader();
		if (containHeader)
			reader.readLine();
	}

	public Object get(int index) {
		return lineObject[index];
	}

	public boolean next() throws Exception {
		lineRed = reader.readLine();
		if (lineRed != null)
			return fillLineObjectArray(lineRed);
		else
			return false;
	}

	public void close() throws Exception {
		if (reader != null)
			reader.close();

	}

	private boolean fillLineObjectArray(String line) throws Exception {
		// A blank or whitespace-only line also gives false, so a loop on next stops there even
		// when more lines follow.
		if (line.trim().equals(""))
			return false;
		Vector names = new Vector();
		String[] tokens = dataSource.splitLine(line);
		int index = 0;
		Class clazz[] = dataSource.getFieldsType();
		for (String field : tokens) {
			if (clazz[index].equals(Class.forName("java.lang.String"))) {
				if ((dataSource.getStringDelimiter() != null) && (dataSource.getStringDelimiter() != null) && (field.indexOf(dataSource.getStringDelimiter()) != -1)) {
					field = Tools.replace(field, dataSource.getStringDelimiter(), " ");
				}
			}
			if (clazz[index].equals(Class.forName("java.lang.Double"))) {
				if (((dataSource.getStringDelimiter() != null) && (field.indexOf(dataSource.getStringDelimiter()) != -1)))
					field = Tools.replace(field, dataSource.getStringDelimiter(), " ");
				// Only Double columns convert the decimal delimiter, so "3,5" in an Integer column
				// reaches the Integer constructor and fails.
				if (field.indexOf(dataSource.getDecimalDelimiter()) != -1)
					field = field.replace(dataSource.getDecimalDelimiter().charAt(0), '.');
			}
			if (clazz[index].equals(Class.forName("java.lang.Integer"))) {
				if ((dataSource.getStringDelimiter() != null) && (field.indexOf(dataSource.getStringDelimiter()) != -1))
					field = Tools.replace(field, dataSource.getStringDelimiter(), " ");
			}

			names.addElement(castInFieldType(field.trim(), index));
			index++;
		}

		// The same array is reused for every row. Clearing it first leaves null in any column that
		// a short line does not reach.
		Arrays.fill(lineObject, null);
		names.copyInto(lineObject);
		if (debug)
			for (int i = 0; i < lineObject.length; i++) {
				log.debug("CsvRecordSet.fillLineObjectArray.dataObject[" + i + "]=" + lineObject[i].getClass());
			}
		return true;
	}

	/**
	 * Convertit un String en la classe de la colonne spécifiée en argument
	 */
	private Object castInFieldType(String value, int index) throws Exception {
		try {
			Class clazz[] = dataSource.getFieldsType();
			Class claz = clazz[index];
			// Calls the column class's String constructor, so Integer and Double parse the text
			// while String keeps it. An empty field in a numeric column fails here and comes back
			// as ImportDataException.
			Constructor c = claz.getConstructor(new String().getClass());
			return c.newInstance(value);
		} catch (Exception e) {
			log.error("", e);
			throw new ImportDataException("dataType.not.equal.fieldType");
		}
	}

	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}
}
