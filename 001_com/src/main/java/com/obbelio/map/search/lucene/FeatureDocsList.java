/*
 * Groups Lucene search hits by record key and turns them into display rows, per-record summary
 * strings and a JSON-ready result set. The constructor stores the raw hits, the ordered record
 * keys and the key-to-documents map. formatFieldsByRecord must run first: it wraps each non-null
 * document in a FeatureDocument and fills featureResultsMap and featureResultStringMap.
 * getFieldsByRecord, getShortList, getFeatureResultStringMap and listToJSON only read those two
 * maps, and the order of recordsList sets the order of every array they return.
 */
package com.obbelio.map.search.lucene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;

public class FeatureDocsList {
    
    protected static final Log log = LogFactory.getLog(FeatureDocsList.class);
    
    Document[] allResults;
    List<String> recordsList;
    /**
     * Keyed by the same strings as recordsList; each value holds the hits for one record.
     */
    Map<String,List<org.apache.lucene.document.Document>> resultsMap;
    /**
     * Filled only by formatFieldsByRecord, one entry per record key it reaches.
     */
    Map<String,List<FeatureDocument>> featureResultsMap;
    Map<String,String> featureResultStringMap;
    String[] searchTokens;
    SearchResultSet jsonResultSet;

    /** Creates a new instance of FeatureDocsList */
    public FeatureDocsList(org.apache.lucene.document.Document[] allResults,
            List<String> recordsList,
            Map<String,List<org.apache.lucene.document.Document>> resultsMap,
            String[] searchTokens) {
        
        this.allResults = allResults;
        this.searchTokens = searchTokens;
        this.recordsList = recordsList;
        this.resultsMap = resultsMap;
        
        // Both derived maps start empty and stay empty until formatFieldsByRecord runs.
        this.featureResultsMap = new HashMap<String, List<FeatureDocument>>();
        this.featureResultStringMap = new HashMap<String, String>();
    }
    
    /*
     * returns an array containg number of searchResultList strings
     * each String containing fieldValue
     */
    public List<String[]>[] getFieldsByRecord() {
        return getFieldsByRecord(recordsList.size());
    }

    /**
     * The count is capped at the number of records, so asking for 10 with 4 records gives 4 lists;
     * each row comes from FeatureDocument.getResultInfo with the current search tokens.
     */
    public List<String[]>[] getFieldsByRecord(int recordsRequested) {
        int numberOfRecords = recordsList.size() > recordsRequested ? recordsRequested: recordsList.size();
        
        // Java cannot create arrays of a generic type, so a raw ArrayList array is used, which is
        // unchecked.
        List<String[]>[] formattedResultList = new ArrayList[numberOfRecords];
        for (int recordCount=0; recordCount < numberOfRecords; recordCount++) {
            formattedResultList[recordCount] = new ArrayList<String[]>();
            List<FeatureDocument> resultList = featureResultsMap.get(recordsList.get(recordCount));
            for(FeatureDocument fd : resultList) {
                formattedResultList[recordCount].add(fd.getResultInfo(searchTokens));
            }
        }
        return formattedResultList;

    }
    
    public List<FeatureDocument>[] formatFieldsByRecord() {
        List<FeatureDocument>[] resultList = new ArrayList[recordsList.size()];
        // docCount is not reset per record, so Even/Odd alternates across the whole output: record
        // A with 3 docs uses counts 0 to 2, and record B's first doc gets 3, which is Odd.
        int docCount = 0;
        int recordCount = 0;
        
        // Any exception ends the loop and is only logged; records after the failing one keep null
        // slots in the returned array and get no map entries.
        try {
        for(; recordCount < recordsList.size(); recordCount++) {
            List<org.apache.lucene.document.Document> docs = resultsMap.get(recordsList.get(recordCount));
            
            resultList[recordCount] = new ArrayList<FeatureDocument>();
            
            for(org.apache.lucene.document.Document doc : docs) {
                // Null hits are skipped without using up a count, so the Even/Odd alternation has
                // no gaps.
                if (doc == null) {
                    continue;
                }
                
                FeatureDocument featureDoc = new FeatureDocument(doc,formatDoc(doc, docCount++));
                resultList[recordCount].add(featureDoc);
            }

            featureResultsMap.put(recordsList.get(recordCount), resultList[recordCount]);
            featureResultStringMap.put(recordsList.get(recordCount), formatRecord(resultList[recordCount]));
        }
        } catch(Exception exception) {log.debug("FeatureDocList.formatFieldsByRecord: error formating fields " + exception +
                exception.getMessage(), exception);}
        return resultList;
    }

    /**
     * Joins entries 1 and 2 of each document's result info with no separator between records,
     * giving for example {Name: Main St}{Type: Road}; an empty list gives an empty string.
     */
    public String formatRecord (List<FeatureDocument> docList) {
        String[] attributes;
        StringBuffer resultStringBuffer = new StringBuffer();
        for(FeatureDocument doc : docList) {
            if (doc == null)
                continue;
            attributes = doc.getResultInfo(searchTokens);
            resultStringBuffer.append("{").append(attributes[1]).
                    append(": ").append(attributes[2]).
                    append("}");
        }

        return resultStringBuffer.toString();

    }

    /**
     * The array runs parallel to recordsList and holds the map's own lists; a key missing from
     * resultsMap leaves a null slot.
     */
    public List<Document>[] getResults() {
        List<org.apache.lucene.document.Document>[] resultsArray = new ArrayList[recordsList.size()];
        int recordCount = 0;
        
        for(String field : recordsList) {
            resultsArray[recordCount++] = resultsMap.get(field);
        }
        return resultsArray;
        
    }

    public Document[] getAllResults() {
        return allResults;
    }

    public List getRecordsList() {
        return recordsList;
    }

    public Map getResultsMap() {
        return resultsMap;
    }

    /**
     * Unlike getFieldsByRecord there is no cap, so numberOfRecords must not exceed
     * recordsList.size(); the entries are the same list objects held in featureResultsMap.
     */
    public List<FeatureDocument>[] getShortList(int numberOfRecords) {
        List<FeatureDocument>[] resultList = new ArrayList[numberOfRecords];

        
        for(int recordCount=0; recordCount<numberOfRecords; recordCount++) {
            resultList[recordCount] = featureResultsMap.get(recordsList.get(recordCount));
        }

        return resultList;
    }

    /**
     * Callers read the result by position, so the order of these nine values is fixed; every field
     * named here must exist in the document.
     */
    String[] formatDoc(org.apache.lucene.document.Document doc, int count) {
        
        String layerName = doc.getField("LayerName").stringValue();
        String workspaceKey = doc.getField("WorkspaceKey").stringValue();
        String layerId = doc.getField("LayerId").stringValue();
        String featureId = doc.getField("Id").stringValue();
        String geometry = doc.getField("Geometry").stringValue();
        // More than two comma-separated parts counts as bounds: "1,2,3,4" splits into 4 parts and
        // gives Bounds, while "1,2" gives Point.
        String geometryType = geometry.split(",").length>2?"Bounds":"Point";
        String displayClass = (count%2)==0?"Even":"Odd";
        String fieldName = doc.getField("FieldName").stringValue().trim();
        // Angle brackets are escaped so the value can be placed in HTML as text.
        String fieldValue = doc.getField("FieldValue").stringValue().trim().replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        return new String[] {layerName,
            fieldName,
            fieldValue,
            geometryType,
            geometry,
            workspaceKey,
            layerId,
            featureId,
            displayClass};
        
    }

    /**
     * Keys that formatFieldsByRecord never reached give null slots.
     */
    public String[] getFeatureResultStringMap() {
        String[] resultsByRecord = new String[recordsList.size()];
        for(int count=0; count<recordsList.size(); count++) {
            resultsByRecord[count] = featureResultStringMap.get(recordsList.get(count));
        }
        
        return resultsByRecord;

    }
    
    /**
     * Returns this so calls can be chained; later getResultInfo calls use the new tokens.
     */
    public FeatureDocsList setSearchPhrase(String[] searchPhrase) {
        this.searchTokens = searchPhrase;
        return this;
    }

    /**
     * Covers every record through getFieldsByRecord, so formatFieldsByRecord must have run. A
     * non-numeric embedHeightValue throws NumberFormatException out of this method. The built set
     * is also kept in jsonResultSet.
     */
    public SearchResultSet listToJSON(String workspaceKey,String embedHeightValue,String unitValue,String valueString) {
        List<String[]>[] fieldsList = getFieldsByRecord();
        jsonResultSet = new SearchResultSet();
        jsonResultSet.setEmbedHeight(Integer.parseInt(embedHeightValue));
        jsonResultSet.setUnitValue(unitValue);
        jsonResultSet.setResultsProjectTitle(workspaceKey);
        jsonResultSet.setSearchValue(valueString);
        
        for(List<String[]> fields : fieldsList) {
            int fieldsLength = fields.size();
            SearchResultArray fieldsResult = new SearchResultArray();
            try {
            for(String[] field : fields) {
                int fieldLength = field.length;
                
                try {
                // A row that fails to convert is logged and skipped, and the record's array is
                // still added with the remaining rows.
                fieldsResult.add(new SearchResult(field));
                } catch (Exception ex) {
                  log.debug(FeatureDocsList.class.getName(), ex);
                }
            }
            jsonResultSet.add(fieldsResult);
            } catch (Exception ex) {
              log.debug(FeatureDocsList.class.getName(), ex);
            }
        }
        return jsonResultSet;
    }
    
}
