/*
 * Builds the XML strings for an annotation layer of single points: a feature set, a table
 * description, a style rendition and label properties. The constructor stores the positions array
 * and keeps the default layer name, red symbol style or EPSG code-space identifier for each
 * argument passed as null. getXMLFeatureSet and getXMLTableInfo share the layer name and the
 * coordinate-system fragment, so both describe one table.
 */
package com.obbelio.map.ws.samples;

import java.awt.geom.Point2D;

public class PointAnnotationBuilder implements XMLAnnotationBuilder 
{

	/**
	 * Holds one Point2D.Double per feature. The array is stored without a copy, and a null array
	 * makes getXMLFeatureSet throw NullPointerException.
	 */
	private Point2D.Double[] positions;
	/**
	 * This XML fragment is placed as is inside the Identifier and CoordSys elements; it is not a
	 * bare code.
	 */
	private String coordinateReferenceSystem = "<code>4269</code><codeSpace>epsg</codeSpace>";
	private String tableName = "AnnotationLayer";
	/**
	 * The default style draws the # character in red from the named font as each point's symbol.
	 */
	private String rendition = "<Style><rendition><style font-family=\"MapInfo 3.0 Compatible\" font-size=\"12.0\" symbol-mode=\"font\" symbol-foreground=\"red\" symbol-foreground-opacity=\"1\"><text>#</text></style></rendition></Style>";

	
	public PointAnnotationBuilder(String layerName, Point2D.Double[] positions, String xmlRendition, String coordinateReferenceSystem)
	{
		if(layerName != null)
		{
			this.tableName = layerName;
		}
		this.positions = positions;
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
        for (int i = 0; i < positions.length; i++)
        {
            sb.append("<MIFeature>");
            sb.append("<AttValueTuple>");
            // Both values are the index i, so the third position becomes a feature whose Name and
            // MapInfo_ID are both 2.
            sb.append("<AttValue isNull=\"false\">" + i + "</AttValue>");
            sb.append("<AttValue isNull=\"false\">" + i + "</AttValue>");
            sb.append("</AttValueTuple>");
            // X and Y use Double's string form, so a position of (3.0, 4.25) is written as X 3.0
            // and Y 4.25.
            sb.append("<Point><coord><X>" + positions[i].getX() + "</X>");
            sb.append("<Y>" + positions[i].getY() + "</Y></coord></Point>");
            sb.append("</MIFeature>");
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
