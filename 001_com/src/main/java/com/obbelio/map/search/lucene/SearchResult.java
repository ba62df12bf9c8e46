/*
 * Holds one search hit as strings, filled either from a stored Lucene Document or from a
 * nine-element string array, and exposes them through getters. The two constructors prepare text
 * differently: the Document form escapes only < and > in the field value, while the array form
 * escapes other HTML entities but leaves < and > as they are.
 */
package com.obbelio.map.search.lucene;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.lucene.document.Document;

public class SearchResult
{
    /**
     * Package-private, so other classes in this package can read and set these fields directly.
     */
    String layerName;
    String workspaceKey;
    String layerId;
    String featureId;
    String geometry;
    String labelPoint;
    String geometryType;
    String displayClass;
    String fieldName;
    String fieldValue;

    public String getLabelPoint()
    {
        return labelPoint;
    }

    public String getDisplayClass()
    {
        return displayClass;
    }

    public String getFeatureId()
    {
        return featureId;
    }
    public String getFieldName()
    {
        return fieldName;
    }

    public String getFieldValue()
    {
        return fieldValue;
    }

    public String getGeometry()
    {
        return geometry;
    }

    public String getGeometryType()
    {
        return geometryType;
    }

    public String getLayerId()
    {
        return layerId;
    }

    public String getLayerName()
    {
        return layerName;
    }

    public String getWorkspaceKey()
    {
        return workspaceKey;
    }

    /**
     * Each named stored field must exist on the document. If one is missing, getField returns null
     * and the constructor throws a NullPointerException.
     */
    public SearchResult( Document doc )
    {
        layerName = doc.getField( "LayerName" ).stringValue();
        workspaceKey = doc.getField( "WorkspaceKey" ).stringValue();
        layerId = doc.getField( "LayerId" ).stringValue();
        featureId = doc.getField( "Id" ).stringValue();
        geometry = doc.getField( "Geometry" ).stringValue();
        // Geometry is comma-separated: more than two parts, such as "1,2,3,4", is taken as
        // "Bounds", and "1,2" as "Point".
        geometryType = geometry.split( "," ).length > 2 ? "Bounds" : "Point";
        fieldName = doc.getField( "FieldName" ).stringValue().trim();
        // Only angle brackets are escaped, so "a<b>&c" becomes "a&lt;b&gt;&c". The field name is
        // trimmed but not escaped.
        fieldValue = doc.getField( "FieldValue" ).stringValue().trim().replaceAll( "<", "&lt;" ).replaceAll( ">", "&gt;" );
        displayClass = "";
    }

    /**
     * Expects at least nine entries in this order: layer name, field name, field value, geometry
     * type, geometry, workspace key, layer id, feature id, display class. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    SearchResult( String[] field )
    {
        // Other HTML entities are escaped, but < and > are restored: "a&<b>" becomes "a&amp;<b>".
        layerName = StringEscapeUtils.escapeHtml( field[0] ).replace( "&lt;","<" ).replace( "&gt;", ">" );
        fieldName = StringEscapeUtils.escapeHtml( field[1] ).replace( "&lt;","<" ).replace( "&gt;", ">" );
        fieldValue =  StringEscapeUtils.escapeHtml( field[2] ).replace( "&lt;","<" ).replace( "&gt;", ">" );
        geometryType = StringEscapeUtils.escapeHtml( field[3] ).replace( "&lt;","<" ).replace( "&gt;", ">" );
        geometry = StringEscapeUtils.escapeHtml( field[4] ).replace( "&lt;","<" ).replace( "&gt;", ">" );
        workspaceKey = StringEscapeUtils.escapeHtml( field[5] ).replace( "&lt;","<" ).replace( "&gt;", ">" );
        layerId =  StringEscapeUtils.escapeHtml( field[6] ).replace( "&lt;","<" ).replace( "&gt;", ">" );
        featureId = StringEscapeUtils.escapeHtml( field[7] ).replace( "&lt;","<" ).replace( "&gt;", ">" );
        displayClass =  StringEscapeUtils.escapeHtml( field[8] ).replace( "&lt;","<" ).replace( "&gt;", ">" );
    }
}
