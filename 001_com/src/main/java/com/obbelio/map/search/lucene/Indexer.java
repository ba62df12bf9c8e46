/*
 * Runs one indexing job for a project against the file-based Lucene site index. Depending on the
 * flags set before run, it either deletes every document tagged with the project's workspace key,
 * or waits for the workspace to be free, optionally deletes the old documents, and adds one
 * document per feature of each indexed layer. The static entry points decode a workspace key and
 * hand the request to IndexQueueManager. All writing goes through the static SiteIndexWriter,
 * which is shared across instances, and releaseIndex closes it after every run. A master-only
 * daily timer also reopens and closes that writer, and getProjectIndexer copies the top site hits
 * for a query into an in-memory index.
 */
package com.obbelio.map.search.lucene;

import com.obbelio.map.dp.bar.BarChartTableDescHelper;
import com.obbelio.map.dp.pie.PieChartTableDescHelper;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.mapj.FeatureLayer;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 *
 * Indexer: maintains the documents of a project in the lucene site index.
 *
 *
 * Thread class Indexer
 *
 * Depending on its flags, the indexer removes all documents associated with
 * the project from the site index, or (re-)indexes the project: when
 * re-indexing, the existing documents of the project are removed first, then
 * docs are added for each indexed layer.
 *
 *
 */
public class Indexer implements Runnable {

    protected static final Log log = LogFactory.getLog(Indexer.class);

    /**
     * Workspace property that getWorkspaceIndexStartTime reads to get the start time of the latest
     * indexing thread. Its value is only logged.
     */
    final static String StartTime = "IndexerThreadStartTime";

    final static String WORKSPACESHOME = "workspacesHome";
    final static String SITEINDEX = "SiteIndex";
    /**
     * Field on each site-index document that holds the decoded workspace key;
     * removeProjectFromIndex builds its delete term from it.
     */
    public static final String WORKSPACEKEY = "WorkspaceKey";

    public static final String INDEX_QUEUE = "IndexQueue";
    public static final String USER_INDEX_QUEUE = "UserIndexQueue";
    public static final String REINDEX_PENDING = "ReIndexPending";
    /**
     * Base name of the resource bundle that getProps loads lazily.
     */
    public static final String INDEXER_PROPERTIES = "com.obbelio.map.search.lucene.indexer";

    /**
     * Stays null until the first getProps call, then caches the bundle.
     */
    static ResourceBundle indexerProps = null;
    /**
     * Passed to every SearchTimer.stop call in this class; fixed to true here.
     */
    private static boolean isLogged = true;
    

    /**
     * Only setClearIndexingFlag(true) sets it, and nothing resets it. When true, run marks the
     * workspace indexer available before waiting for the workspace.
     */
    private boolean clearIndexingFlag = false;
    /**
     * When true, run deletes the project's existing documents before adding new ones.
     */
    private boolean flagReindexing = false;
    /**
     * When true, run only deletes the project's documents and adds nothing.
     */
    private boolean flagDeleting = false;
    /**
     * Passed by getIndexQueue to IndexedProject.getIndexQueue to choose the queue directory.
     */
    private String queueName = null;

    /**
     * Queue marker file for this job, set through setQueueFile; releaseIndex deletes it.
     */
    private File indexQueueFile = null;
    /**
     * Supplies the keys, layers, feature documents and the workspace state flags used by every
     * step of the job.
     */
    IndexedProject indexedProject;
    /**
     * Only the (String, boolean) constructor copies it from indexedProject; the other constructors
     * leave it at 0. It is only logged next to the workspace's latest start time.
     */
    long startTime;
    /**
     * Daemon timer shared by the class, so the daily optimize schedule does not keep the JVM
     * alive.
     */
    private static Timer timer = new Timer(true);

   // the master indexer optimizes the site index every day at 1 AM
   static { 
        // Aims the first run at 01:00:00 today and moves it to tomorrow if that time has passed.
        // For example, loading at 14:30 gives tomorrow 01:00, while loading at 00:40 gives today
        // 01:00. After that it repeats every 86,400,000 ms.
        try {
            if (IndexQueueManager.isMasterIndexer()) {
                Calendar calendarRef = Calendar.getInstance();
                Calendar calendar = Calendar.getInstance();
                calendar.set(calendarRef.get(Calendar.YEAR), calendarRef.get(Calendar.MONTH), calendarRef.get(Calendar.DATE), 1, 0, 0);

                if (calendar.getTimeInMillis() < calendarRef.getTimeInMillis()) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }

                log.info("First optimize execution will happen at " + calendar.getTime());
                
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        Indexer.scheduleOptimize();
                    }
                }, calendar.getTime(), 24L * 60L * 60L * 1000L);
            }
        } catch (Throwable e) {
            // Catches Throwable so a failure here does not fail class initialization, which would
            // leave Indexer unusable; the schedule is simply skipped.
            log.error("", e);
        }
    }

    /**
     * Opens the shared writer with no project and closes it with a true argument, which is logged
     * as optimizing. Failures are only logged, because an exception escaping a TimerTask would end
     * the timer thread.
     */
    private static void scheduleOptimize() {
        try {
            log.info("Starting optimize process...");

            long time = System.currentTimeMillis();
            SiteIndexWriter.getWriter(null, getSiteDirectory());
            SiteIndexWriter.closeIndex(Boolean.valueOf(true));

            log.info("took " + (System.currentTimeMillis() - time) + " ms to optimize the main index");
        } catch (Exception e) {
            log.fatal("Unable to optimize", e);
        }
    }

    /**
     * Copies startTime from the new IndexedProject so the 10000-document checks in addDocuments
     * can log it.
     */
    protected Indexer(final String workspaceKey, boolean isTimeSaved) throws IOException, Exception {
        indexedProject = new IndexedProject(workspaceKey, isTimeSaved, null);
        startTime = indexedProject.startTime;

    }

    /**
     * Passes -1 as the session id, which selects the IndexedProject constructors without one.
     */
    protected Indexer(String projectID, boolean isEncoded, final boolean isTimeSaved) throws IOException, Exception {
        this(projectID, -1, isEncoded, isTimeSaved);
    }

    /**
     * Encodes projectID unless it is already encoded. Any failure is logged at debug and rethrown
     * as an IndexedProjectException that carries only a message.
     */
    protected Indexer(String projectID, int sessionInfoId, boolean isEncoded, final boolean isTimeSaved) throws IOException, Exception {
          String key = isEncoded ? projectID : StringUtil.encode(projectID);

          try {
            if (isTimeSaved) {
              if(sessionInfoId == -1)
                indexedProject = new IndexedProject(key, isTimeSaved, null);
              else
                indexedProject = new IndexedProject(key, sessionInfoId, isTimeSaved, (String[])null);
            } else {
              // When the start time is not saved, the raw projectID and isEncoded flag are passed
              // instead of the encoded key.
              if(sessionInfoId == -1)
                indexedProject = new IndexedProject(projectID, isEncoded);
              else
                indexedProject = new IndexedProject(projectID, sessionInfoId, isEncoded);
            }
          } catch (Exception e) {
            log.debug(e);
            throw new IndexedProjectException("Project " + projectID + " threw an exception when attempting to set index start time.");
          }

    }

    /**
     * Delegates with isTimeSaved false.
     */
    protected Indexer(final String workspaceKey) throws IOException, Exception {
        this(workspaceKey, false);
    }

    /**
     * Requests the removal of the project's documents from the site index.
     *
     * @param workspaceKey encoded workspace key
     * @throws ConcurrentIndexException
     *
     */
    public static void removeIndex(String workspaceKey) throws ConcurrentIndexException {
        // Decodes the key first because the queue manager takes decoded keys, as do index and
        // reindex below.
        IndexQueueManager.requestToDeleteIndex(StringUtil.decode(workspaceKey));

    }

    public static void index(String workspaceKey) throws IOException, Exception {
        IndexQueueManager.index(StringUtil.decode(workspaceKey));
    }

    public static void reindex(String workspaceKey) throws IOException, Exception {
        IndexQueueManager.reindex(StringUtil.decode(workspaceKey));
    }

    /**
     * Passes the keys to the queue manager as given, without decoding them.
     */
    public static void reIndexAll(List<String> workspaceKeys) throws ConcurrentIndexException {
        IndexQueueManager.reIndexAll(workspaceKeys);
    }

    /**
     * Decodes the key and forwards it with the session id.
     */
    public static void index(String workspaceKey, int sessionInfoId) {
        IndexQueueManager.index(StringUtil.decode(workspaceKey), sessionInfoId);
    }

    /**
     * Can only raise the flag; passing false leaves it unchanged.
     */
    void setClearIndexingFlag(boolean isForced) {
        if (isForced) {
            clearIndexingFlag = true;
        }
    }

    /**
     * Requests that all documents in the index for the current wksp be removed from the site index.
     * Used when a project is deleted from the index or before it is re-indexed.
     *
     */
    private void removeProjectFromIndex() throws IOException {
        // Counts the matching documents, asks SiteIndexWriter to delete them, then opens a fresh
        // searcher to count what remains. The fresh searcher is needed because a searcher only
        // sees the index as it was when opened. If the site index cannot be opened, nothing is
        // deleted and no error is raised. Only a ConcurrentIndexException from the delete becomes
        // the IOException at the end.
        Term workspaceTerm;
        SearchTimer removeProjectIndexTimer = SearchTimer.create("Timer for removing Project: ", indexedProject.decodedWorkspaceKey + " from the site index.");
        String decodedWorkspaceKey = indexedProject.decodedWorkspaceKey;
        Directory siteDirectory = FSDirectory.open(IndexedProject.getSiteIndexDir().getCanonicalFile());

        //setup a workspace query to delete the current workspacekey entries in the index.
        workspaceTerm = new Term(WORKSPACEKEY, decodedWorkspaceKey);
        int numberOfDocs;
        boolean deleteFailed = false;
        IndexSearcher siteIndexSearcher = null;
        try {

            try {
                siteIndexSearcher = new IndexSearcher(siteDirectory, true);
            } catch (Exception e) {
                log.debug(e + "Indexer.removeProjectFromIndex()");
            }

            //Delete all records from the searcher
            if (siteIndexSearcher != null) {
                // totalHits counts every match even though at most 10000 hits are fetched; the
                // count is only logged.
                TopDocs worskpaceHits = siteIndexSearcher.search(new TermQuery(workspaceTerm), null, 10000);

                numberOfDocs = worskpaceHits.totalHits;
                log.info("Preparing to delete " + numberOfDocs + " documents containing the workspacekey " + decodedWorkspaceKey);
                try {
                    // A concurrent-index failure here is logged, and reported to the caller once
                    // the recount below has reported what remains.
                    SiteIndexWriter.deleteProject(siteDirectory, workspaceTerm);
                } catch (ConcurrentIndexException ex) {
                    log.debug(ex.toString() + ": Indexer.removeProjectFromIndex: error removing project documents from the index.");
                    deleteFailed = true;
                }

                // Closed and reopened so the second count reflects the deletion.
                siteIndexSearcher.close();
                siteIndexSearcher = new IndexSearcher(siteDirectory, true);
                worskpaceHits = siteIndexSearcher.search(new TermQuery(workspaceTerm), null, 10000);
                numberOfDocs = worskpaceHits.totalHits;
                siteIndexSearcher.close();
                log.debug(numberOfDocs + " documents remain containing the workspacekey " + decodedWorkspaceKey);
            }

        } catch (Exception ex) {
            // Search and close failures are logged and swallowed, so they never reach the caller.
            log.debug(ex);
        } finally {
            if (siteIndexSearcher != null) {
                try {
                    siteIndexSearcher.close();
                } catch (Exception ex) {
                    log.debug(ex);
                }
            }
            removeProjectIndexTimer.stop(isLogged);
            // Closed after the searcher that uses it.
            siteDirectory.close();
        }
        // Thrown only after the finally block, so the searcher, timer and directory are already
        // closed. run catches it.
        if (deleteFailed) {
            throw new IOException("Indexer.removeProjectFromIndex: the documents of " + decodedWorkspaceKey + " could not be removed from the site index.");
        }
    }

    /**
     * Opens a new FSDirectory on every call and returns null when opening fails. addDocuments
     * calls it once per document.
     */
    static Directory getSiteDirectory() {
        File siteIndexDir = IndexQueueManager.getSiteIndexDir();
        Directory indexDir = null;

        try {
            indexDir = FSDirectory.open(siteIndexDir);
        } catch (Exception e) {
            log.debug(e);
        }

        return indexDir;
    }

    /**
     * Opens the shared writer and walks the project's layers. It skips layers the project does not
     * index and chart or annotation layers, reads every feature with all columns, and adds one
     * document per feature. A ConcurrentIndexException aborts all remaining layers. Any other
     * exception only ends the current layer and moves on to the next. The workspace index is
     * marked available whatever happens.
     */
    private void addDocuments() throws IOException, Exception {
        log.info("************** Starting indexing docs for project: " + indexedProject.decodedWorkspaceKey + "****************");
        SiteIndexWriter.getWriter(indexedProject, getSiteDirectory());

        FeatureLayer[] layers = indexedProject.getLayers();

        SearchTimer addDocumentTimer = SearchTimer.start("Timer for adding documents to site index for Project: ", indexedProject.decodedWorkspaceKey);

        // Marks the workspace index as started unconditionally, while run does so only for the
        // latest request.
        indexedProject.setWorkspaceIndexStarted();

        long indexAddDocTime = -1;
        boolean bContinue = true;

        int count = 0;
        Document doc = null;

        try { // stop adding new docs as soon as another re-indexing has been triggered


            for (FeatureLayer layer : layers) {
                FeatureSet featureSet = null;
                try {

                    if (!bContinue) {
                        return;
                    }
                    boolean bContinueLayer = true;
                    if (!indexedProject.isIndexed(layer)) {
                        continue;
                    }



                    // Chart and annotation layers are not indexed
                    if (layer.getTableDescHelper() instanceof PieChartTableDescHelper ||
                            layer.getTableDescHelper() instanceof BarChartTableDescHelper ||
                            layer.getTableDescHelper() instanceof AnnotationTableDescHelper) {
                        continue;
                    }


                    // Fetches all features of the layer with every column the project indexes and
                    // no filter.
                    featureSet = layer.searchAll(indexedProject.getAllColumnNames(layer), QueryParams.EMPTY_PARAMS);

                    SearchTimer indexerAddDocs = SearchTimer.create("indexerAddDocs", indexedProject.decodedWorkspaceKey);

                    Feature feature = null;

                    // count is shared across all layers, so a checkpoint can fall in the middle of
                    // any layer.
                    while ((feature = featureSet.getNextFeature()) != null && bContinueLayer) {
                        indexerAddDocs.reset();

                        doc = indexedProject.getFeatureDoc(layer, feature, layer.getTableInfo());
                        count++;

                        // Runs at 10000, 20000 and so on, checking whether a newer index request
                        // has replaced this one.
                        if (count % 10000 == 0) {
                            final boolean isLatestIndexRequest = indexedProject.isLatestIndexRequest();
                            // Read only for the log line below.
                            String latestThreadStartTime = getWorkspaceIndexStartTime();

                            log.debug("[Project: " + indexedProject.decodedWorkspaceKey + "] Count: " + count + "/n" + "Thread start time => " + startTime + " / Workspace latest thread start time => " + latestThreadStartTime );
                            log.debug("*=*=* indexAddDocTime this group :" + indexAddDocTime + " Project: " + indexedProject.decodedWorkspaceKey);
                            if (!isLatestIndexRequest) {
                                indexedProject.setWorkspaceIndexerAvailable();
                                // Caught and rethrown by the ConcurrentIndexException handler of
                                // the layer loop, so this aborts every remaining layer, not just
                                // the current one.
                                throw new ConcurrentIndexException("This index operation's has been aborted becasue another re-indexing was requested for " + indexedProject.decodedWorkspaceKey + ".");
                            }
                        }

                        try {

                            // Release the index when free memory runs low.
                            if (Runtime.getRuntime().freeMemory() < 2000) {
                                SiteIndexWriter.closeIndex();
                                log.debug("===========================================================================");
                                log.debug("Index is being optimized - Free memory is only: "+Runtime.getRuntime().freeMemory());
                                log.debug("===========================================================================");

                                Thread.sleep(500);
                            }


                            SiteIndexWriter.addDocToIndex(indexedProject, getSiteDirectory(), doc);
                        } catch (AlreadyClosedException rtex) {
                            log.debug(rtex);

                            // Reopens the writer with a true argument and retries once. If the
                            // retry fails, the failure leaves this statement and the layer-level
                            // handler ends the current layer.
                            SiteIndexWriter.getWriter(indexedProject, getSiteDirectory(), true);

                            log.debug("===========================================================================");
                            log.debug("Retrying addDoc after AlreadyClosedException: " + indexedProject.decodedWorkspaceKey + " - Record #" + count);
                            log.debug("===========================================================================");

                            SiteIndexWriter.addDocToIndex(indexedProject, getSiteDirectory(), doc);
                        } catch (Exception ex) {
                            log.debug(ex);
                            // Rethrown so the layer-level handlers decide whether to end the layer
                            // or the whole run.
                            throw ex;
                        }

                        // Keeps the last per-document time when compare reports a positive
                        // difference, and resets to -1 when a document takes more than 50. The
                        // value is only logged.
                        long timeDif = indexerAddDocs.compare(true);
                        if (timeDif > 0) {
                            indexAddDocTime = indexerAddDocs.getTime();
                        }
                        if (indexerAddDocs.getTime() > 50) {
                            indexAddDocTime = -1;
                        }

                    }

                } catch (ConcurrentIndexException ex) {
                    throw ex;
                } catch (Exception ex) {
                    log.debug("Indexer.addDocuments", ex);
                } finally {
                    if (featureSet != null) {
                        // Runs for every layer, including skipped ones, where featureSet is still
                        // null.
                        featureSet.dispose();
                    }
                }
            }


        } finally {
            try {
                // Runs after a full pass, an aborted layer or a ConcurrentIndexException, so the
                // workspace index never stays marked busy.
                indexedProject.setWorkspaceIndexAvailable(true); //this is set here because if there is a failure then we know the index is free.
                addDocumentTimer.stop(isLogged);

            } catch (Exception ex) {
                log.debug("Indexer.addDocuments: " + ex);
            }
        }

    }

    /**
     * Returns an empty string when the workspace or its property cannot be read.
     */
    String getWorkspaceIndexStartTime() {
        Workspace workspace = null;
        String latestWorkspaceStartTime ="";
        
        try {
            workspace = ServerWorkspaceFactory.get(indexedProject.encodedWorkspaceKey);
            latestWorkspaceStartTime = workspace.getProperty(StartTime);
        }catch (Exception ex) {
            log.debug(ex);
        }

        return latestWorkspaceStartTime;
    }
    
    /**
     * The run command for the thread definition.
     *
     */
    @Override
    public void run() {
        // The delete path only removes documents. The index path first marks the workspace index
        // unavailable and waits while the workspace is not ready and this is still the latest
        // request. The loop leaves early if a newer request appears; in that case the check below
        // skips all work. No exception escapes run.
        try {

            if (isDeleting()) {
                removeProjectFromIndex();
            } else {
                indexedProject.setWorkspaceIndexAvailable(false);
                if (isClearIndexFlagForced()) {
                    indexedProject.setWorkspaceIndexerAvailable();
                }

                int sleepCount = 0;
                // wait for the workspace index to become ready, giving up after about a minute
                while (!indexedProject.isWorkspaceIndexReady() && indexedProject.isLatestIndexRequest()) {
                    // Throws when sleepCount reaches 121, after 121 sleeps of 500 ms (60.5 s). The
                    // message reports 122 / 2 = 61 seconds.
                    if (sleepCount++ > 120) {
                        StringBuffer msg = new StringBuffer()
                                .append("Apparently, there is a problem with indexing the ")
                                .append(indexedProject.decodedWorkspaceKey)
                                .append(" project. The latest indexing request could not get access to the workspace after ")
                                .append((sleepCount / 2) + " ")
                                .append("seconds.");
                        throw new ConcurrentIndexException(msg.toString());
                    }

                    Thread.sleep(500);
                }
                // Only the latest index request marks the workspace index as started.
                synchronized (this) {
                    // Only the latest request marks the workspace index as started.
                    if (indexedProject.isLatestIndexRequest()) {
                        indexedProject.setWorkspaceIndexStarted();
                    }
                }
                // Checked again because a newer request may have arrived during the wait. If not
                // latest, nothing is deleted or added, but finally still releases.
                if (indexedProject.isLatestIndexRequest()) {
                    if (isReIndexing()) {
                        removeProjectFromIndex();
                    }
                    //NOTE: DO NOT RELEASE THE LOCK IN THIS METHOD,INSTEAD SET IT
                    //UNLOCKED IN FINALLY. THIS IS NECESSARY TO ENSURE A FILE BASED
                    //LOCK IS NOT APPLIED WITHOUT BEING RELEASED.
                    addDocuments();
                }
            }
        } catch (ConcurrentIndexException cEx) {
            log.debug(cEx.getMessage(), cEx);
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
        } finally {
            // Always deletes the queue file, closes the shared writer and marks the workspace
            // indexer available.
            releaseIndex();

            // The queue file can outlive the first call because removeFromIndexQueue ignores the
            // result of delete, so a second attempt is made.
            if (( (getQueueFile() != null) && (getQueueFile().exists()) )) {
                try {
                  releaseIndex();
                } catch (Exception ex) {
                    log.debug("Indexer.run: Crashed trying to release the index and trying to clear the projectName from the index cue.");
                }
            }


        }

    }

    private boolean isClearIndexFlagForced() {
        return clearIndexingFlag;
    }

    /**
     * Obtains the queue of project names to index.
     *
     * @return File of files project names to index.
     *
     */
    File getIndexQueue() {
        // The queue directory is chosen by the queueName field with a true argument.
        return IndexedProject.getIndexQueue(this.queueName, true);
    }

    /**
     * Creates an empty marker file named after the decoded key in the queue directory. The
     * queueName parameter is not used, and an existing file is returned as is.
     */
    File addToIndexQueue(String queueName, String decodedWorkspaceKey) throws IOException {
        File queuedWorkspace = new File(getIndexQueue(), decodedWorkspaceKey);
        queuedWorkspace.createNewFile();

        return queuedWorkspace;
    }

    /**
     * Does nothing when no queue file was set.
     */
    void removeFromIndexQueue() throws IOException {
        if (getQueueFile() != null) {
            getQueueFile().delete();
        }
    }

    /**
     * Obtains a boolean indicating whether indexing is in progress.
     *
     * @return boolean true if indexing is in progress.
     *
     */
    public static boolean isIndexing() {
        // Asks the queue manager whether any indexing is in progress.
        return IndexQueueManager.isIndexInProgress();
    }

    public boolean isReIndexing() {
        return flagReindexing;
    }

    /**
     * Loads the bundle on first use; ResourceBundle.getBundle throws MissingResourceException if
     * it is absent.
     */
    static ResourceBundle getProps() {
        if (indexerProps == null) {
            indexerProps = ResourceBundle.getBundle(INDEXER_PROPERTIES);
        }

        return indexerProps;
    }


    /**
     * Returns a RAMDirectory holding the project's field documents for the top hits
     * of the query on the site index.
     * 
     *
     * @param project
     * @param projectQuery
     * @param hiddenLayerNames
     * @return RAMDirectory
     *
     */
    public static RAMDirectory getProjectIndexer(IndexedProject project, Query projectQuery, String[] hiddenLayerNames) throws Exception {
        // Searches the site index for the top 100 hits. It passes each hit's stored document to
        // project.getFieldDocs and adds the resulting field documents to a new RAMDirectory, which
        // the caller then owns. A failed search closes the searcher and directory and is rethrown.
        // Failures while filling the index are logged at info, and the partly filled directory is
        // returned.
        RAMDirectory projectDirectory = null;
        FSDirectory siteDirectory = FSDirectory.open(IndexedProject.getSiteIndexDir().getCanonicalFile());

        SearchTimer projectSearchTime = SearchTimer.create("Global site index search / Query: ", projectQuery.toString());
        SearchTimer projectIndexerTotal = SearchTimer.start("Search AND index results / Query: ", projectQuery.toString());

        // Opened read-only and kept open until the loop below has loaded every hit's stored
        // document.
        IndexSearcher siteIndexSearcher =  new IndexSearcher(siteDirectory, true);
        TopDocs topDocs;
        try {
            topDocs = siteIndexSearcher.search(projectQuery, 100);
        } catch (Exception ex) {
            siteIndexSearcher.close();
            siteDirectory.close();
            throw ex;
        }

        long duration = projectSearchTime.stop(isLogged);

        SearchTimer projectIndexerTime = SearchTimer.create("Create RAM index / Query: ", projectQuery.toString());



        IndexWriter ramWriter = null;
        try {

            projectDirectory = new RAMDirectory();

            ramWriter = new IndexWriter(projectDirectory, IndexedProject.getAnalyzer(), IndexWriter.MaxFieldLength.UNLIMITED);

            //add the features from the search result into the ram index.
            for (int i = 0; i < topDocs.scoreDocs.length; i++) {
                ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                List<Document> fieldDocs = project.getFieldDocs(siteIndexSearcher.doc(scoreDoc.doc));

                for (Document fieldDoc : fieldDocs) {
                    ramWriter.addDocument(fieldDoc);
                }
            }

        } catch (Exception ex) {
            log.info("Indexer.getProjectIndexer: ", ex);
        } finally {
            // Closing the writer commits the added documents to the RAMDirectory before it is
            // returned.
            ramWriter.close();

            try {
                siteIndexSearcher.close();
                siteDirectory.close();
            } catch (IOException ex) {
                log.debug("",ex);
            }
        }
        duration = projectIndexerTime.stop(isLogged);
        duration = projectIndexerTotal.stop(isLogged);

        return projectDirectory;
    }

    /**
     * Synchronized on this instance. Deletes the queue file, closes the shared writer and marks
     * the workspace indexer available. A failure deleting the queue file skips both later steps,
     * and it is only logged.
     */
    public synchronized void releaseIndex() {
        try {
            removeFromIndexQueue();
            try {
                // Errors closing the writer, including an already-closed writer, are logged so the
                // indexer is still marked available.
                SiteIndexWriter.closeIndex();
            } catch (AlreadyClosedException ex) {
                log.debug("Indexer.releaseIndex: Attempting to close an index that was already closed.");
            } catch (Exception ex) {
                log.debug("Indexer.releaseIndex: Attempting to release the index created the following error.", ex);
            }
            indexedProject.setWorkspaceIndexerAvailable();
        } catch (Exception ex) {
            log.debug("Indexer.releaseIndex", ex);
        }

    }

    public boolean isDeleting() {
        return flagDeleting;
    }


    /**
     * Set by the caller before run, so releaseIndex knows which marker file to delete.
     */
    void setQueueFile(File queueFile) throws IOException {
        this.indexQueueFile = queueFile;
    }

    public File getQueueFile() {
        return this.indexQueueFile;
    }

    void setReindexing(boolean reindexing) {
        this.flagReindexing = reindexing;
    }

    void setDeleting(boolean deleting) {
        this.flagDeleting = deleting;
    }

    /**
     * Returns the decoded workspace key held by indexedProject.
     */
    String getWorkspaceKey() {
        return indexedProject.decodedWorkspaceKey;
    }

}
