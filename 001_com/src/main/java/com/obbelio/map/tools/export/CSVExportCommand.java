/*
 * Writes a feature set as tab-separated text: a quoted header row of column names, then one row
 * per feature read until getNextFeature returns null, each row ended by CR LF. The download file
 * name comes from the export properties and defaults to export.csv.
 */
package com.obbelio.map.tools.export;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVExportCommand extends AbstractExportCommand{

    private static final Log log = LogFactory.getLog(CSVExportCommand.class);


    public CSVExportCommand(Map properties) {
        super(properties);
    }


    public void export(PrintWriter writer) throws Exception {
        String returnStr = "\r\n";

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // Header names are wrapped in double quotes with inner quotes doubled, so a column named
        // size "in" is written as "size ""in""".
        for (int i = 0; i < featureSet.getTableInfo().getColumnCount(); i++) {
            if (i != 0) {
                writer.write("\t");
            }
            writer.print("\"" + featureSet.getTableInfo().getColumnName(i).replaceAll("\"", "\"\"") + "\"");
        }

        writer.print(returnStr);

        Feature feature = featureSet.getNextFeature();

        while(feature != null) {
            for(int i = 0; i < feature.getAttributeCount(); i++){
                Attribute att = feature.getAttribute(i);

                // The tab goes before every field but the first, so a field of an unsupported type
                // still leaves an empty column and later values stay aligned.
                if (i != 0) {
                    writer.write("\t");
                }

                // attribute type codes: 1 boolean, 4 int, 6 double, 7 string, 8 date
                switch(att.getType()) {
                    case 4:
                        writer.print("" + att.getInt());
                        break;
                    case 6:
                        writer.print("" + att.getDouble());
                        break;
                    case 7:
                        // Strings get the same quoting as header names; numbers, booleans and
                        // dates are written unquoted, dates as yyyy-MM-dd.
                        writer.print("" + "\"" + att.getString().replaceAll("\"", "\"\"") + "\"");
                        break;
                    case 1:
                        writer.print("" + att.getBoolean());
                        break;
                    case 8:
                        writer.print(df.format(att.getDate()).replaceAll("[/]", "-"));

                        break;
                    // Unsupported types are only logged, and nothing is written for that field.
                    default:
                        log.error("This type is not supported yet :" + att.getTypeAsString());
                }
            }
            writer.print(returnStr);
            feature = featureSet.getNextFeature();
        }
    }


    /*** (non-Javadoc)
     * @see com.obbelio.map.tools.export.ExportCommand#getMIMEType()
     ***/
    public String getMIMEType() {
        return "text/x-csv";
    }


    /*** (non-Javadoc)
     * @see com.obbelio.map.tools.export.ExportCommand#getFileName()
     ***/
    public String getFileName() {
        // Only request parameters starting with the export prefix are copied into this map, so the
        // name is taken from the expProperty_fileName parameter when one is sent.
        String fileName = (String) properties.get(ExportCommand.PROPERTY_FILENAME);
        if (fileName == null) {
            fileName = "export.csv";
        }

        return fileName;
    }

}
