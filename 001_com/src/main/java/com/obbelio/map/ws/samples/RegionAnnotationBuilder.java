/*
 * Builds the XML strings that present a list of polygon regions as a map annotation layer: a
 * feature set, a table description, a fill rendition and label settings. The constructor fixes the
 * layer name, region list, rendition and coordinate reference system. Each getter then rebuilds
 * its text from those fields on every call, so nothing is cached and changes made to the caller's
 * region list appear in the next feature set. The same table name and coordinate reference system
 * string go into both the feature set and the table info, which keeps the two descriptions
 * matched.
 */
package com.obbelio.map.ws.samples;

import java.awt.geom.Point2D;
import java.util.List;

public class RegionAnnotationBuilder implements XMLAnnotationBuilder {
	/**
	 * Each element must be a Point2D.Double array holding one polygon's outer ring, because
	 * getXMLFeatureSet casts it to that type and throws ClassCastException otherwise.
	 */
	private List regions;
	/**
	 * Inserted verbatim inside the Identifier and CoordSys elements, so any replacement passed to
	 * the constructor must already be XML fragment text in this form.
	 */
	private String coordinateReferenceSystem = "<code>4269</code><codeSpace>epsg</codeSpace>";

	private String tableName = "AnnotationLayer";
	private String rendition = "<Style><rendition><style fill=\"#eee8ff\" fill-opacity=\"1.0\" stroke=\"silver\" stroke-width=\"1.0\" stroke-linejoin=\"round\" stroke-linecap=\"butt\" stroke-miterlimit=\"3.0\" stroke-dasharray=\"6.0 2.0 1.0 2.0 \" marker-continuous=\"none\" parallel-line=\"none\" /></rendition></Style>";

	/**
	 * Any null argument except regions keeps its field default. The regions list is kept by
	 * reference without copying, and a null list fails only later, when getXMLFeatureSet calls
	 * size().
	 */
	public RegionAnnotationBuilder(String layerName, List regions,
			String xmlRendition, String coordinateReferenceSystem) {

		if (layerName != null) {
			tableName = layerName;
		}

		this.regions = regions;
		
		if (xmlRendition != null) {
			rendition = xmlRendition;
		}

		if (coordinateReferenceSystem != null) {
			this.coordinateReferenceSystem = coordinateReferenceSystem;
		}
	}

	//
	// Interface implementation
	//
	public String getXMLFeatureSet() {
		StringBuffer sb = new StringBuffer();

		sb.append("<MIFeatureSet>\r\n");
		sb.append("<Name>" + tableName + "</Name>\r\n");
		sb.append("<AttNameTypedTuple>\r\n");
		sb.append("<AttNameTyped Type=\"string\">Name</AttNameTyped>\r\n");
		sb.append("<AttNameTyped Type=\"int\">MapInfo_ID</AttNameTyped>\r\n");
		sb.append("</AttNameTypedTuple>\r\n");
		sb.append("<CoordinateReferenceSystem><Identifier>"
				+ this.getCoordSysCodeSpaceString() + "</Identifier></CoordinateReferenceSystem><KeyColumns>\r\n");
		sb.append("<AttName>MapInfo_ID</AttName>\r\n");
		sb.append("</KeyColumns>\r\n");
		
		// The loop index fills both the Name and MapInfo_ID values, so the third region is written
		// with name 2 and key 2.
		for (int i = 0; i < regions.size(); i++) {
			sb.append("<MIFeature>");
			sb.append("<AttValueTuple>");
			sb.append("<AttValue isNull=\"false\">" + i + "</AttValue>");
			sb.append("<AttValue isNull=\"false\">" + i + "</AttValue>");
			sb.append("</AttValueTuple>");
			sb.append("<Polygon><OuterBoundaryIs><LinearRing>");
			Point2D.Double[] points = (Point2D.Double[]) regions.get(i);

			// Points are written in array order and no closing point is added. An empty array
			// gives an empty LinearRing.
			for (int j = 0; j < points.length; j++) {
				sb.append("<coord><X>" + points[j].getX() + "</X><Y>"
						+ points[j].getY() + "</Y></coord>");
			}

			sb.append("</LinearRing></OuterBoundaryIs></Polygon></MIFeature>");
		}

		sb.append("</MIFeatureSet>\r\n");

		return sb.toString();
	}

	public String getXMLRendition() {
		return rendition;
	}

	public String getXMLTableInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("<TableInfo>");
		sb.append("<TableName>" + tableName + "</TableName>");
		sb.append("<CoordSys>" + this.getCoordSysCodeSpaceString() + "</CoordSys>");
		sb.append("<Column Type=\"string\">Name</Column>");
		sb.append("<Column PrimaryKey=\"true\" Type=\"int\">MapInfo_ID</Column>");
		sb.append("<HasRaster>false</HasRaster>");
		sb.append("</TableInfo>");

		return sb.toString();
	}

	private String getCoordSysCodeSpaceString() {
		return this.coordinateReferenceSystem;
	}

	/**
	 * Not part of XMLAnnotationBuilder; it labels by the Name column, which getXMLFeatureSet fills
	 * with the region index.
	 */
	public String getLabelProperties() {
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
		// CDATA keeps the style markup as text inside Rendition instead of letting it be parsed as
		// child elements.
		sb.append("<Rendition><![CDATA[");
		sb.append("<Style>");
		sb.append("<rendition>");
		sb
				.append("<style stroke=\"black\" font-family=\"Arial\" font-size=\"10.0\" symbol-mode=\"font\" symbol-foreground=\"white\" symbol-foreground-opacity=\"1\"/>");
		sb.append("</rendition>");
		sb.append(" </Style>");
		sb.append("]]></Rendition>");
		sb.append("</LabelProperties>  ");
		return sb.toString();
	}
}
