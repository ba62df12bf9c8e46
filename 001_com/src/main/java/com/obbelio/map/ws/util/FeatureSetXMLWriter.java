/*
 * Turns a FeatureSet into SAX events by acting as an XML reader, so a ContentHandler can take in
 * the features as if it were parsing a document. parse checks that a handler and feature set exist
 * and then brackets writeFeatureSet with startDocument and endDocument. writeFeatureSet writes, in
 * order, the table name, the typed column list, the coordinate reference system, the key columns
 * and then one element per feature holding its attribute values and geometry. Every low-level
 * write fetches the handler again from the base class, so it must be set before parse is called.
 * Features and point lists are read by advancing their cursors, and nothing here rewinds them.
 */
package com.obbelio.map.ws.util;

import com.obbelio.xml.AbstractXMLReader;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class FeatureSetXMLWriter extends AbstractXMLReader {

    private static final Log log = LogFactory.getLog(FeatureSetXMLWriter.class);

    protected FeatureSet fs = null;

    /**
     * Holds only a newline, written as character data after many tags to break the output into
     * lines; it adds no actual indentation.
     */
    private static final String indent = "\n";
    private static final String featureSetTag = "MIFeatureSet";
    private static final String nameTag = "Name";
    private static final String coordinateReferenceSystemTag = "CoordinateReferenceSystem";
    private static final String identifierTag = "Identifier";
    private static final String codeTag = "code";
    private static final String codeSpaceTag = "codeSpace";
    private static final String featureTag = "MIFeature";
    private static final String attNameTypedTupleTag = "AttNameTypedTuple";
    private static final String attNameTypedTag = "AttNameTyped";
    private static final String attValueTupleTag = "AttValueTuple";
    private static final String attValueTag = "AttValue";
    private static final String keyColumnsTag = "KeyColumns";
    private static final String attNameTag = "AttName";
    private static final String polygonTag = "Polygon";
    private static final String multiPolygonTag = "MultiPolygon";
    private static final String polygonMemberTag = "PolygonMember";
    private static final String multiLineStringTag = "MultiLineString";
    private static final String lineStringMemberTag = "LineStringMember";
    private static final String lineStringTag = "LineString";
    private static final String pointTag = "Point";
    private static final String outerBoundaryIsTag = "OuterBoundaryIs";
    private static final String linearRingTag = "LinearRing";
    private static final String coordTag = "coord";
    private static final String xTag = "X";
    private static final String yTag = "Y";

    /**
     * Supplies the table name, column names and types, and key columns; the coordinate system is
     * taken from the feature set's own TableInfo instead.
     */
    private TableInfo info;
    
    /**
     * Max number of rows returned (assuming there are that many rows)
     */
    private int maxResult;

    /**
     * List of columns to be returned in the XML
     */
    private List<String> columns;
    
    /**
     * Constructor
     * @param fs
     * @param info 
     */
    public FeatureSetXMLWriter(FeatureSet fs, TableInfo info) {
        // Integer.MAX_VALUE leaves the row count effectively unbounded, and a null column list
        // selects every column of info.
        this(fs, info, Integer.MAX_VALUE, null);
    }

    /**
     * Constructor
     * @param fs
     * @param info
     * @param maxResult
     * @param columns
     */
    public FeatureSetXMLWriter(FeatureSet fs, TableInfo info, int maxResult, List<String> columns) {
        this.fs = fs;
        this.info = info;
        this.maxResult = maxResult;
        
        // If reading a column name throws, the error is only logged and the list keeps the names
        // added before the failure, possibly none, so construction still succeeds. A given list is
        // kept by reference, so later changes made by the caller show up in the output.
        if (columns == null) {
            // If the user hasn't given us the column names to return, we'll get all column names
            this.columns = new LinkedList<String>();
            try {
                for (int i = 0; i < this.info.getColumnCount(); i++) {
                    this.columns.add(this.info.getColumnName(i));
                }
            } catch (Exception ex) {
                log.error("Error retreiving TableInfo column names.", ex);
            }
        } else {
            // Here, the user has given us the column names to return, let's use those column names
            this.columns = columns;
        }
    }

    /**
     *
     * @throws java.io.IOException
     * @throws org.xml.sax.SAXException
     */
    public void parse(InputSource input) throws IOException, SAXException {
        // Every exception is logged and passed on to the caller, so a document that stops partway
        // is reported as an IOException or SAXException.
        try {
            ContentHandler ch = getContentHandler();
            // Both checks run before startDocument, so nothing is sent to the handler when either
            // fails.
            if (ch == null) throw new Exception("no handler");
            if (fs == null) throw new Exception("no featureSet");
            ch.startDocument();
            writeFeatureSet(fs);
            ch.endDocument();
        } catch (Exception e) {
            // SAXException and IOException are rethrown as they are; any other exception is
            // wrapped in a SAXException.
            log.error("", e);
            if (e instanceof SAXException) throw (SAXException) e;
            if (e instanceof IOException) throw (IOException) e;
            throw new SAXException(e);
        }
    }

    /**
     *
     * @param fs
     * @throws Exception
     */
    protected void writeFeatureSet(FeatureSet fs) throws Exception {
        startElement(featureSetTag);
        characters(indent.toCharArray(), 0, indent.length());
        startElement(nameTag);
        String value = info.getName();
        if (value != null) characters(value.toCharArray(), 0, value.length());
        endElement(nameTag);
        characters(indent.toCharArray(), 0, indent.length());
        writeTableInfo(info);
        writeCoordinateReferenceSystem(fs.getTableInfo().getCoordSys());
        writeKeyColumns(info);
        Feature feature = null;
        int count = 0;
        // getNextFeature runs before the count test, so reaching the limit still pulls one more
        // feature from the set and drops it. For example, with maxResult 2 features one and two
        // are written and the third is fetched and discarded; with maxResult 0 one feature is
        // fetched and none is written.
        while (((feature = fs.getNextFeature()) != null) && (count < this.maxResult)) {
            writeFeature(feature, info);
            count++;
        }
        endElement(featureSetTag);
    }

    /**
     *
     * @param info
     * @throws Exception
     */
    private void writeTableInfo(TableInfo info) throws Exception {
        startElement(attNameTypedTupleTag);
        characters(indent.toCharArray(), 0, indent.length());

        // Build the nameTypeMap, the map containing the name-to-type pairs
        Map<String, String> nameTypeMap = new HashMap<String, String>();
        for (int i = 0; i < info.getColumnCount(); i++) {
            nameTypeMap.put(
                    info.getColumnName(i).toLowerCase(),           // The lower case name
                    TableInfoUtils.getTableInfoType(info.getColumnType(i)) // The type
            );
        }
        
        // Output follows the order of the columns list, not the table order. Names missing from
        // the table are skipped silently, and a name listed twice is written twice, each time
        // spelled as requested.
        for (String column : columns) {
            if (nameTypeMap.containsKey(column.toLowerCase())) {
                AttributesImpl atts = new AttributesImpl();
                // Name is whatever we received in input list (not lower case forced, which is the other variable)
                atts.addAttribute("", "", "Type", "", nameTypeMap.get(column.toLowerCase()));
                startElement(attNameTypedTag, atts);
                characters(column.toCharArray(), 0, column.length());
                endElement(attNameTypedTag);
                characters(indent.toCharArray(), 0, indent.length());
            }
        }
        
        endElement(attNameTypedTupleTag);
        characters(indent.toCharArray(), 0, indent.length());
    }

    /**
     *
     * @param coordsys
     * @throws Exception
     */
    private void writeCoordinateReferenceSystem(CoordSys coordsys) throws Exception {
        // A null coordinate system leaves out the whole CoordinateReferenceSystem element.
        if (coordsys != null) {
            startElement(coordinateReferenceSystemTag);
            startElement(identifierTag);

            // The name is split at its first colon: "AB:12" gives code "12" and codeSpace "AB".
            // With no colon, the code becomes the whole string and the codeSpace substring(0, -1)
            // throws StringIndexOutOfBoundsException, which parse reports as a SAXException.
            String s = CoordSysXMLCreator.constructSrsName(coordsys);
            String code = s.substring(s.indexOf(":") + 1);
            String codeSpace = s.substring(0, s.indexOf(":"));

            startElement(codeTag);
            characters(code.toCharArray(), 0, code.length());
            endElement(codeTag);

            startElement(codeSpaceTag);
            characters(codeSpace.toCharArray(), 0, codeSpace.length());
            endElement(codeSpaceTag);

            endElement(identifierTag);
            endElement(coordinateReferenceSystemTag);
        }
    }

    /**
     *
     * @param info
     * @throws Exception
     */
    private void writeKeyColumns(TableInfo info) throws Exception {
        startElement(keyColumnsTag);
        characters(indent.toCharArray(), 0, indent.length());

        // write the names of the primary key columns
        int[] keysIndex = info.getPrimaryKeyInfo();
        // A null key array still produces an empty KeyColumns element. Key names come from info as
        // stored and are not filtered by the columns list.
        if (keysIndex != null) {
            for (int i = 0; i < keysIndex.length; i++) {
                String name = info.getColumnName(keysIndex[i]);
                startElement(attNameTag);
                characters(name.toCharArray(), 0, name.length());
                endElement(attNameTag);
                characters(indent.toCharArray(), 0, indent.length());
            }
        }

        endElement(keyColumnsTag);
        characters(indent.toCharArray(), 0, indent.length());
    }

    /**
     *
     * @param feature
     * @param info
     * @throws Exception
     */
    private void writeFeature(Feature feature, TableInfo info) throws Exception {
        getContentHandler();
        startElement(featureTag);
        characters(indent.toCharArray(), 0, indent.length());
        writeAttributes(feature, info);
        // A feature without geometry gets only its attribute values.
        if (feature.getGeometry() != null)
            writeGeometry(feature.getGeometry());
        endElement(featureTag);
    }

    /**
     *
     * @param geom
     * @throws Exception
     */
    private void writeGeometry(Geometry geom) throws Exception {
        int geomType = geom.getType();
        // Types other than point, line and region match no case and write no geometry element. A
        // single point list gives a plain LineString or Polygon; any other count, 0 included,
        // takes the multi branch.
        switch (geomType) {
            case Geometry.TYPE_POINT: // point
                PointGeometry pointGeometry = (PointGeometry) geom;
                writePoint(pointGeometry);
                break;
            case Geometry.TYPE_LINE: // line
                VectorGeometry lineGeometry = (VectorGeometry) geom;
                int pointListCount = lineGeometry.getPointListCount();
                if (pointListCount == 1) {
                    writeLineString(lineGeometry);
                } else {
                    writeMultiLineString(lineGeometry);
                }
                break;
            case Geometry.TYPE_REGION: // region
                VectorGeometry vectorGeometry = (VectorGeometry) geom;
                pointListCount = vectorGeometry.getPointListCount();
                if (pointListCount == 1) {
                    writePolygon(vectorGeometry);
                } else {
                    writeMultiPolygon(vectorGeometry);
                }
                break;
        }
    }
    /**
     * Each point list returned before getNextPointList gives null becomes one LineStringMember.
     */
    private void writeMultiLineString(VectorGeometry vectorGeometry) throws Exception {
        startElement(multiLineStringTag);
        PointList pointList = null;
        while ((pointList = vectorGeometry.getNextPointList()) != null) {
            writeLineStringMember(pointList);
        }
        endElement(multiLineStringTag);
    }

    /**
     *
     * @param pointList
     */
    public void writeLineStringMember(PointList pointList) throws Exception {
        startElement(lineStringMemberTag);
        writeLineString(pointList);
        endElement(lineStringMemberTag);
    }

    /**
     *
     * @param pointList
     */
    public void writeLineString(PointList pointList) throws Exception {
        // The array gets two slots per point, and the loop reads it as x,y pairs: three points
        // give six values, written as coords (0,1), (2,3) and (4,5).
        int i = pointList.getPointCount();
        double[] points = new double[i * 2];
        pointList.getNextPoints(points, 0, i);

        startElement(lineStringTag);
        int k = i * 2;
        for (int j = 0; j < k; j += 2) {
            writeCoord(points[j], points[j + 1]);
        }
        endElement(lineStringTag);
    }

    /**
     *
     * @param vectorGeometry
     */
    public void writeLineString(VectorGeometry vectorGeometry) throws Exception {
        // Uses only the next point list, which is the only one when the switch picks this method.
        writeLineString(vectorGeometry.getNextPointList());
    }

    /**
     *
     * @param pointGeometry
     */
    private void writePoint(PointGeometry pointGeometry) throws Exception {
        DoublePoint point = pointGeometry.getPoint(null);
        startElement(pointTag);
        writeCoord(point.x, point.y);
        endElement(pointTag);
    }

    /**
     *
     * @param vectorGeometry
     */
    private void writeMultiPolygon(VectorGeometry vectorGeometry) throws Exception {
        // Each point list becomes a separate Polygon with only an outer boundary, so no inner
        // boundaries are ever written.
        startElement(multiPolygonTag);
        PointList pointList = null;
        while ((pointList = vectorGeometry.getNextPointList()) != null) {
            writePolygonMember(pointList);
        }
        endElement(multiPolygonTag);
    }

    /**
     *
     * @param pointList
     */
    private void writePolygonMember(PointList pointList) throws Exception {
        startElement(polygonMemberTag);
        writePolygon(pointList);
        endElement(polygonMemberTag);
    }

    /**
     *
     * @param vectorGeometry
     */
    private void writePolygon(VectorGeometry vectorGeometry) throws Exception {
        // Uses only the next point list, which is the only one when the switch picks this method.
        writePolygon(vectorGeometry.getNextPointList());
    }

    /**
     *
     * @param pointList
     */
    private void writePolygon(PointList pointList) throws Exception {
        startElement(polygonTag);
        writeOuterBoundaryIs(pointList);
        endElement(polygonTag);
    }

    /**
     *
     * @param pointList
     */
    private void writeOuterBoundaryIs(PointList pointList) throws Exception {
        startElement(outerBoundaryIsTag);
        writeLinearRing(pointList);
        endElement(outerBoundaryIsTag);
    }

    /**
     *
     * @param pointList
     * @throws Exception
     */
    private void writeLinearRing(PointList pointList) throws Exception {
        int i = pointList.getPointCount();
        double[] points = new double[i * 2];
        pointList.getNextPoints(points, 0, i);
        startElement(linearRingTag);
        int k = i * 2;
        for (int j = 0; j < k; j += 2) {
            writeCoord(points[j], points[j + 1]);
        }
        // Repeats the first point to close the ring, so points A, B, C are written as A, B, C, A;
        // a list that already ends at its first point gets that point twice. An empty list makes
        // this index throw ArrayIndexOutOfBoundsException.
        writeCoord(points[0], points[1]);
        endElement(linearRingTag);
    }

    /**
     *
     * @param x
     * @throws Exception
     */
    private void writeX(double x) throws Exception {
        startElement(xTag);
        // Double.toString switches to scientific notation for magnitudes of 10^7 and above or
        // below 10^-3, so 10000000.0 is written as "1.0E7"; NaN and infinities are written as
        // "NaN" and "Infinity".
        char[] chars = Double.toString(x).toCharArray();
        characters(chars, 0, chars.length);
        endElement(xTag);
    }

    /**
     *
     * @param y
     */
    private void writeY(double y) throws Exception {
        startElement(yTag);
        char[] chars = Double.toString(y).toCharArray();
        characters(chars, 0, chars.length);
        endElement(yTag);
    }

    /**
     *
     * @param x
     * @param y
     */
    private void writeCoord(double x, double y) throws Exception {
        startElement(coordTag);
        writeX(x);
        writeY(y);
        endElement(coordTag);
    }

    /**
     *
     * @param feature
     * @param info
     * @throws Exception
     */
    private void writeAttributes(Feature feature, TableInfo info) throws Exception {
        getContentHandler();
        startElement(attValueTupleTag);
        characters(indent.toCharArray(), 0, indent.length());

        // Writes one AttValue per attribute of the feature, in the feature's order, whatever the
        // columns list selected for the AttNameTyped list.
        for (int i = 0; i < feature.getAttributeCount(); i++) {
            Attribute att = feature.getAttribute(i);
            AttributesImpl atts = new AttributesImpl();
            if (att != null) {
                // isNull is only written for a non-null Attribute; a null Attribute gives an
                // AttValue with no attributes and no text.
                atts.addAttribute("", "", "isNull", "", att.isNull() + "");
            }
            String value = att != null ? att.getString() : null;
            startElement(attValueTag, atts);
            // A null string from getString, like an empty one, leaves the element without text, so
            // only isNull tells the cases apart.
            if (value != null) {
                characters(value.toCharArray(), 0, value.length());
            }
            endElement(attValueTag);
            characters(indent.toCharArray(), 0, indent.length());
        }

        endElement(attValueTupleTag);
        characters(indent.toCharArray(), 0, indent.length());
    }

    /**
     *
     * @param tag
     */
    private void startElement(String tag) throws Exception {
        // A new empty attribute set is made for each element, so no attributes carry over between
        // elements.
        startElement(tag, new AttributesImpl());
    }

    /**
     * The namespace URI is always empty and the tag serves as both local and qualified name; the
     * handler is fetched again on every call, so whichever handler the base class holds at that
     * moment gets the event.
     */
    private void startElement(String tag, AttributesImpl atts) throws Exception {
        ContentHandler ch = getContentHandler();
        ch.startElement("", tag, tag, atts);
    }

    private void endElement(String tag) throws Exception {
        ContentHandler ch = getContentHandler();
        ch.endElement("", tag, tag);
    }

    private void characters(char[] chars, int start, int length) throws Exception {
        ContentHandler ch = getContentHandler();
        ch.characters(chars, start, length);
    }
}
