package com.obbelio.map.search.lucene;

import com.obbelio.geocoder.MapInfo2JTSConverter;
import com.obbelio.map.db.Project;
import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.pool.MapInstanceKeyPool;
import com.obbelio.map.pool.MapInstanceKeysPoolsRegistry;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.search.SearchMapToolInfo;
import com.obbelio.util.LuceneUtils;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/** Indexed project class representing a MapInfo project. Indexing will be performed off of this. */
public class IndexedProject {
    
    private static final Log log = LogFactory.getLog(IndexedProject.class);
    /**
     * These are workspace property names and values shared with the indexer. GLOBAL_SEARCH also
     * serves as the workspace key of a cross-project search.
     */
    public static final String StartTime = "IndexerThreadStartTime";
    public static final String WORKSPACESHOME = "workspacesHome";
    public static final String SITEINDEX = "SiteIndex";
    public static final String INDEXING_STATUS = "IndexingStatus";
    public static final String INDEXING_STATUS_INDEXING = "Indexing";
    public static final String INDEXING_STATUS_PENDING = "ReIndexPending";
    public static final String INDEXING_STATUS_RELEASED = "IndexingReleased";
    public static final String WORKSPACEKEY = "WorkspaceKey";
    public static final String LABELPOINT = "LabelPoint";
    public static final String GEOMETRY = "Geometry";
    public static final String INDEX_AVAILABLE = "IndexAvailable";
    public static final String INDEX_UNAVAILABLE = "IndexUnavailable";
    public static final String GLOBAL_SEARCH = "GlobalSearch";
    MapWrapper mapWrapper;
    String encodedWorkspaceKey;
    String decodedWorkspaceKey;
    String indexKey;
    /**
     * -1 means no session. The map wrapper then comes from the "default" map instance pool, and
     * the workspace's .wor files are checked.
     */
    int sessionId = -1;
    int mapHeight;
    int mapWidth;
    String[] searchTokens;
    SearchTimer[] processingTimes=null;
    String indexingStatus;
    /**
     * Identifies this index request and is compared with the StartTime workspace property.
     */
    long startTime; 
    long countDocsProcessed = 0;
    long longestTimeGetFDoc = -1;
    
    String[] timerIds = {
         "getDocHeader"      
        ,"getAllFields" 
        ,"overallTime" 
        ,"recordCount=3" 
        
    };
    
    /**
     * Delegates with no session and a -1 by -1 map size.
     */
    public IndexedProject(String workspaceKey) throws IOException, Exception {
        this(workspaceKey, -1, false, -1, -1, null);
    }
    
    public IndexedProject(String workspaceKey, int sessionId, boolean isTimeSaved, String[] searchTokens) throws IOException, Exception {
        this(workspaceKey, sessionId, isTimeSaved, -1, -1, searchTokens);
    }
    
    public IndexedProject(String workspaceKey, int sessionId, boolean isEncoded) throws IOException, Exception {
        // These constructors build no map wrapper, so mapWrapper stays null. getLayers,
        // getFeatureDoc and formatGeometry need one.
        this.decodedWorkspaceKey = (isEncoded) ? StringUtil.decode(workspaceKey) : workspaceKey;
        this.encodedWorkspaceKey = StringUtil.encode(this.decodedWorkspaceKey);
        this.sessionId = sessionId;
    }
    
    public IndexedProject(String workspaceKey, boolean isEncoded) throws IOException, Exception {
        this.decodedWorkspaceKey = (isEncoded) ? StringUtil.decode(workspaceKey) : workspaceKey;
        this.encodedWorkspaceKey = StringUtil.encode(this.decodedWorkspaceKey);
    }
    
    public IndexedProject(String workspaceKey, boolean isTimeSaved, String[] searchTokens) throws IOException, Exception {
        this(workspaceKey, -1, isTimeSaved, -1, -1, searchTokens);
    }
    
    public IndexedProject(String workspaceKey, int sessionId, boolean isTimeSaved, int mapWidth, int mapHeight, String[] searchTokens) throws IOException, Exception {
        // This constructor always decodes, so the key passed to it, and to the constructors that
        // delegate here, must be encoded.
        this.decodedWorkspaceKey = StringUtil.decode(workspaceKey);
        this.encodedWorkspaceKey = StringUtil.encode(this.decodedWorkspaceKey);
        this.sessionId = sessionId;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.searchTokens = searchTokens;
        startTime = System.currentTimeMillis();
        //Time Saved is a boolean value and if set true we wipe out the time stamp of previous index request and make current as latest request. 
        this.mapWrapper = this.initializeMapWrapper(this.encodedWorkspaceKey, isTimeSaved);
    }
    
    /**
     * This is a cross-project search instance with no map wrapper. getFeatureDocs and getFieldDocs
     * load the wrapper for each hit's workspace.
     */
    IndexedProject(String[] searchTokens) {
        this.decodedWorkspaceKey = GLOBAL_SEARCH;
        this.encodedWorkspaceKey = StringUtil.encode(this.decodedWorkspaceKey);
        this.searchTokens = searchTokens;
        startTime = System.currentTimeMillis();
    }
    
    
    /** Retrieves the mapwrapper for the given workspace key.
     *@param workspaceKey project workspacekey
     *@param isTimeSaved boolean value describing whether index time is saved in workspace.
     *@return mapwrapper of corresponding workspace
     */
    private MapWrapper initializeMapWrapper(String workspaceKey, boolean isTimeSaved) throws IOException, Exception {
        MapWrapper wrapper = null;
        MapInstanceKeyPool pool = null;
        String mapInstanceKey = null;
        String worPath=null;
        try {
            
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            File[] files = null;
            worPath = workspace.getPath();
            // Without a session the workspace's .wor files are listed. With one, every file in the
            // session directory is listed. A session lookup failure is only logged, and files
            // stays null.
            if(this.sessionId == -1) {
               files = WorkspaceUtils.getWorFiles(new File(workspace.getPath()));
            }
            else {      
               try {
                   SessionInfo si = SessionInfo.getSessionInfo(sessionId);
                   File sessionDir = si.getRelatedDirectory();
                   files = sessionDir.listFiles();                                                       
                   worPath = sessionDir.getPath();
               }
               catch(Exception ex) {
                   log.debug("initializeMapWrapper: ", ex);
               }                      
            }
            
            if (files == null || files.length == 0) {
                workspace = null;
            }
            
             if (isTimeSaved) {
                // startTime is overwritten with the exact value stored under StartTime, so
                // isLatestIndexRequest on this instance matches the property until a later request
                // with isTimeSaved stores its own time.
                String accessTime = Long.toString(startTime = System.currentTimeMillis());
                if (accessTime.trim().equals("")) {
                    log.debug("Error getting accessTime");
                }

                // The start time is only stored for workspace keys that have a corresponding Project.
                if (Project.exists(StringUtil.decode(this.encodedWorkspaceKey))) {
                    workspace.setProperty(IndexedProject.StartTime, accessTime);
                    workspace.saveProperties();
                }
            }
            
             
            pool = MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get("default");
            if(this.sessionId == -1) { 
                mapInstanceKey = pool.getMapInstanceKey(workspaceKey);
                wrapper = MapStore.getMapWrapper(mapInstanceKey);
            }
            else {
                wrapper = SessionInfo.getSessionInfo(this.sessionId).createMapWrapper(Locale.ENGLISH);
            }
            wrapper.getMapJ().setNumericCoordSys(wrapper.getMapJ().getDisplayCoordSys());
            
        }
        catch (Exception ex) {
            log.error("Indexer: ", ex);
            // Any failure while opening the workspace or wrapper surfaces as
            // IndexedProjectException, whatever step caused it.
            throw new IndexedProjectException("Project " + workspaceKey + " threw an exception when attempting to set index start time.");
        } finally {
            // The map instance key goes back to the pool on every path, including failures.
            // Session wrappers take no key.
            if (pool != null && mapInstanceKey != null) {
                pool.releaseMapInstanceKey(workspaceKey, mapInstanceKey);
            }
        }
        
        // The coord sys is set again outside the try/finally block.
        wrapper.getMapJ().setNumericCoordSys(wrapper.getMapJ().getDisplayCoordSys());
        return  wrapper;
        
    }

    /** Retrieves the mapwrapper for the given workspace key.
     *@param workspaceKey project workspacekey
     *@return mapwrapper of corresponding workspace
     */
    private MapWrapper getMapWrapper(String workspaceKey) throws Exception {
        Workspace workspace = null;
        MapInstanceKeyPool pool = null;
        String mapInstanceKey = null;
        try {
            workspace = ServerWorkspaceFactory.get(workspaceKey);
            
            pool = MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get("default");
            mapInstanceKey = pool.getMapInstanceKey(workspaceKey);
            // The field is assigned as well as returned. On failure the previous wrapper is kept
            // and returned.
            mapWrapper=MapStore.getMapWrapper(mapInstanceKey);
            
        }
        catch (Exception exception) {
            log.error("Indexer.getMapWrapper: ", exception);
        } finally {
            if (pool != null && mapInstanceKey != null) {
                pool.releaseMapInstanceKey(workspaceKey, mapInstanceKey);
            }
        }
        
        return  mapWrapper;
        
    }
    
    /** Determines whether the given workspace is pending a re-index.
     * @return a true value if the workspace index is pending.
     */
    boolean isWorkspaceIndexPending() {
        return (IndexedProject.INDEXING_STATUS_PENDING.equals(this.getIndexStatus()));
    }
    
    /** Determines whether the workspace has no indexing status or has been released.
     * @return a true value if the workspace is ready to be indexed.
     */
    boolean isWorkspaceIndexReady() {
        String tempIndexingStatus = this.getIndexStatus();
        // A null status, which is also what a failed property read returns, counts as ready.
        return ((tempIndexingStatus == null) || IndexedProject.INDEXING_STATUS_RELEASED.equals(tempIndexingStatus));
    }
    
    /** Marks the workspace as available to be processed.
     */
    void setWorkspaceIndexerAvailable() {
        this.setWorkspaceIndexerStatus(INDEXING_STATUS_RELEASED);
    }
    
    /** Marks the status of the workspace as pending.
     */
    void setWorkspaceIndexPending() {
        this.setWorkspaceIndexerStatus(INDEXING_STATUS_PENDING);
    }
    
    /** Retrieves the indexed status of the document.
     * @return the indexedStatus.
     */
    String getIndexStatus() {
        return this.getWorkspaceProperty(INDEXING_STATUS);
    }
    
    /** Retrieves the workspace property for the current encoded workspace key.
     * @param propertyName the property to be fetched.
     * @return the workspace property corresponding to the current workspace.
     */
    String getWorkspaceProperty(String propertyName) {
        return IndexedProject.getWorkspaceProperty(this.encodedWorkspaceKey, propertyName);
    }
    
    /** Helper method to retrieve a workspace property based on the given encoded
     * workspace key. This is helpful to other classes.
     * @param workspaceKey encoded workspace key.
     * @param propertyName the property to be fetched.
     * @return the workspace property corresponding to the given workspace.
     */
    static String getWorkspaceProperty(String workspaceKey, String propertyName) {
        Workspace tempWorkspace = null;
        String property = null;
        
        try {
            tempWorkspace = ServerWorkspaceFactory.get(workspaceKey);
            // Any failure, including an unknown workspace, yields null.
            property = tempWorkspace.getProperty(propertyName);
        }
        catch (Exception exception) {
            log.debug("IndexedProject.getWorkspaceProperty: " + exception);
        }
        
        return property;
        
    }
    
    /** Refreshes information about where the index is stored and indexing status in
     * the related workspace and saves it.
     */
    void setWorkspaceIndexerStatus(String status) {
        Workspace workspace = null;
        
        try {
             LuceneUtils.lock(this.encodedWorkspaceKey);
            try {
            workspace = ServerWorkspaceFactory.get(this.encodedWorkspaceKey);
            
             // If we are not in the global search, real workspace keys have a corresponding Project object, we don't need properties for non-existent 
            // projects so don't set anything.
            if (Project.exists(StringUtil.decode(this.encodedWorkspaceKey))) {
                workspace.setProperty(INDEXING_STATUS, status);
                workspace.saveProperties();
            }
            
            } finally {
                LuceneUtils.unlock(this.encodedWorkspaceKey);
            }
            
        }
        catch (Exception exception) {
            log.debug("IndexedProject.setWorkspaceIndexerStatus: " + exception);
        }
        
    }
    
    /** Refreshes information about where the index is stored and indexing status in
     * the related workspace and saves it.
     */
    void setWorkspaceIndexAvailable(boolean isAvailable) {
        Workspace workspace = null;
        
        try {
           LuceneUtils.lock(this.encodedWorkspaceKey);
            try {
            workspace = ServerWorkspaceFactory.get(this.encodedWorkspaceKey);
            String status = (isAvailable) ? INDEX_AVAILABLE : INDEX_UNAVAILABLE;
            
            // If we are not in the global search, real workspace keys have a corresponding Project object, we don't need properties for non-existent 
            // projects so don't set anything.
            if (Project.exists(StringUtil.decode(this.encodedWorkspaceKey))) {
                workspace.setProperty(INDEX_AVAILABLE, status);
                workspace.saveProperties();
            }
            
            } finally {
                LuceneUtils.unlock(this.encodedWorkspaceKey);
            }
        }
        catch (Exception exception) {
            log.debug("IndexedProject.setWorkspaceIndexAvailable: " + exception);
        }
        
    }
    
    /** Retrieves the map wrapper.
     * @return mapWrapper The map wrapper.
     */
    public MapWrapper getMapWrapper() {
        return this.mapWrapper;
    }
    
    
    /** Retrieves the site index path, which is the parent of the workspace folder.
     * @return the Site Index path
     */
    static String getSiteIndexPath() {
        String workspaceFolder = Tools.getString(WORKSPACESHOME);
        // The path is cut at the last "/": "/data/maps/workspaces" gives "/data/maps". A path
        // without "/" throws StringIndexOutOfBoundsException.
        return workspaceFolder.substring(0, workspaceFolder.lastIndexOf("/"));
    }    
    
    /** Retrieves the SiteIndex folder.
     * @return the SiteIndex File
     */
    static File getSiteIndex() {
        return IndexedProject.getSiteIndex(false);
    }    
    
    /** Retrieves the SiteIndex folder.
     * @param createIndex a boolean value indicating whether to create the folder,
     * or to return a null if it doesn't exist.
     * @return the SiteIndex File
     */
    static File getSiteIndex(boolean createIndex) {
        File siteIndex = null;
        File siteIndexDir = null;
        
        String siteIndexPath = IndexedProject.getSiteIndexPath();
        
        siteIndexDir = new File(new File(siteIndexPath), IndexedProject.SITEINDEX);
        
        if (createIndex) {
            siteIndex = siteIndexDir;
            // The result of mkdir is not checked, so the File is returned even if the directory
            // could not be created.
            siteIndexDir.mkdir();
        }
        else {
            siteIndex = (siteIndexDir.exists()) ? siteIndexDir : null;
        }
        
        return siteIndex;
    }

    /** Retrieves the IndexQueue folder.
     * @return the IndexQueue path to the site's public folder. 
     */
    static String getIndexQueuePath() {
        return new File(IndexedProject.getSiteIndexPath(), "IndexQueue").getAbsolutePath();
    }

    /** Creates a file named after the workspace key in the user index queue.
     * @param queueName the queue name
     * @param decodedWorkspaceKey raw, decoded workspace key
     * @return the queued workspace file
     * @throws java.io.IOException if the file can't be created
     */
    File addToIndexQueue(String queueName, String decodedWorkspaceKey) throws IOException {
        File queuedWorkspace = new File(IndexedProject.getIndexQueue("UserIndexQueue", true), decodedWorkspaceKey);
        // createNewFile leaves an existing file untouched, so queueing the same key twice keeps
        // one entry.
        queuedWorkspace.createNewFile();
        return queuedWorkspace;
    }

    /** Retrieves the IndexQueue folder.
     * @return the IndexQueue File
     */
    static File getIndexQueue() {
        return IndexedProject.getIndexQueue("IndexQueue", false);
    }
    
    /** Retrieves the IndexQueue folder.
     * @param queueName the unique name to reference this index queue.
     * @return the IndexQueue File
     */
    static File getIndexQueue(String queueName) {
        return IndexedProject.getIndexQueue(queueName, true);
    }
    
    /** Retrieves the IndexQueue folder.
     * @param queueName the unique name to reference this index queue.
     * @param createIndex a boolean value indicating whether to create the folder,
     * or to return a null if it doesn't exist.
     * @return the IndexQueue File
     */
    static File getIndexQueue(String queueName,boolean createIndex) {
        File indexQueue = null;
        File indexQueueDir = null;
        File siteIndexDir = null;
        
        // With createIndex false this returns null if either SiteIndex or the queue folder is
        // missing.
        if ((siteIndexDir = IndexedProject.getSiteIndex(createIndex)) != null) {
            indexQueueDir = new File(siteIndexDir, queueName);
            
            if (createIndex) {
                indexQueue = indexQueueDir;
                indexQueueDir.mkdir();
            }
            else {
                indexQueue = (indexQueueDir.exists()) ? indexQueueDir : null;
            }
        }
        
        return indexQueue;
    }
    

    public static File getSiteIndexDir() {
        File siteIndexDir = IndexQueueManager.getSiteIndexDir();

        // A newly created directory gets an index holding a single placeholder document
        // that records the site index location.
        if (siteIndexDir.mkdir()) {
            try {
                Directory newIndexDir = FSDirectory.open(siteIndexDir.getCanonicalFile());
                IndexWriter writer = SiteIndexWriter.getWriter(null, newIndexDir);
                Document doc = new Document();
                doc.add(new Field(SITEINDEX, siteIndexDir.getCanonicalPath(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                writer.addDocument(doc);
                SiteIndexWriter.closeIndex();
                newIndexDir.close();
            }
            catch (Exception exception) {
                log.debug("IndexedProject.getSiteIndexDir: " + exception);
            }
            
        }
        
        return siteIndexDir;
    }
    

    /** Retrieves a global indexWriter.
    * @param indexDirectory the directory where the index will reside.
    * @return the indexWriter of the directory.
    */
    public static IndexWriter getIndexWriter(Directory indexDirectory) throws Exception {
        // UNLIMITED keeps Lucene from truncating long fields. The analyzer must match the one used
        // for queries.
        return new IndexWriter(indexDirectory, getAnalyzer(), IndexWriter.MaxFieldLength.UNLIMITED);
    }

    
    /** Retrieves a global analyzer instance.
    * @return An ISOLatinAnalyzer instance.
    */
    public static Analyzer getAnalyzer() {
        return new ISOLatinAnalyzer("LatinAnalyzer");
    }
    
    /** Retrieves all the layers of the given MapWrapper.
     * @return an array layers
     */
    public FeatureLayer[] getLayers() {
        Layers layers = mapWrapper.getMapJ().getLayers();
        FeatureLayer[] featureLayers = new FeatureLayer[layers.size()];
        
        for (int layerCount = 0; layerCount < layers.size(); layerCount++) {
            // Every map layer must be a FeatureLayer, or the cast throws ClassCastException.
            featureLayers[layerCount] = (FeatureLayer) layers.get(layerCount);
        }
        return featureLayers;
    }
    
    /** Retrieve a listing of column names for the given feature layer.
     * @param layer the current feature layer.
     * @return a list of column names.
     * @throws Exception any exceptions are logged higher up in the stack.
     */
    public List getAllColumnNames(FeatureLayer layer) throws Exception {
        TableInfo tableInfo = layer.getTableInfo();
        return getAllColumnsNames(tableInfo);
    }
    List getAllColumnsNames(TableInfo tableInfo) throws Exception {
        List colNames = new ArrayList();
        for (int i=0;i<tableInfo.getColumnCount();i++) {
            colNames.add(tableInfo.getColumnName(i));    
        }
        return colNames;
    }
    
    /** Retrieves a feature document for indexing.
     * @param layer the layer of the feature.
     * @param feature the current feature in question.
     * @param ti table info of the layer.
     * @return the feature document for indexing.
     */
    public Document getFeatureDoc(FeatureLayer layer, Feature feature, TableInfo ti) throws Exception {
        return getFeatureDoc(layer, feature, ti, false);
    }

    /*
    * Builds the primary key from the primary key columns, because lat-long tables
    * don't construct primary keys themselves.
    */
    public PrimaryKey getHackedPrimaryKey(FeatureLayer layer, Feature feature, TableInfo ti) throws Exception {
        PrimaryKey pk;
        // The attributes follow the column order of getPrimaryKeyInfo, which the lat/long searches
        // also use.
        int[] pks = ti.getPrimaryKeyInfo();
        Attribute[] attributes = new Attribute[pks.length];
        for (int i=0;i < pks.length;i++) {
            attributes[i] =  feature.getAttribute(pks[i]);
        }
        pk = new PrimaryKey(attributes);
        return pk;
    }
    

    public Document getFeatureDoc(FeatureLayer layer, Feature feature, TableInfo ti, boolean isFieldStored) throws Exception {
        // These are positions into timerIds and processingTimes. The loops run from getDocHeader
        // up to but not including recordCount, so only the first three timers are created and
        // logged.
        int getDocHeader = 0; int getAllFields = 1; int overallTime = 2; int recordCount = 3;
        
        // The timers are created once per instance and reset for every document.
        if (processingTimes==null) {
            processingTimes = new SearchTimer[timerIds.length];
            for (int processingTimesItemNumber=getDocHeader;processingTimesItemNumber < recordCount;processingTimesItemNumber++) {
                processingTimes[processingTimesItemNumber] = SearchTimer.create(timerIds[processingTimesItemNumber],decodedWorkspaceKey);
            }
        }
            
        processingTimes[overallTime].reset();
        processingTimes[getDocHeader].reset();

        Document doc = new Document();
        StringBuffer allText = new StringBuffer();
        List columnNames = getAllColumnNames(layer);
        
        // The decoded key is what goes into the index. getFeatureDocs and getFieldDocs compare
        // against decodedWorkspaceKey and encode it only to look up the workspace.
        doc.add(new Field(WORKSPACEKEY, this.decodedWorkspaceKey, Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("LayerName", layer.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        // TAB tables supply a usable primary key. Other tables get one built from the primary key
        // columns, and the same choice is repeated wherever "Id" is written, so stored ids match.
        if (layer.getTableDescHelper() instanceof TABTableDescHelper) {
            doc.add(new Field("Id", feature.getPrimaryKey().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        else {
            doc.add(new Field("Id", com.obbelio.util.LuceneUtils.convertPrimaryKeyToString(getHackedPrimaryKey(layer,feature,ti)), Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
 
	processingTimes[getDocHeader].compare(true);
        processingTimes[getAllFields].reset();


        for (int j = 0;j < feature.getAttributeCount();j++) {
            if (isIndexed(layer, feature, j)) {
                String fieldName = (String) columnNames.get(j);
                String fieldValue = normalize(feature.getAttribute(j).getString());
                
                // The value goes into "all" even when its column name is null.
                allText.append(fieldValue).append(" ");
                if (fieldName != null && fieldValue != null) {
                    // Per-column fields are only added when isFieldStored is true. Otherwise the
                    // column values are searchable only through "all".
                    if(isFieldStored) {
                       doc.add(new Field(fieldName, fieldValue, Field.Store.YES, Field.Index.ANALYZED));     
                    }                    
                }
            }
        }
        
        // "all" holds every indexed column value joined by spaces. It is analyzed for searching
        // but not stored.
        doc.add(new Field("all", allText.toString(), Field.Store.NO, Field.Index.ANALYZED));
        processingTimes[getAllFields].compare(true);
        processingTimes[overallTime].compare(true);
        // Post-increment means timings are logged when the counter reads 0, 10000, 20000 and so
        // on, that is, on the 1st, 10001st and 20001st document.
        if (countDocsProcessed++ % 10000 == 0 ){ 
            for (int processingTimesItemNumber=getDocHeader;processingTimesItemNumber < recordCount;processingTimesItemNumber++) {
                processingTimes[processingTimesItemNumber].logMaxTime();
            }
        } 
        return doc;
    }
    
    
    /** Retrieves a set listing of features and the respective fields corresponding to the given
     * index documents.
     * @param docs the hits documents returned by the finder.
     * @return FieldDocs a set of objects containing the relevant information.
     */
    FeatureDocsList getFeatureDocs(Document[] docs) {
        return getFeatureDocs(docs,25);
    }
    
    /** Retrieves a set listing of features and the respective fields corresponding to the given
     * index documents.
     * @param indexDocs the hits documents returned by the finder.
     * @param maxResults the maximum number of records to process.
     * @return FieldDocs a set of objects containing the relevant information.
     */
    public FeatureDocsList getFeatureDocs(Document[] indexDocs, int maxResults) {
        List<String> fieldsInLayers = new ArrayList();
        Map<String, List<Document>> resultsListMap = new HashMap();
        Document[] featureDocs = new Document[indexDocs.length];
        FeatureDocsList featureDocsList = new FeatureDocsList(featureDocs, fieldsInLayers, resultsListMap,searchTokens);
        int indexCount = 0;
        
        try {
            for (Document indexDoc : indexDocs) {
              try {
                // indexCount only advances in the finally block below, once a feature search has
                // run. A document skipped by a continue before that leaves its slot to be
                // overwritten by the next one, so trailing slots of featureDocs stay null.
                featureDocs[indexCount] = new Document();
                
                String workspaceKey = indexDoc.getField(WORKSPACEKEY).stringValue();
                
                // In a global search the hits can come from any workspace. encodedWorkspaceKey and
                // mapWrapper are switched per document, so later calls that read the workspace
                // (isIndexed, getLayerName, getFieldName) use that document's project. Otherwise,
                // documents from another project are skipped.
                if (decodedWorkspaceKey.equals(GLOBAL_SEARCH)) {
                    try {
                        this.encodedWorkspaceKey = StringUtil.encode(workspaceKey);
                        mapWrapper = this.getMapWrapper(this.encodedWorkspaceKey);
                        
                    }
                    catch (Exception e) {
                        log.debug("IndexedProject.getFieldDocs: getting mapwrapper" + e);
                    }
                }
                else if (!decodedWorkspaceKey.equals(workspaceKey)) {
                    log.info("Document containing WorkspaceKey: " + workspaceKey + "found in searching project Workspacekey: " + decodedWorkspaceKey);
                    continue;
                }
                
                // The numeric coord sys is reset per document because mapWrapper may have just
                // been replaced, and formatGeometry works on the same MapJ.
                mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
                // getLayer matches on layer.getName(), which field documents store under
                // "LayerId".
                String layerId = indexDoc.getField("LayerId").stringValue();
                FeatureLayer layer = getLayer(layerId);
                TableInfo ti = layer.getTableInfo();
                String recordId = indexDoc.getField("Id").stringValue();
                String indexFieldName = indexDoc.getField("FieldName").stringValue();
                String indexFieldValue = indexDoc.getField("FieldDisplayValue").stringValue();
                // Hits are grouped per record under a key of the form "[layerId].[recordId]", for
                // example "[Stores].[17]", so several matching fields of one feature share a
                // single entry.
                String fieldInLayer = new StringBuffer().append('[').append(layerId).append("].[").append(recordId).append(']').toString();
                List fieldResults = resultsListMap.get(fieldInLayer);
                
                // Only the first <maxResults> records returned by the indexer are processed.
                if (fieldResults == null) {
                    if (fieldsInLayers.contains(fieldInLayer)) {
                        log.debug("getFeatureDocs: There was a field name: [" + fieldInLayer + "] added to the results list, but the result list was not added to the resultsMap");
                    }
                    else {
                        // Only new records count against maxResults. With maxResults 25 the 26th
                        // distinct record is dropped, but further hits on records already listed
                        // are still added.
                        if (fieldsInLayers.size() >= maxResults) {
                            continue;
                        }
                    
                        fieldsInLayers.add(fieldInLayer);
                    }

                    fieldResults = new ArrayList();
                    resultsListMap.put(fieldInLayer, fieldResults);
                }

                // The document is listed before the feature is looked up. If the search below
                // throws or finds nothing, this entry stays an empty Document.
                fieldResults.add(featureDocs[indexCount]);

                List columnNames = getAllColumnNames(layer);
                String[] primaryKeys = this.getPrimaryKey(layer);
                FeatureSet featureSet;
                QueryParams queryParams = new QueryParams(QueryParams.EMPTY_PARAMS);
                queryParams.setGeometry(true);
                queryParams.setLabelPoint(true);
                if (layer.getTableDescHelper() instanceof TABTableDescHelper) {
                    // For TAB tables the record id is the numeric value of the first primary key
                    // column; a non-numeric id throws here.
                    featureSet = layer.searchByAttribute(columnNames, primaryKeys[0], new Attribute(Integer.parseInt(recordId)), queryParams);
                }
                //lat/long case
                else {
                    // For other tables the stored id is decoded back into a PrimaryKey. It is
                    // matched with one equality per primary key column, in the order given by
                    // getPrimaryKeyInfo.
                    String[] attNames = new String[primaryKeys.length];
                    AttOperator[] attOps = new AttOperator[primaryKeys.length];
                    AttTuple[] attTuples = new AttTuple[1];
                    PrimaryKey pk = com.obbelio.util.LuceneUtils.convertStringToPrimaryKey(recordId);
                    
                    AttTuple attTuple = new AttTuple(); 
                    for (int i=0; i < primaryKeys.length;i++) {
                        attNames[i] = primaryKeys[i];
                        attOps[i] = AttOperator.eq;
                        attTuple.add(pk.getAttribute(i));
                    }
                    
                    attTuples[0]=attTuple;
                    
                    
                    featureSet = layer.searchByAttributes(Arrays.asList(columnNames.toArray(new String[0])), Arrays.asList(attNames), Arrays.asList(attOps), Arrays.asList(attTuples), queryParams);
                }
                
                
                // The finally block runs on every exit, including the continue statements, so the
                // slot is consumed and the feature set disposed either way.
                try {
                    Feature feature;
                    
                    try {
                        feature = featureSet.getNextFeature();
                    }
                    catch (Exception exception) {
                        log.info("Didn't find document #" + recordId + " in Layer " + layerId);
                        continue;
                    }
                    
                    if (feature == null) {
                        continue;
                    }
                    
                    Geometry geom = feature.getGeometry();
                    
                    featureDocs[indexCount].add(new Field(IndexedProject.GEOMETRY, this.formatGeometry(geom), Field.Store.YES, Field.Index.NOT_ANALYZED));
                    featureDocs[indexCount].add(new Field(WORKSPACEKEY, workspaceKey, Field.Store.YES, Field.Index.NOT_ANALYZED));
                    featureDocs[indexCount].add(new Field("LayerName", this.getLayerName(layer), Field.Store.YES, Field.Index.NOT_ANALYZED));
                    featureDocs[indexCount].add(new Field("LayerId", layer.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                    
                    if (layer.getTableDescHelper() instanceof TABTableDescHelper) {
                        featureDocs[indexCount].add(new Field("Id", feature.getPrimaryKey().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                    }
                    else {
                        featureDocs[indexCount].add(new Field("Id", com.obbelio.util.LuceneUtils.convertPrimaryKeyToString(getHackedPrimaryKey(layer,feature,ti)), Field.Store.YES, Field.Index.NOT_ANALYZED));
                    }

                    if (indexFieldName != null) {
                        featureDocs[indexCount].add(new Field("FieldName", this.getFieldName(layer, indexFieldName), Field.Store.YES, Field.Index.NOT_ANALYZED));
                        featureDocs[indexCount].add(new Field("FieldValue", indexFieldValue, Field.Store.YES, Field.Index.NOT_ANALYZED));
                    }
                    
                    for (int j = 0;j < feature.getAttributeCount();j++) {
                        String fieldName = (String) columnNames.get(j);
                        String fieldValue = feature.getAttribute(j).getString();
                        
                        featureDocs[indexCount].add(new Field(fieldName, fieldValue, Field.Store.YES, Field.Index.ANALYZED));
                    }
                }
                finally {
                    indexCount++;
                    featureSet.dispose();
                }
              }
              catch (Exception hitException) {
                  log.debug("IndexedProject.getFeatureDocs: " + hitException);
              }
            }
        }
        catch (Exception exception) {
            log.debug("IndexedProject.getFeatureDocs: " + exception);
        }
        
        featureDocsList.formatFieldsByRecord();
        return featureDocsList;
    }
    
    private FeatureLayer getLayer(String layerId) {
        Layers layers = mapWrapper.getMapJ().getLayers();
        FeatureLayer featureLayer = null ;
        
        for (int layerCount = 0; layerCount < layers.size(); layerCount++) {
            FeatureLayer layer = (FeatureLayer) layers.get(layerCount);
            
            if (layer.getName().equals(layerId)) {
                featureLayer = layer;
                break;
            }
        }
        return featureLayer;
    }
    
    /** Determines whether the given layer is set to be indexed.
     * @param layer the layer in question.
     * @param feature the feature in question.
     * @param columnId a integer value representing the column name..
     * @return indexedFlag indicates whether the given layer should be marked as indexed.
     */
    boolean isIndexed(FeatureLayer layer, Feature feature, int columnId) throws Exception {
        // Columns default to indexed. Only an explicit property value other than "true" turns a
        // column off.
        String isIndexedFlag = "true";
        
        try {
            Workspace workspace = ServerWorkspaceFactory.get(this.encodedWorkspaceKey);
            
            // A missing workspace is reported as ConcurrentIndexException and is the only failure
            // this method passes on. Every other exception leaves the column indexed.
            if (workspace == null) {
                throw new ConcurrentIndexException("workspace is null for " + this.decodedWorkspaceKey + " project");
            }
            Geoset geoset = workspace.getGeoset();
            LayerInterface li = geoset.findLayerByID(layer.getName());
            if (li!= null &&((li instanceof com.obbelio.map.om.BarChartTheme) || (li instanceof com.obbelio.map.om.PieChartTheme))) {
                // Chart themes are excluded from indexing.
                return false;
            }
            
            // If the layer is not in the geoset, li is null and the resulting exception is
            // swallowed, so the column counts as indexed.
            TableInfo ti =((FeatureLayer)mapWrapper.getMapJ().getLayers().get(li.getLayerID() + "")).getTableInfo();
            
            try {
                
                String tempIsIndexedFlag = null;
                
                if (!"MapInfo_ID".equals(ti.getColumnName(columnId))) {
                }
                // Example key: "display.layer.5.field.Name.search".
                tempIsIndexedFlag = workspace.getProperty("display.layer." + li.getLayerID() + ".field." + ti.getColumnName(columnId) + ".search");
                isIndexedFlag = (tempIsIndexedFlag == null) ? isIndexedFlag : tempIsIndexedFlag;
            }
            catch (Exception exception) {
                log.debug("indexedProject.isIndexed(): " + exception);
                log.debug("indexedProject.isIndexed(): Defaulting to true");
            }
        }
        catch (ConcurrentIndexException indexException) {
            throw indexException;
        }
        catch (Exception exception) {
        }
       
        // The comparison is case-sensitive, so "TRUE" disables indexing.
        return (isIndexedFlag.equals("true")) ? true : false;
    }
    
    
    /** Determines whether the given layer is set to be indexed.
     * @param layer the layer in question.
     * @return indexedFlag indicates whether the given layer should be marked as indexed.
     */
    boolean isIndexed(FeatureLayer layer) throws Exception {
        String isIndexedFlag = "true";
        LayerInterface li = null;
        Workspace workspace = null;
        boolean isVisible = false;
        
        try {
            workspace = ServerWorkspaceFactory.get(this.encodedWorkspaceKey);
            Geoset geoset = workspace.getGeoset();
            li = geoset.findLayerByID(layer.getName());
            
            try {
                // Unlike the per-column check, the layer must also be visible in the search tool.
                // Any failure leaves isVisible false and excludes the layer.
                String tempIsIndexedFlag = workspace.getProperty("display.layer." + li.getLayerID() + ".search");
                isIndexedFlag = (tempIsIndexedFlag == null) ? isIndexedFlag : tempIsIndexedFlag;
                isVisible = ToolConfig.isVisible(li, SearchMapToolInfo.class, workspace);
            }
            catch (Exception exception) {
                //do nothing
            }
        }
        catch (Exception exception) {
            //do nothing
        }
        
        return (isIndexedFlag.equals("true") && isVisible) ? true : false;
    }
    
    /** Retrieves the layer layer name, which might be an alias for the original layer name.
     * @param layer the current layer.
     * @return layerName the possibly aliased layer name, or the original layer name. 
     */
    String getLayerName(FeatureLayer layer) throws Exception {
        
        Workspace workspace = ServerWorkspaceFactory.get(this.encodedWorkspaceKey);
        Geoset geoset = workspace.getGeoset();
        LayerInterface layerInterface = geoset.findLayerByID(layer.getName());
        String layerName = layerInterface.getName();
        String alias = ToolConfig.getAlias(layerInterface.getLayerID(), workspace);
        
        // A blank or whitespace-only alias falls back to the layer's own name.
        return (alias == null || "".equals(alias.trim())) ? layerName : alias;
        
    }
    
    
    
    /** Determines the field name, meaning the alias of the field that will be shown in
     * the search results, or the column name if there is no alias.
     * @param layer the current feature layer.
     * @param columnName the column name.
     * @return fieldName the display name of the field.
     */
    String getFieldName(FeatureLayer layer, String columnName) {
        
        String fieldName = null;
        
        try {
            Workspace workspace = ServerWorkspaceFactory.get(this.encodedWorkspaceKey);
            Geoset geoset = workspace.getGeoset();
            LayerInterface li = geoset.findLayerByID(layer.getName());
            
            fieldName = ToolConfig.getAlias(columnName, li.getLayerID(), workspace);
            
            // Unlike getLayerName, only a null or exactly empty alias falls back. On an exception
            // the result is null.
            if (fieldName == null || "".equals(fieldName)) {
                fieldName = columnName;
            }
        }
        catch (Exception exception) {
            log.info("IndexedProject.getFieldName: Field[" + columnName + "] " + exception);
        }
        
        return fieldName;
        
    }
    
    /** Determines the primary key columns of the table in the feature layer in question.
     * @param layer the feature layer in question.
     * @return the names of the primary key columns.
     */
    String[] getPrimaryKey(FeatureLayer layer) {
        String[] primaryKey = null;
        
        try {
            TableInfo tableInfo = layer.getTableInfo();
            
            int[] primaryKeyPositions = tableInfo.getPrimaryKeyInfo();
            int count = 0;
            
            primaryKey = new String[primaryKeyPositions.length];
            for (int primaryKeyPosition : primaryKeyPositions) {
                primaryKey[count++] = tableInfo.getColumnName(primaryKeyPosition);
            }
        }
        catch (Exception ex) {
            // On failure the result is null, and callers that index primaryKeys[0] or read its
            // length then throw.
            log.debug("IndexedProject.getPrimaryKey: " + ex);
        }
        
        return primaryKey;
    }
    
    /** Formats the given geometry as a string: "x,y" for points, otherwise the
     * bounds "xmax,xmin,ymax,ymin" of a map view zoomed to the geometry.
     * @param geom the geometry to format.
     * @return the formatted geometry.
     */
    String formatGeometry(Geometry geom) {
        // Stays null, and is returned as null, if formatting throws.
        String geomString = null;
        this.getMapWrapper().getMapJ().getNumericCoordSys();
        
        int type = geom.getType();
        
        
        try {
            switch (type) {
                
                case Geometry.TYPE_POINT: // POINT Geometry
                    DoublePoint point = null;
                    point = ((PointGeometry) geom).getPoint(null); 
                    geomString = point.x + "," + point.y;
                    break;
                default :
                    
                    DoubleRect bounds = geom.getBounds();
                    // This changes the shared MapJ's coord sys, device bounds, view bounds, center
                    // and zoom. Any later rendering with this wrapper sees the view left here.
                    this.getMapWrapper().getMapJ().setNumericCoordSys(this.getMapWrapper().getMapJ().getDisplayCoordSys());
                    this.getMapWrapper().getMapJ().setDeviceBounds(new DoubleRect(0.0, 0.0, this.mapWidth, this.mapHeight));
                    this.getMapWrapper().getMapJ().setBounds(new DoubleRect(bounds.xmin, bounds.ymin, bounds.xmax, bounds.ymax));
                    
                    try {
                        // An interior point lies inside the geometry, unlike the centre of its
                        // bounding rectangle, so the view is centred on the feature itself.
                        Point pointJTS = MapInfo2JTSConverter.convertToJTSGeometry(geom).getInteriorPoint();
                        
                        this.getMapWrapper().getMapJ().setCenter(new DoublePoint(pointJTS.getX(), pointJTS.getY()));
                        
                        // Zoom out until the view contains the geometry bounds, at most 10 times.
                        for (int i=0;i<10;i++) {
                            this.getMapWrapper().getMapJ().setZoom(this.getMapWrapper().getMapJ().getZoom() * 1.2);
                            if (this.getMapWrapper().getMapJ().getBounds().contains(bounds)) {
                                    log.debug("took " + i + " tries to hack zoom");
                                    break;
                            }
                        }
                                                
                    } catch (Exception e) {
                        // Bounds were already set to the geometry's rectangle, so the view stays
                        // centred on that rectangle and is widened once by 1.2.
                        log.error("Unable to get inner centroid with JTS, so using center of mbr instead...",e);
                            this.getMapWrapper().getMapJ().setZoom(this.getMapWrapper().getMapJ().getZoom() * 1.2);
                    }
                    
                    bounds = this.getMapWrapper().getMapJ().getBounds();
                    
                    // BigDecimal.toPlainString writes the bounds without exponent notation.
                    BigDecimal maxX = new BigDecimal(bounds.xmax);
                    BigDecimal minX = new BigDecimal(bounds.xmin);
                    BigDecimal maxY = new BigDecimal(bounds.ymax);
                    BigDecimal minY = new BigDecimal(bounds.ymin);
                    
                    // The order is xmax,xmin,ymax,ymin, which is not the order DoubleRect takes.
                    geomString = maxX.toPlainString() + "," + minX.toPlainString() + "," + maxY.toPlainString() + "," + minY.toPlainString();
                    
            }
        }
        catch (Exception exception) {
            log.debug("IndexedProject.formatGeometry: " + exception);
        }
        
        return geomString;
        
    }
    
    /** Retrieves the indexed field documents of the feature corresponding to the given
     * index document.
     * @param indexDoc the hit document returned by the finder.
     * @return a list of field documents.
     */
    List<Document> getFieldDocs(Document indexDoc) {
        List fieldDocs = new ArrayList();
        
        String workspaceKey = indexDoc.getField(WORKSPACEKEY).stringValue();
        
        if (decodedWorkspaceKey.equals(GLOBAL_SEARCH)) {
            try {
                this.encodedWorkspaceKey = StringUtil.encode(workspaceKey);
                mapWrapper = this.getMapWrapper(this.encodedWorkspaceKey);
                
            }
            catch (Exception e) {
                log.debug("IndexedProject.getFieldDocs: getting mapwrapper" + e);
            }
        }
        else if (!decodedWorkspaceKey.equals(workspaceKey)) {
            log.info("Document containing WorkspaceKey: " + workspaceKey + "found in searching project Workspacekey: " + decodedWorkspaceKey);
            return fieldDocs;
        }
        
        // getFeatureDoc stores layer.getName() under "LayerName", and that is the id getLayer
        // matches against.
        String layerId = indexDoc.getField("LayerName").stringValue();
        FeatureLayer layer = getLayer(layerId);
        String recordId = indexDoc.getField("Id").stringValue();
        String fieldInLayer = new StringBuffer().append('[').append(layerId).append("].[").append(recordId).append(']').toString();
        
        try {
            List columnNames = getAllColumnNames(layer);
            String[] primaryKeys = this.getPrimaryKey(layer);
            FeatureSet featureSet;
            // Only geometry is requested here, with no label point.
            QueryParams queryParams = new QueryParams(QueryParams.EMPTY_PARAMS);
            queryParams.setGeometry(true);
            
            if (layer.getTableDescHelper() instanceof TABTableDescHelper) {
                featureSet = layer.searchByAttribute(columnNames, primaryKeys[0], new Attribute(Integer.parseInt(recordId)), queryParams);
            }
            //lat/long case
            else {
                String[] attNames = new String[primaryKeys.length];
                AttOperator[] attOps = new AttOperator[primaryKeys.length];
                AttTuple[] attTuples = new AttTuple[1];
                PrimaryKey pk = com.obbelio.util.LuceneUtils.convertStringToPrimaryKey(recordId);
                
                AttTuple attTuple = new AttTuple(); 
                for (int i=0; i < primaryKeys.length;i++) {
                    attNames[i] = primaryKeys[i];
                    attOps[i] = AttOperator.eq;
                    attTuple.add(pk.getAttribute(i));
                }
                
                attTuples[0]=attTuple;
                
                
                featureSet = layer.searchByAttributes(Arrays.asList(columnNames.toArray(new String[0])), Arrays.asList(attNames), Arrays.asList(attOps), Arrays.asList(attTuples), queryParams);
            }
            
            
            
            try {
                Feature feature = null;
                
                try {
                    feature = featureSet.getNextFeature();
                }
                catch (Exception exception) {
                    log.info("Didn't find document #" + recordId + " in Layer " + layerId);
                }
                
                if (feature != null) {
                    
                    Geometry geom = feature.getGeometry();
                    
                    for (int j = 0;j < feature.getAttributeCount();j++) {
                        Document fieldDoc = new Document();
                        String columnName = (String) columnNames.get(j);
                        String columnDisplayValue = null;
                        String columnValue =  null;
                        columnName = this.getFieldName(layer, columnName);
                        
                        // The column index j is still used for the indexed check even though
                        // columnName now holds the alias.
                        if (isIndexed(layer, feature, j)) {
                            fieldDoc.add(new Field(WORKSPACEKEY, workspaceKey, Field.Store.YES, Field.Index.NOT_ANALYZED));
                            fieldDoc.add(new Field("LayerName", getLayerName(layer), Field.Store.YES, Field.Index.NOT_ANALYZED));
                            fieldDoc.add(new Field("LayerId", layer.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                            
                            if (layer.getTableDescHelper() instanceof TABTableDescHelper) {
                                fieldDoc.add(new Field("Id", feature.getPrimaryKey().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                            }
                            else {
                                fieldDoc.add(new Field("Id", com.obbelio.util.LuceneUtils.convertPrimaryKeyToString(getHackedPrimaryKey(layer,feature,layer.getTableInfo())), Field.Store.YES, Field.Index.NOT_ANALYZED));
                            }

                            columnDisplayValue = feature.getAttribute(j).getString();
                            // FieldValue holds the normalized text for searching, and
                            // FieldDisplayValue keeps the original for display.
                            columnValue = normalize(columnDisplayValue);
                            fieldDoc.add(new Field("FieldName", columnName, Field.Store.YES, Field.Index.ANALYZED));
                            fieldDoc.add(new Field("FieldValue", columnValue, Field.Store.YES, Field.Index.ANALYZED));
                            fieldDoc.add(new Field("FieldDisplayValue", columnDisplayValue, Field.Store.YES, Field.Index.ANALYZED));
                            fieldDocs.add(fieldDoc);
                        }                        
                    }
                }
            }
            finally {
                featureSet.dispose();
            }
        }
        catch (Exception exception) {
            log.info("getFieldDocs: "+ recordId + " in Layer " + layerId + "suffered an ill fate: " + exception.toString(),exception);
        }
        
        return fieldDocs;
    }
    
    /** Determines whether the current index request is the latest.
    * @return a boolean value indicating whether this is the latest index request.
    */  
    boolean isLatestIndexRequest() {
        String indexRequestTime = this.getWorkspaceProperty(StartTime);
        // A request is the latest only while the stored StartTime string equals this instance's
        // startTime. A newer request that saves its time makes older instances return false. If no
        // time was ever stored, for example because no Project exists for the key, the result is
        // false.
        return (indexRequestTime == null) ? false : indexRequestTime.equals(Long.toString(this.startTime));
    }

    /** Marks the status of the workspace as indexing.
     */
    void setWorkspaceIndexStarted() {
        this.setWorkspaceIndexerStatus(IndexedProject.INDEXING_STATUS_INDEXING);
    }
    
    private String normalize(String originalString) {
        // Hyphens, whitespace and apostrophes become single spaces, so "O'Neil-Smith" becomes "O
        // Neil Smith". The length is unchanged.
        String normalizedString =   originalString.replaceAll("[\\-\\s']", " ");
        if (!normalizedString.equals(originalString)) 
        {
        }
        return normalizedString;
    }
    
    /** Determines whether the workspace has been indexed.
     * to retrieve the workspace property index available.
     * @param encodedWorkspaceKey encoded workspace key.
     * @return a true value if the encoded workspace key has been indexed. 
     */
    public static boolean isIndexed(String encodedWorkspaceKey) {
        // A null key counts as indexed. Otherwise the INDEX_AVAILABLE property must hold
        // INDEX_AVAILABLE.
        return (encodedWorkspaceKey != null) ? IndexedProject.INDEX_AVAILABLE.equals(IndexedProject.getWorkspaceProperty(encodedWorkspaceKey, IndexedProject.INDEX_AVAILABLE)) : true;
    }
    
    /** Determines whether the workspace has been indexed.
     * to retrieve the workspace property index available.
     * @param encodedWorkspaceKey encoded workspace key.
     * @return a true value if the encoded workspace key has been indexed. 
     */
    public static boolean isIndexedUnavailable(String encodedWorkspaceKey) {
        // This is the same test as isIndexed(String).
        return (encodedWorkspaceKey != null) ? IndexedProject.INDEX_AVAILABLE.equals(IndexedProject.getWorkspaceProperty(encodedWorkspaceKey, IndexedProject.INDEX_AVAILABLE)) : true;
    }
    
    /** Retrieves the workspace title corresponding to the given encoded
     * workspaceKey.
     * @param encodedWorkspaceKey encoded workspace key.
     * @return the title associated with the given workspace key.
     */
    public static String getTitle(String encodedWorkspaceKey) {
        return IndexedProject.getWorkspaceProperty(encodedWorkspaceKey, "title");
    }

    private void changeMe()    {
        log.debug("Change me");
    }
    
}
