/*
 * Describes one delimited text file and works out its columns for import. Callers set the file,
 * encoding and the field, string and decimal delimiters. initializeFieldName then takes the column
 * names from the first line, and initializeFieldType scans the remaining lines to settle each
 * column on Integer, Double or String. Both methods read through openReader and cut lines with
 * splitLine, which CsvRecordSet also uses, so names, types and record values come from the same
 * splitting. getRecordSet needs the names set first, because the record set sizes its row array
 * from getFieldCount. Reading rows also needs the types.
 */
package com.obbelio.map.db.imprt.csv;

import com.obbelio.map.db.imprt.DataSource;
import com.obbelio.map.db.imprt.RecordSet;
import com.obbelio.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CsvDataSource implements DataSource {

	private final static Log log = LogFactory.getLog(CsvDataSource.class);

	private Class[] fieldsType = null;
	private String[] fieldsName = null;
	/**
	 * Defaults to true, so the first line is skipped both when types are inferred and when records
	 * are opened.
	 */
	private boolean containHeader = true;
	private String[] significantFieldsName;
	private String stringDelimiter;
	private String fieldDelimiter;
	private String decimalDelimiter;
	private String significantName;
	private String geobaseTablePathname;
	private String fileEncoding;

	private File file;

	private boolean countActif = false;

	public CsvDataSource() {
		super();
	}

	/**
	 * Returns a record set that is already open and sits before the first data line; closing it
	 * closes its reader.
	 */
	public RecordSet getRecordSet() throws Exception {
		CsvRecordSet csvRS = new CsvRecordSet(this);
		csvRS.open(isContainHeader());
		return csvRS;

	}

	/**
	 * Runs only while fieldsName is null. It always reads the first line, whatever containHeader
	 * says, and splits it as splitLine splits a data line, so "a;;b" gives three names, the second
	 * one empty.
	 */
	public void initializeFieldName() throws Exception {

		if (fieldsName == null) {

			FileReader fileReader = null;
			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader reader = null;
			try {
				reader = openReader();
				String line = reader.readLine();
				Vector names = new Vector();
				for (String field : splitLine(line)) {
					field = field.trim();
					if (stringDelimiter != null) {
						field = Tools.replace(field, stringDelimiter, " ").trim();
					}
					// Each of tab, space, ; , ' - * % ( ) and the double quote becomes one
					// underscore, so "unit price (kg)" becomes "unit_price__kg_". Names are not
					// made unique, so two headers can end up equal.
					field = field.replaceAll("\t", "_");
					field = field.replaceAll(" ", "_");
					field = field.replaceAll(";", "_");
					field = field.replaceAll(",", "_");
					field = field.replaceAll("'", "_");
					field = field.replaceAll("-", "_");
					field = field.replaceAll("[*]", "_");
					field = field.replaceAll("[%]", "_");
					field = field.replaceAll("[(]", "_");
					field = field.replaceAll("[)]", "_");
					field = field.replaceAll("\\\"", "_");

					names.addElement(field);
				}
				fieldsName = new String[names.size()];
				names.copyInto(fieldsName);
			} finally {
				if (reader != null)
					reader.close();
			}
		}
	}

	/**
	 * Each call opens a new reader, so each pass starts again at the first line. An encoding that
	 * Charset.isSupported rejects raises IllegalCharsetNameException before the file is opened.
	 */
	protected BufferedReader openReader() throws Exception {
		File file = getFile();
		FileReader fileReader = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		String fileEncoding = getFileEncoding();
		boolean isSupported = Charset.isSupported(fileEncoding);
		if (isSupported) {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, fileEncoding);
			reader = new BufferedReader(isr);
			// skip a leading byte order mark
			reader.mark(8);
			// mark(8) lets reset go back to the start when the first character is not U+FEFF, so
			// only a real byte order mark is consumed.
			int c = reader.read();
			if (c != 0xFEFF)
				reader.reset();
		} else {
			throw new IllegalCharsetNameException(fileEncoding);
		}
		return reader;
	}

	/**
	 * Rebuilds fieldsType from all-null on each call, so no type carries over from an earlier
	 * scan. Any failure is logged and gives false instead of an exception, and fieldsType keeps
	 * what was inferred up to that point.
	 */
	public boolean initializeFieldType() throws Exception {
		boolean noException = true;
		Vector types;
		if (fieldsName == null)
			initializeFieldName();

		fieldsType = new Class[fieldsName.length];
		FileReader fileReader = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		try {
			reader = openReader();
			// The first line is always read. With a header it is replaced by the second line
			// before the loop; without one it is typed as data.
			String line = reader.readLine();
			Class clazz[] = getFieldsType();
			int index = 0;
			if (isContainHeader()) {
				line = reader.readLine();
			}
			while (line != null) {
				// Lines of zero or one character are ignored. splitLine takes fieldDelimiter
				// literally and drops trailing empty fields.
				if (line.length() > 1) {
					types = new Vector();
					String[] tokens = splitLine(line);
					for (String field : tokens) {
						// On a column's first sighting, a field holding the string delimiter loses
						// its first and last characters, so "\"12\"" is typed Integer. Any other
						// field has the decimal delimiter's first character turned into a dot, so
						// with ',' the value "3,5" becomes "3.5" and is typed Double.
						if (clazz[index] == null) {
							if ((stringDelimiter != null) && (field.indexOf(getStringDelimiter()) != -1)) {
								field = field.substring(1, field.length() - 1);
							} else {
								if (field.indexOf(getDecimalDelimiter().charAt(0)) != -1) {
									field = field.replace(getDecimalDelimiter().charAt(0), '.');
								}
							}
						} else {
							// Once a column is a String, the outer two characters are stripped
							// whenever a string delimiter is configured and the field has them.
							if ((stringDelimiter != null) && clazz[index].equals(Class.forName("java.lang.String")) && field.length() > 1) {
								field = field.substring(1, field.length() - 1);

							}
							// Numeric columns still convert the decimal delimiter, so a later
							// "2,5" in an Integer column reads as 2.5 and widens the column to
							// Double.
							if (clazz[index].equals(Class.forName("java.lang.Double")) || clazz[index].equals(Class.forName("java.lang.Integer"))) {
								field = field.replace(getDecimalDelimiter().charAt(0), '.');
							}
						}
						types.addElement(defineFieldType(field.trim()));
						index++;
					}
					// Merges this line's types into fieldsType column by column. A line with fewer
					// fields than names leaves the remaining columns as they were.
					updateFieldTypeArray(types);
					clazz = getFieldsType();

				}
				line = reader.readLine();
				index = 0;
			}

			if (log.isDebugEnabled()) {
				for (int i = 0; i < fieldsType.length; i++) {
					log.debug("initializeFieldType.type[" + i + "]=" + fieldsType[i]);
				}
			}
		} catch (Throwable t) {
			noException = false;
			log.error(t);
		} finally {
			if (reader != null)
				reader.close();
		}
		return noException;
	}

	/**
	 * Splits a data line at the field delimiter, literally, dropping trailing empty fields. A
	 * field that opens with the string delimiter takes the next ones back until one closes it, so
	 * with '"' and "," the line "\"a,b\",1" gives "\"a,b\"" and "1".
	 */
	String[] splitLine(String line) {
		// Pattern.quote makes a delimiter such as "|" or "." split on that character instead of
		// acting as a regular expression.
		String[] tokens = line.split(Pattern.quote(fieldDelimiter));
		if (stringDelimiter == null)
			return tokens;
		Vector fields = new Vector();
		for (int i = 0; i < tokens.length; i++) {
			String field = tokens[i];
			// After trimming, a token keeps taking in the next one while it starts with the string
			// delimiter and is either that delimiter alone or does not end with it. With '"' and
			// ',', the line "\"a,,b\"" splits into "\"a", "" and "b\"", which are joined back into
			// one field. An unclosed quote takes in every token up to the last.
			while (field.trim().startsWith(stringDelimiter) && (field.trim().length() == stringDelimiter.length() || !field.trim().endsWith(stringDelimiter))
					&& i + 1 < tokens.length)
				field += fieldDelimiter + tokens[++i];
			fields.addElement(field);
		}
		return (String[]) fields.toArray(new String[fields.size()]);
	}

	/**
	 * Reads the header if no names are set yet. Names are tested after sanitizing, so "12" or
	 * "1.5" make the result false but "-3" does not, because it has become "_3".
	 */
	public boolean firstLineContainNoNumber() throws Exception {
		if (fieldsName == null) {
			initializeFieldName();
		}
		for (int i = 0; i < fieldsName.length; i++) {
			if (NumberUtils.isNumber(fieldsName[i]))
				return false;

		}
		return true;
	}

	/**
	 * Tries Integer first, then Double, and otherwise keeps String. So "42" is Integer,
	 * "2147483648" overflows Integer and is Double, "1e3" is Double, and an empty field is String.
	 */
	private Class defineFieldType(String value) {
		Class clazz = String.class;
		try {
			Integer number = new Integer(value);
			clazz = Integer.class;
		} catch (NumberFormatException e) {
			try {
				Double number = new Double(value);
				clazz = Double.class;
			} catch (NumberFormatException ex) {
				// not numeric, stays a String
			}
		}

		return clazz;
	}

	/**
	 * Widens each column along Integer, Double, String and never narrows. A column reading "1",
	 * then "2.5", then "x" goes Integer, Double, String, and a null slot simply takes the new
	 * type.
	 */
	private void updateFieldTypeArray(Vector types) throws Exception {
		for (int i = 0; i < types.size(); i++) {
			if (fieldsType[i] == null)
				fieldsType[i] = (Class) types.elementAt(i);
			else if (fieldsType[i].equals(Class.forName("java.lang.String")) || ((Class) types.elementAt(i)).equals(Class.forName("java.lang.String")))
				fieldsType[i] = Class.forName("java.lang.String");
			else if (fieldsType[i].equals(Class.forName("java.lang.Double")) && (((Class) types.elementAt(i)).equals(Class.forName("java.lang.Double")) || ((Class) types.elementAt(i)).equals(Class.forName("java.lang.Integer"))))
				fieldsType[i] = Class.forName("java.lang.Double");
			else if (fieldsType[i].equals(Class.forName("java.lang.Integer")) && (((Class) types.elementAt(i)).equals(Class.forName("java.lang.Integer")) || ((Class) types.elementAt(i)).equals(Class.forName("java.lang.Double")))) {
				if (((Class) types.elementAt(i)).equals(Class.forName("java.lang.Double"))) {
					fieldsType[i] = Class.forName("java.lang.Double");
				} else {
					fieldsType[i] = Class.forName("java.lang.Integer");
				}
			}
		}

	}

	public File getFile() {
		return file;
	}

	public String getFieldName(int index) {
		return fieldsName[index];
	}

	public Class getFieldType(int index) {
		return fieldsType[index];
	}

	public int getFieldCount() {
		return fieldsName.length;
	}

	public void setFile(File dataFile) {
		file = dataFile;
	}

	public String getDecimalDelimiter() {
		return decimalDelimiter;
	}

	public void setDecimalDelimiter(String decimalDelimiter) {

		this.decimalDelimiter = decimalDelimiter;
	}

	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public String getStringDelimiter() {
		return stringDelimiter;
	}

	public void setStringDelimiter(String stringDelimiter) {
		this.stringDelimiter = stringDelimiter;
	}

	public String[] getFieldsName() {
		return fieldsName;
	}

	public Class[] getFieldsType() {
		return fieldsType;
	}

	public void setFieldsType(Class[] fieldsType) {
		this.fieldsType = new Class[fieldsType.length];
		System.arraycopy(fieldsType, 0, this.fieldsType, 0, fieldsType.length);
	}

	public String getSignificantName() {
		return significantName;
	}

	public void setSignificantName(String significantName) {
		this.significantName = significantName;
	}

	public String[] getSignificantFieldsName() {
		return significantFieldsName;
	}

	public void setSignificantFieldsName(String[] significantFieldsName) {
		this.significantFieldsName = new String[significantFieldsName.length];
		System.arraycopy(significantFieldsName, 0, this.significantFieldsName, 0, significantFieldsName.length);
	}

	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}

	/**
	 * Compares ignoring case and returns the first matching column, or -1 when no name matches.
	 */
	public int getFieldIndex(String fieldName) {
		int index = -1;
		for (int i = 0; i < fieldsName.length; i++) {
			if (fieldName.equalsIgnoreCase(fieldsName[i])) {
				index = i;
				break;
			}
		}
		return index;

	}

	public void setCountActif(boolean countActif) {
		this.countActif = countActif;
	}

	public boolean isCountActif() {
		return countActif;
	}

	/**
	 * Stores the caller's array as it is. Once this is non-null, initializeFieldName does nothing,
	 * so these names stand in place of the header's.
	 */
	public void setFieldsName(String[] fieldsName) {
		this.fieldsName = fieldsName;
	}

	public String getTablePathname() {
		return geobaseTablePathname;
	}

	public void setTablePathname(String geobaseTablePathname) {
		this.geobaseTablePathname = geobaseTablePathname;
	}

	public boolean isContainHeader() {
		return containHeader;
	}

	public void setContainHeader(boolean containHeader) {
		this.containHeader = containHeader;
	}
}
