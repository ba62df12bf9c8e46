package com.obbelio.map.search.lucene;

import com.obbelio.map.tools.search.SearchMapToolCustomizer;
import com.obbelio.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.IndexWriter;

/** Manages index requests for Indexer. Requests are stored as information files in a request queue folder,
* moved to an in-progress folder while being processed, and dispatched to a thread pool.
*/

public class IndexQueueManager implements Runnable {
  
  // FILE stuff
  static final String WORKSPACESHOME = "workspacesHome";
  static final String SESSION_INFO_ID = "SessionInfoId";
  static final String LUCENE = "lucene";
  static final String SITEINDEX = "SiteIndex";
  static final String PROJECT_NAME = "ProjectName";
  
  //Queue definitions
  public static final String REQUEST_QUEUE = "IndexRequestQueue";
  public static final String IN_PROGRESS_QUEUE = "IndexInProgressQueue";
  public static final String USER_INDEX_QUEUE = "UserIndexQueue";
  public static final String MAX_THREADS = "index.threads.maxThread";
  //Request types
  public static final String INDEX_REQUEST_TYPE = "index.request.type";
  public static final String REINDEX_TYPE = "reindexing";
  public static final String INDEX_TYPE = "indexing";
  public static final String DELETE_TYPE = "deleting";
  
  private static ExecutorService threadExec;
  private static IndexQueueManager queueMgr = null;
  private static IndexFile luceneIndex = null;
  private static volatile boolean isShuttingDown = false;
 
  private static final Log log = LogFactory.getLog(IndexQueueManager.class); 
  
  private static boolean isNotATest = false;
  private static boolean MASTER = false;
  private static boolean luceneEnabled = false;
        
  static {
    try {
        try { 
          MASTER = (new Boolean((String)new InitialContext().lookup("java:comp/env/indexer/master"))).booleanValue(); 
          log.debug("This JVM instance is the master indexer: " + MASTER);
        } catch (Exception e) {
          MASTER = true;
          log.warn("No master index info found, so this jvm will be master lucene indexer", e);
        }
        
        setLuceneEnabled(Tools.getString(SearchMapToolCustomizer.PROPERTY_BASICSEARCH_ACTIVE, "false").equals("true"));
        if (isLuceneEnabled()) {
            setIsMaster();
        }
    } catch (Throwable e) {
      log.error("", e);
    }
  }  
  
  /** Performs the master index tests and establishes the class static values. */
  public static IndexQueueManager setIsMaster() {
    return setIsMaster(true);
  }
    
  /** Performs the master index tests and establishes the class static values.
  The passed value decides whether queued requests are actually processed.
  */
  public static IndexQueueManager setIsMaster(boolean isNotATest) {
    IndexQueueManager.isNotATest = isNotATest; 
    if (isMasterIndexer()) {  //The test makes no sense if it's not the master index
        try {
          queueMgr = getQueueMgr();
        } catch (ConcurrentIndexException ex) {
            log.debug("Indexer.setIsMaster", ex);
        }
    }
    return queueMgr;
  }
  
  public static void closeQueueMgr() {
      if (queueMgr != null) {
          threadExec.shutdown();
          isShuttingDown = true;
      }
  }
  
  private static boolean isLuceneEnabled() {
      return luceneEnabled;
  }
  
  public static void setLuceneEnabled(boolean aLuceneEnabled) {
        luceneEnabled = aLuceneEnabled;
  }
    
  //Sets up the thread pool used to process index requests
  private IndexQueueManager() throws ConcurrentIndexException { 
      threadExec = getPool(); 
  }
  /**
 * Get the QueueManager instance.  Restart any orphaned Index jobs.
 * @return The QueueManager instance.
 * @throws ConcurrentIndexException
 */
static IndexQueueManager getQueueMgr() throws ConcurrentIndexException {
    if (isMasterIndexer() && isLuceneEnabled() && queueMgr == null) {
      queueMgr = new IndexQueueManager();
      String[] orphanedRequests = getProcessingQueueDir().list();
      for ( String orphanedRequest : orphanedRequests ) {
          IndexFile orphan = getProcessingQueueDir().getFile(orphanedRequest);
          restartIndexRequest(orphan);
      }
      new Thread(queueMgr).start();
    }
    return queueMgr;
  }
  
  /** 
   * Create and add a file to request the indexing a workspace
   * @param workspaceKey workspace name encoded
   * @param INDEX_TYPE index request type
   * @return the index request file
   */
  private static IndexFile addToQueue(String workspaceKey, String INDEX_TYPE) {				
	  return addToQueue(workspaceKey, -1, INDEX_TYPE);
  }  
  
  /** 
   * Create and add a file to request the indexing a workspace
   * @param workspaceKey workspace name encoded
   * @param sessionInfoId session id to associate to the request
   * @param INDEX_TYPE index request type
   * @return the index request file
   */
  static IndexFile addToQueue(String workspaceKey, int sessionInfoId, String INDEX_TYPE) {				
	  IndexFile queueFile = getIndexQueueDir().createFile(sessionInfoId == -1 ? workspaceKey : Integer.toString(sessionInfoId));
      if (queueFile != null) {
        queueFile.addProperty(INDEX_REQUEST_TYPE, INDEX_TYPE);
        queueFile.addProperty(PROJECT_NAME, workspaceKey);
        if (sessionInfoId != -1) {
        	queueFile.addProperty(SESSION_INFO_ID, new Integer(sessionInfoId).toString());
        }
      } else {
          log.debug("Failed to add " + workspaceKey + " queue for indexing"); 
      }
      return queueFile;
  }  
  
  /** Adds a list of workspaces to be indexed */
  static void addToQueue(List<String> workspaceKeys) {
      addToQueue(workspaceKeys, INDEX_TYPE);
  }
  
  /**Adds a list of workspaces with the given request type*/
  static void addToQueue(List<String> workspaceKeys, String INDEX_TYPE) {
      for (String workspaceKey : workspaceKeys) {
         addToQueue(workspaceKey, INDEX_TYPE);
      }
  }
  
  static String getDataDir() {
        String workspaceFolder = Tools.getString(WORKSPACESHOME);
        return new File(workspaceFolder).getParent();
  } 
  
  /** Provides a File object for the folder that stores index request information */
  static IndexFile getIndexQueueDir() {
       return getLuceneDir().makeSubFolder(REQUEST_QUEUE);
  }
  
  /** Provides a File object for the folder that stores index data on the server */
  static IndexFile getLuceneDir() { 
	  return luceneIndex == null ? IndexFile.createFolder(getDataDir(), LUCENE) : luceneIndex;
  }
  
  /** Provides a File object for the folder that stores the project site index */
  static File getSiteIndexDir() {
        return getLuceneDir().getFile(SITEINDEX);
  } 
  
  /** Provides a File object for the folder that stores the list of projects currently being indexed */
  static IndexFile getProcessingQueueDir() {
      return getLuceneDir().makeSubFolder(IN_PROGRESS_QUEUE);
  }
  
/**
 * Iterates on a directory to get a list of index requests and passes them to be processed by Indexer
 */
	public void run() { 
		int timeToSleep = Integer.parseInt(Indexer.getProps().getString("index.queue.readInterval")); 
		while (isShuttingDown == false) {		  
			try {
				List<String> filesToIndex = getIndexQueueList();
				processIndexRequests(filesToIndex);
                                Thread.sleep(timeToSleep);
			} catch (InterruptedException ex) {
				log.debug("IndexQueueManager.run: Error caused by sleep request",ex);
			}
		}  
	}
	
	/** Create a thread pool for the defined max number of threads */
	private ExecutorService createPool() throws ConcurrentIndexException {
		int numberOfThreads = Integer.parseInt(Indexer.getProps().getString(MAX_THREADS));
		return Executors.newFixedThreadPool(numberOfThreads);
	}
  
	/** Retrieve the thread pool */
	private ExecutorService getPool() throws ConcurrentIndexException {
		return (threadExec == null? createPool() : threadExec);  
	}

  
  /** Mark a project for indexing. */
  static void index(String workspaceKey) {
      if (isLuceneEnabled()) {
          addToQueue(workspaceKey, INDEX_TYPE);
      }
  }
  
  /** Mark a project for re-indexing. */
  static void reindex(String workspaceKey) {
  	if (isLuceneEnabled()) {
  		addToQueue(workspaceKey, REINDEX_TYPE);
  	}
  }
  
  /** Mark a project for re-indexing on specified session. */
  static void reindex(String workspaceKey, int sessionInfoId) {
  	if (isLuceneEnabled()) {
  		addToQueue(workspaceKey, sessionInfoId, REINDEX_TYPE);
  	}
  }
  
  /** Mark a project for indexing,
   * associating it to the session id sessionInfoId */
  static void index(String workspaceKey, int sessionInfoId) {
      if (isLuceneEnabled()) {
          addToQueue(workspaceKey, sessionInfoId, INDEX_TYPE);
      }
  }
  
	/**
	 * Run through the list of projects to be indexed and call Indexer to process
	 * individual requests.
	 * @param projectList - A list of project names
	 */
	public void processIndexRequests(List<String> projectList) {
		try {
			for ( String projectKey : projectList ) { 
				IndexFile queuedFile = setFileInProgress(projectKey);
                                int sessionId = getSessionId(queuedFile);
                                String requestType = queuedFile.getProperty(INDEX_REQUEST_TYPE);
				Indexer projectIndexer = null;
				try {	
                                    if (isNotATest) {
					if (isDeleting(queuedFile)) {
                                            if (sessionId != -1) {
                                                projectIndexer = new Indexer(projectKey, sessionId, false, false);
                                            } else {
                                                projectIndexer = new Indexer(projectKey,false, false);
                                            }
					} else {
                                            if (sessionId != -1) {
                                                projectIndexer = new Indexer(projectKey, sessionId, false, true);
                                            } else {
                                                projectIndexer = new Indexer(projectKey, false, true);
                                            }
					}
					processIndexRequest(projectIndexer, queuedFile, requestType);
                                    }
				} catch (Exception ex) {
                                    log.debug("IndexQueueManager.processIndexRequests: IndexedProject threw an exception. The project may have been deleted.",ex);
                                    //Delete the queuedFile, probably the reason is the workspace has been deleted
                                     queuedFile.delete();
				}
			}
		} catch (Exception exception) {
			log.debug(exception);
		}
	}
	
	public void processIndexRequest(Indexer projectIndexer, IndexFile queuedFile, String requestType) {
		try {
			projectIndexer.setQueueFile(queuedFile);
			projectIndexer.setReindexing(requestType.equalsIgnoreCase(REINDEX_TYPE));
			projectIndexer.setDeleting(requestType.equalsIgnoreCase(DELETE_TYPE));
                        projectIndexer.setClearIndexingFlag(true);
			getPool().execute(projectIndexer); 
		} catch (Exception exception) {
			log.debug(exception);
		}
	}
        
    public static void restartIndexRequest(IndexFile queuedFile) {
                try {
                        String projectName = queuedFile.getProperty(PROJECT_NAME);
                        String sessionId = queuedFile.getProperty(SESSION_INFO_ID);
                        if (projectName != null) {
                            if (isDeleting(queuedFile)) {
                                if (sessionId == null) {
                                    requestToDeleteIndex(projectName);
                                } else {
                                    requestToDeleteIndex(projectName, Integer.parseInt(sessionId));
                                }
                            } else {
                                if (sessionId == null) {
                                    reindex(projectName);
                                } else {
                                    reindex(projectName, Integer.parseInt(sessionId));
                                }
                            }
                        }
                        queuedFile.delete(); 
                } catch (Exception exception) {
                        log.debug(exception);
                }
        }        
  
  public static void reIndexAll(List<String> projectKeys )
      throws ConcurrentIndexException {
    
    if ( isIndexInProgress() ) {
      throw new ConcurrentIndexException("Global site re-indexing is already in progress.");
    }    
    
    try {
      IndexWriter writer = SiteIndexWriter.getWriter(null, Indexer.getSiteDirectory());
      writer.deleteAll();
      SiteIndexWriter.closeIndex();
      //Delete all existing requests since the index is being completely rebuilt
      clearQueues();
      addToQueue(projectKeys, REINDEX_TYPE);
    } catch (Exception e) {
      log.fatal("unable to delete index", e);
    }
    
  }
  
  // Indicates if any index request is pending or in progress
  static boolean isIndexInProgress() {  
      String[] requestsInProgress = getProcessingQueueDir().list();
      String[] requestsPending = getIndexQueueDir().list();
      return requestsInProgress.length > 0 || requestsPending.length > 0;
  }
  
  //Removes files from the processing and pending folders
  private static void clearQueues() {  
      getIndexQueueDir().clear();
      getProcessingQueueDir().clear();
  }
  
  // Type of index request
  static boolean isReindexing(File indexFile) {
    String requestType = ((IndexFile)indexFile).getProperty(INDEX_REQUEST_TYPE);
    return requestType.equals(REINDEX_TYPE);
  }        
        
  // Type of index request
  static boolean isDeleting(File indexFile) {
    String requestType = ((IndexFile)indexFile).getProperty(INDEX_REQUEST_TYPE);
    return requestType.equals(DELETE_TYPE);
  }    
  
  private int getSessionId(IndexFile indexFile) {
      String sessionId = indexFile.getProperty(SESSION_INFO_ID);
      return sessionId == null ? -1 : Integer.parseInt(sessionId); 
  }  
  
	private IndexFile setFileInProgress(String projectKey) {
      return getProcessingQueueDir().moveFileUnique(getIndexQueueDir().getFile(projectKey));
	}
	
  private List<String> getIndexQueueList() {
      return new ArrayList<String>(Arrays.asList(getIndexQueueDir().list()));
  }
  
  static void requestToDeleteIndex(String workspaceKey) 
	throws ConcurrentIndexException  {	  	
      addToQueue(workspaceKey, DELETE_TYPE);
    
  }
  
  static void requestToDeleteIndex(String workspaceKey, int sessionInfoId) 
	throws ConcurrentIndexException {	  	
      addToQueue(workspaceKey, sessionInfoId, DELETE_TYPE);
    
  }
  
  // master indexer mode, the only VM that will do any indexing
  static boolean isMasterIndexer() {		
		return MASTER;
	}
  
}
