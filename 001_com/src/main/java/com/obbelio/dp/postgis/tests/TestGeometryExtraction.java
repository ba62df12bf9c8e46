/*
 * Reads each row of the rue_test_polyline table as well-known binary and decodes it with the
 * PostGIS BinaryParser. For every row that holds a multi-line-string, it prints the geometry text,
 * the number of lines it contains and the point count of each line to standard output.
 */
package com.obbelio.dp.postgis.tests;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.postgis.Geometry;
import org.postgis.LineString;
import org.postgis.MultiLineString;
import org.postgis.binary.BinaryParser;

public class TestGeometryExtraction {


//------------------------------------------------------------------------
// Public Methods
//------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {

        Connection connection = TestUtils.getTestConnection();
        Statement stmt = connection.createStatement();
        // ST_AsBinary returns the geometry as raw bytes, so getBytes(1) can hand them directly to
        // BinaryParser.parse without any text parsing.
        ResultSet rs = stmt.executeQuery("select ST_AsBinary(geom) as geom from \"rue_test_polyline\"");
        rs.getMetaData();
        int i = 0;
        while(rs.next()){
            Geometry geom = new BinaryParser().parse(rs.getBytes(1));
            // Rows of any other geometry type print nothing, but i is still incremented below, so
            // the printed "ligne" number stays the zero-based row index.
            if (geom.getType() == Geometry.MULTILINESTRING) {
                MultiLineString mls = (MultiLineString)geom;
                System.out.println(mls.toString());
                System.out.println("ligne " + i + " contient " + mls.numLines() + " segment(s)");
                for (int j=0; j<mls.numLines(); j++) {
                    LineString ls = mls.getLine(j);
                    System.out.println("    segment " + j + ":" + ls.numPoints() + " points");
                }
            }

            i++;

        }

        stmt.close();
        connection.close();

    }

}
