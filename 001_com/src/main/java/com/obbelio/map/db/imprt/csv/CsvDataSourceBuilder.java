/*
 * Creates a CsvDataSource from Properties, copying the file path, delimiters, significant name and
 * encoding from keys of the same names. Header flag, names and types are left at their defaults.
 */
package com.obbelio.map.db.imprt.csv;

import com.obbelio.map.db.imprt.DataSource;
import com.obbelio.map.db.imprt.DataSourceBuilder;

import java.io.File;
import java.util.Properties;

public class CsvDataSourceBuilder implements DataSourceBuilder {

    private Properties properties;

    public CsvDataSourceBuilder(Properties prop) {
        properties = prop;
    }

    public DataSource create() {
        CsvDataSource csv = new CsvDataSource();
        // A missing "filePath" key passes null to the File constructor, which throws a
        // NullPointerException. Other missing keys just leave that setting null.
        csv.setFile(new File(properties.getProperty("filePath")));
        csv.setStringDelimiter(properties.getProperty("stringDelimiter"));
        csv.setFieldDelimiter(properties.getProperty("fieldDelimiter"));
        csv.setDecimalDelimiter(properties.getProperty("decimalDelimiter"));
        csv.setSignificantName(properties.getProperty("significantName"));
        csv.setFileEncoding(properties.getProperty("fileEncoding"));
        return csv;
    }
}
