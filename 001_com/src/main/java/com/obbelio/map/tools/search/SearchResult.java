/*
 * Copies the fields of one indexed Lucene document into a search result and into a fixed-order
 * string array.
 */
package com.obbelio.map.tools.search;

import org.apache.lucene.document.Document;

/**
 * A single search result read from an indexed Lucene document.
 */
public class  SearchResult {

  String[] resultsArray;

  String layerName;
  String workspaceKey;
  String layerId;
  String featureId;
  String geometry;
  String geometryType;
  String displayClass;
  String fieldName;
  String fieldValue;

  public SearchResult(Document doc) {
    layerName = doc.getField("LayerName").stringValue();
    workspaceKey = doc.getField("WorkspaceKey").stringValue();
    layerId = doc.getField("LayerId").stringValue();
    featureId = doc.getField("Id").stringValue();
    geometry = doc.getField("Geometry").stringValue();
    // More than two comma-separated parts means a box, so "1,2,3,4" gives Bounds and "1,2" gives
    // Point.
    geometryType = (geometry.split(",").length > 2) ? "Bounds" :"Point";

    // Both name and value are trimmed, and the escaping below turns a value such as "a<b" into
    // "a&lt;b".
    fieldName = doc.getField("FieldName").stringValue().trim();
    // Escape angle brackets in the field value
    fieldValue = doc.getField("FieldValue").stringValue().trim().replaceAll("<", "&lt;").replaceAll(">", "&gt;");

    resultsArray = new String[]
    {
      layerName,  fieldName,  fieldValue,
      geometryType,    geometry,
      workspaceKey,   layerId,
      featureId,  displayClass
    };
  }
}
