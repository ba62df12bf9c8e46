/*
 * Produces the XML fragments for a line annotation layer: a feature set with one LineString per
 * entry of the lines list, a table description, a label-properties block and a style. The
 * constructor keeps the defaults for table name, rendition and coordinate system unless a non-null
 * value is given. The feature set and the table info embed the same table name and
 * coordinate-system fragment, so both describe one table. Each feature gets its list index as both
 * of its attribute values.
 */
package com.obbelio.test.samples.soap;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Helper class used to generate XML strings for features and rendition used to
 * create an annotation in the MapXtreme Server.
 */
public class LineAnnotationBuilder implements XMLAnnotationBuilder
{
    /**
     * Each element must be a Point2D.Double[] holding one line's vertices in order, because
     * getXMLFeatureSet casts each element to that type.
     */
    private List lines;
    /**
     * The code and codeSpace pair is placed raw inside the Identifier and CoordSys elements, so a
     * replacement must be the same kind of XML fragment.
     */
    private String coordinateReferenceSystem = "<code>4269</code>"
        + "<codeSpace>epsg</codeSpace>";
    private String tableName = "AnnotationLayer";
    private String rendition = "<Style>"
        + "<rendition>"
        + "<style stroke=\"red\" stroke-width=\"3.0\" stroke-linejoin=\"round\" "
        + "stroke-linecap=\"butt\" stroke-miterlimit=\"3.0\" "
        + "stroke-dasharray=\"none\" marker-continuous=\"none\" "
        + "parallel-line=\"none\" />"
        + "</rendition>"
        + "</Style>";

    /**
     * A null layer name, rendition or coordinate system keeps its default. The lines list is
     * stored as given and is not checked, so a null list fails only when getXMLFeatureSet reads
     * its size.
     */
    public LineAnnotationBuilder(String layerName, List lines,
        String xmlRendition, String coordinateReferenceSystem)
    {
        if (layerName != null)
        {
            tableName = layerName;
        }

        this.lines = lines;

        if (xmlRendition != null)
        {
            rendition = xmlRendition;
        }

        if (coordinateReferenceSystem != null)
        {
            this.coordinateReferenceSystem = coordinateReferenceSystem;
        }
    }

    public String getXMLFeatureSet()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("<MIFeatureSet>\r\n");
        sb.append("<Name>" + tableName + "</Name>\r\n");
        sb.append("<AttNameTypedTuple>\r\n");
        sb.append("<AttNameTyped Type=\"string\">Name</AttNameTyped>\r\n");
        sb.append("<AttNameTyped Type=\"int\">MapInfo_ID</AttNameTyped>\r\n");
        sb.append("</AttNameTypedTuple>\r\n");
        // The KeyColumns element opens in the same append as the coordinate-system block and names
        // the integer ID column as the key.
        sb.append("<CoordinateReferenceSystem>" + "<Identifier>" +
            getCoordSysCodeSpaceString() + "</Identifier>" +
            "</CoordinateReferenceSystem>" + "<KeyColumns>\r\n");
        sb.append("<AttName>MapInfo_ID</AttName>\r\n");
        sb.append("</KeyColumns>\r\n");

        // Index i fills both the Name and the ID values, in the column order declared above, so
        // the third line gets Name 2 and ID 2 and every key is distinct.
        for (int i = 0; i < lines.size(); i++)
        {
            sb.append("<MIFeature>");
            sb.append("<AttValueTuple>");
            sb.append("<AttValue isNull=\"false\">" + i + "</AttValue>");
            sb.append("<AttValue isNull=\"false\">" + i + "</AttValue>");
            sb.append("</AttValueTuple>");
            sb.append("<LineString>");

            Point2D.Double[] points = (Point2D.Double[])lines.get(i);

            for (int j = 0; j < points.length; j++)
            {
                // Coordinates are written with Java's default double formatting, so a vertex at
                // (1.5, 2) becomes X 1.5 and Y 2.0.
                sb.append("<coord>" + "<X>" + points[j].getX() + "</X>" +
                    "<Y>" + points[j].getY() + "</Y>" + "</coord>");
            }

            sb.append("</LineString>" + "</MIFeature>");
        }

        sb.append("</MIFeatureSet>\r\n");
        return sb.toString();
    }

    public String getXMLRendition()
    {
        return rendition;
    }

    public String getXMLTableInfo()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("<TableInfo>");
        sb.append("<TableName>" + tableName + "</TableName>");
        // Uses the same fragment as the feature set's Identifier, so the declared table and its
        // features share one coordinate system.
        sb.append("<CoordSys>" + getCoordSysCodeSpaceString() + "</CoordSys>");
        sb.append("<Column Type=\"string\">Name</Column>");
        sb.append("<Column PrimaryKey=\"true\" Type=\"int\">" +
            "MapInfo_ID</Column>");
        sb.append("<HasRaster>false</HasRaster>");
        sb.append("</TableInfo>");

        return sb.toString();
    }

    private String getCoordSysCodeSpaceString()
    {
        return coordinateReferenceSystem;
    }

    /**
     * Returns fixed label settings that do not depend on the constructor arguments: labels use the
     * Name column, show from 0 to 50 km of zoom and allow duplicates but not overlaps.
     */
    public String getLabelProperties()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("<LabelProperties>");
        sb.append("<DuplicationAllowed>true</DuplicationAllowed>");
        sb.append("<HorizontalAlignment>CENTER</HorizontalAlignment>");
        sb.append("<VerticalAlignment>CENTER</VerticalAlignment>  ");
        sb.append("<Priority>5</Priority>");
        sb.append("<OverlapAllowed>false</OverlapAllowed>");
        sb.append("<LabelExpression>Name</LabelExpression>");
        sb.append("<LabelFollowingPath>false</LabelFollowingPath>");
        sb.append(" <ZoomMin linearUnit=\"km\">0</ZoomMin>");
        sb.append(" <ZoomMax linearUnit=\"km\">50</ZoomMax>");
        sb.append("<HorizontalOffset>0</HorizontalOffset>");
        sb.append("<VerticalOffset>0</VerticalOffset>");
        // The label style is wrapped in CDATA, so its markup travels as the text of Rendition
        // rather than as child elements.
        sb.append("<Rendition><![CDATA[");
        sb.append("<Style>");
        sb.append("<rendition>");
        sb.append("<style stroke=\"black\" font-family=\"Arial\" font-size=\"10.0\" symbol-mode=\"font\" symbol-foreground=\"white\" symbol-foreground-opacity=\"1\"/>");
        sb.append("</rendition>");
        sb.append(" </Style>");
        sb.append("]]></Rendition>");
        sb.append("</LabelProperties>  ");

        return sb.toString();
    }
}
