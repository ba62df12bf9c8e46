/*
 * Turns a JDBC ResultSet into SAX events so it can feed any consumer of an XMLReader. parse
 * ignores its InputSource and emits a ResultSet root with one empty Result element for each row
 * from the cursor's current position to the end. Each Result carries one attribute per non-null
 * column. A content handler must be set before parse, and any failure is logged rather than
 * thrown.
 */
package com.obbelio.db;

import com.obbelio.xml.AbstractXMLReader;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ResultSetXMLReader extends AbstractXMLReader {

    private static final Log log =
        LogFactory.getLog(ResultSetXMLReader.class);
    private ResultSet rs = null;
    /**
     * Emitted as ignorable whitespace before the root and before each Result, which puts every row
     * on its own line in serialized output.
     */
    String indent = "\n";

    public ResultSetXMLReader(ResultSet rs) {
        this.rs = rs;
    }
    
    public void parse(InputSource input) throws IOException, SAXException {
        try {
            ContentHandler ch = getContentHandler();
            if(ch == null) {
                throw new Exception("no handler");
            }
            ch.startDocument();
            ch.ignorableWhitespace(indent.toCharArray(),0,indent.length());
            ch.startElement("","","ResultSet",new AttributesImpl());
            ResultSetMetaData rsmd = rs.getMetaData();
            while(rs.next()) {
                parseRecord(rs,rsmd);
            }
            ch.endElement("","","ResultSet");
            ch.endDocument();
        } catch (Exception e) {
            log.error(e);
        }
    }  
    
    private void parseRecord(ResultSet rs,ResultSetMetaData rsmd) throws Exception {
        ContentHandler ch = getContentHandler();
        AttributesImpl atts = new AttributesImpl();
        // JDBC columns are numbered from 1, and attributes are named by the metadata column names.
        for(int i = 1; i <= rsmd.getColumnCount(); i++ ) {
            String value = rs.getString(i);
            String name = rsmd.getColumnName(i);
            // SQL NULL columns are left out, so a row with id 5 and a null name yields <Result
            // id="5"/>.
            if(value != null) {
                atts.addAttribute("", "", name,"", value);
            }
        }
        ch.ignorableWhitespace(indent.toCharArray(),0,indent.length());
        ch.startElement("","","Result",atts);
        ch.endElement("","","Result");
    }
}
