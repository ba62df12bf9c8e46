/*
 * Builds the XML strings for an annotation layer of polylines: a feature set, a table description,
 * a style rendition and label properties. The constructor stores the lines and keeps the default
 * layer name, red line style or EPSG code-space identifier for each argument passed as null.
 * getXMLFeatureSet and getXMLTableInfo share the layer name and the coordinate-system fragment, so
 * both describe the same table.
 */
package com.obbelio.map.ws.samples;

import java.awt.geom.Point2D;
import java.util.List;

public class LineAnnotationBuilder implements XMLAnnotationBuilder 
{

	/**
	 * Each element must be a Point2D.Double array holding one line's vertices in order.
	 * getXMLFeatureSet casts each element to that type, so any other element type throws
	 * ClassCastException.
	 */
	private List lines;
	/**
	 * This XML fragment is placed as is inside the Identifier and CoordSys elements; it is not a
	 * bare code.
	 */
	private String coordinateReferenceSystem = "<code>4269</code><codeSpace>epsg</codeSpace>";
	private String tableName = "AnnotationLayer";
	private String rendition = "<Style><rendition><style stroke=\"red\" stroke-width=\"3.0\" stroke-linejoin=\"round\" stroke-linecap=\"butt\" stroke-miterlimit=\"3.0\" stroke-dasharray=\"none\" marker-continuous=\"none\" parallel-line=\"none\" /></rendition></Style>";

	
	public LineAnnotationBuilder(String layerName, List lines, String xmlRendition, String coordinateReferenceSystem)
	{
		if(layerName != null)
		{
			this.tableName = layerName;
		}
		// The list is stored without a null check or a copy. A null list makes getXMLFeatureSet
		// throw NullPointerException, and later changes to the caller's list show up in the
		// output.
		this.lines = lines;
		if(xmlRendition != null)
		{
			this.rendition = xmlRendition;
		}
		if(coordinateReferenceSystem != null)
		{
			this.coordinateReferenceSystem = coordinateReferenceSystem;
		}
	}
	
    public String getXMLFeatureSet()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<MIFeatureSet>\r\n");
        sb.append("<Name>" + this.tableName + "</Name>\r\n");
        sb.append("<AttNameTypedTuple>\r\n");
        sb.append("<AttNameTyped Type=\"string\">Name</AttNameTyped>\r\n");
        sb.append("<AttNameTyped Type=\"int\">MapInfo_ID</AttNameTyped>\r\n");
        sb.append("</AttNameTypedTuple>\r\n");
        sb.append("<CoordinateReferenceSystem><Identifier>" +
                getCoordSysCodeSpaceString() + "</Identifier></CoordinateReferenceSystem><KeyColumns>\r\n");
        sb.append("<AttName>MapInfo_ID</AttName>\r\n");
        sb.append("</KeyColumns>\r\n");
        for (int i = 0; i < this.lines.size(); i++)
        {
            sb.append("<MIFeature>");
            sb.append("<AttValueTuple>");
            // Both the Name and MapInfo_ID values are the list index. For three lines the features
            // are named 0, 1 and 2, and the label expression Name shows those numbers.
            sb.append("<AttValue isNull=\"false\">" + i + "</AttValue>");
            sb.append("<AttValue isNull=\"false\">" + i + "</AttValue>");
            sb.append("</AttValueTuple>");
            sb.append("<LineString>");
            Point2D.Double[] points = (Point2D.Double[]) this.lines.get(i);
            for (int j = 0; j < points.length; j++)
            {
           		// Coordinates are appended in Double's string form, so x 1.5 and y -2.0 are
           		// written as 1.5 and -2.0. An empty array yields a LineString with no coord.
           		sb.append("<coord><X>" + points[j].getX() + "</X><Y>" + points[j].getY() + "</Y></coord>");
            }
            sb.append("</LineString></MIFeature>");
        }
        sb.append("</MIFeatureSet>\r\n");
        return sb.toString();
    }
	
	public String getXMLRendition()
	{
		return this.rendition;
	}

	public String getXMLTableInfo()
	{
        StringBuffer sb = new StringBuffer();
        sb.append("<TableInfo>");
        sb.append("<TableName>" + this.tableName + "</TableName>");
        // Uses the same fragment as the feature set's Identifier, so the table and its features
        // declare one coordinate system.
        sb.append("<CoordSys>" + getCoordSysCodeSpaceString() + "</CoordSys>");
        sb.append("<Column Type=\"string\">Name</Column>");
        sb.append("<Column PrimaryKey=\"true\" Type=\"int\">MapInfo_ID</Column>");
        sb.append("<HasRaster>false</HasRaster>");
        sb.append("</TableInfo>");
        return sb.toString();
	}
	
	private String getCoordSysCodeSpaceString()
	{
		return this.coordinateReferenceSystem;
	}
	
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
        // The label style goes inside CDATA, so its markup is carried as text rather than parsed
        // as part of LabelProperties.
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
