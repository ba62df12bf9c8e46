/*
 * Manages one process-wide Lucene IndexWriter that every caller shares. A reentrant write lock
 * guards it while it is created, closed, used to add documents, or closed so that a reader can
 * delete a workspace's documents. Closing sets the writer to null, so the next getWriter or
 * addDocToIndex call opens a fresh one. optimizeIndex depends on this by closing with optimize and
 * then reopening.
 */
package com.obbelio.map.search.lucene;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

public class SiteIndexWriter
{
    protected static final Log log = LogFactory.getLog(SiteIndexWriter.class);
    /**
     * Shared by all callers and created lazily. It is null after any close.
     */
    private static IndexWriter indexWriter;
    private static final ReentrantReadWriteLock indexLock = new ReentrantReadWriteLock();
    private static final Lock writeLock = indexLock.writeLock();
    private static long longestTime = -1;
    /**
     * Created once with the workspace key of the first project that adds a document, then reused
     * for every later add.
     */
    private static SearchTimer addDocTimer = null;

    public static IndexWriter getWriter( IndexedProject indexedProject, Directory indexDirectory, boolean isUnlockForced )
    throws Exception
    {
        try
        {
            String projectName = (indexedProject != null ? indexedProject.decodedWorkspaceKey : "Sitewide Reindex");

            // The lock is reentrant, so a thread that already holds it, such as addDocToIndex,
            // acquires it again at once. Other threads log a notice and then block.
            if ( !writeLock.tryLock() )
            {
                log.info( "=============================================================================================");
                log.info( "Attempting to obtain a lock on the indexWriter for project: " + projectName);
                log.info( "=============================================================================================");
                writeLock.lock();
            }
            // Opening a writer takes the directory's file lock. Keeping a single instance avoids a
            // second open against the same directory.
            if ( indexWriter == null )
            {
                log.debug( "===========================================================================");
                log.debug( "getIndexWriter is attempting to obtain a filelock on the Index directory.");
                log.debug( "===========================================================================");

                indexWriter = new IndexWriter(indexDirectory, IndexedProject.getAnalyzer(), IndexWriter.MaxFieldLength.UNLIMITED);
                indexWriter.setUseCompoundFile(isCompound());

                log.debug("getIndexWriter has obtained a lock on the IndexWriter directory and is now return to the caller.");
            }
        }
        catch (Exception exception)
        {
            throw new ConcurrentIndexException(exception, "SiteIndexWriter.getWriter");
        }
        finally
        {
            writeLock.unlock();
        }

        // The writer is returned after the lock is released, so another thread may close it before
        // the caller uses it.
        return indexWriter;
    }

    public synchronized static void closeIndex()
    throws Exception
    {
        closeIndex(Boolean.valueOf(false));
    }

    /**
     * The writer is set to null in the finally block even when optimize or close throws, so a
     * later call starts with a new writer. A null argument fails when it is unboxed.
     */
    public synchronized static void closeIndex(Boolean optimize)
    throws Exception
    {
        try
        {
            writeLock.lock();
            if (indexWriter != null)
            {
                if (optimize)
                {
                    indexWriter.optimize();
                }
                indexWriter.close();
            }

        }
        catch (Exception exception)
        {
            log.debug(exception);
            throw new ConcurrentIndexException(exception, "SiteIndexWriter.getWriter");
        }
        finally
        {
            indexWriter = null;
            writeLock.unlock();
        }

    }

    static IndexWriter getWriter(IndexedProject indexedProject, Directory siteDirectory)
    throws Exception
    {
        return getWriter(indexedProject, siteDirectory, false);
    }

    static boolean deleteProject(Directory siteDirectory, org.apache.lucene.index.Term workspaceTerm)
    throws ConcurrentIndexException
    {
        IndexReader siteIndexReader = null;
        boolean isDeleted = false;
        try
        {
            writeLock.lock();

            // The writer is closed first because deleting through an IndexReader needs the
            // directory's write lock, and an open IndexWriter holds that lock.
            if ( indexWriter != null)
            {
                indexWriter.close();
                indexWriter = null;
            }

            // The second argument opens the reader as writable, which deleteDocuments requires.
            // Every document holding workspaceTerm is removed when the reader closes.
            siteIndexReader = IndexReader.open(siteDirectory, false);

            siteIndexReader.deleteDocuments(workspaceTerm);
            isDeleted = true;
        }
        catch (Exception exception)
        {
            throw new ConcurrentIndexException(exception, "SiteIndexWriter.getWriter");
        }
        finally
        {
            try
            {
                if (siteIndexReader != null)
                {
                    siteIndexReader.close();
                }
            }
            catch (Exception exception)
            {
                throw new ConcurrentIndexException(exception, "SiteIndexWriter.deleteProject");
            }
            finally
            {
                writeLock.unlock();
            }
        }
        return isDeleted;
    }

    /**
     * Any failure is only logged at debug level, so the caller cannot tell whether the index was
     * optimized or the writer reopened.
     */
    static void optimizeIndex(org.apache.lucene.store.Directory indexDirectory)
    {
        try
        {
            closeIndex(Boolean.valueOf(true));
            getWriter( null, indexDirectory, true);
        }
        catch (Exception exception)
        {
            log.debug("SiteIndexWriter.optimizeIndex", exception);
        }
    }

    private SiteIndexWriter()
    {
    }

    static IndexWriter addDocToIndex( IndexedProject project, Directory dir, Document doc ) throws Exception
    {
        if (addDocTimer == null)
        {
            addDocTimer = SearchTimer.create("addDocToIndex", project.decodedWorkspaceKey);
        }
        addDocTimer.reset();
        writeLock.lock();
        try
        {
            // The writer is fetched under the lock; getWriter re-enters the same lock itself.
            IndexWriter writer = indexWriter == null ? getWriter( project, dir ) : indexWriter;
            writer.addDocument( doc );
        }
        catch (Exception exception)
        {
            // Failures from getWriter or addDocument are swallowed here, so the document may
            // silently not be indexed.
            log.info("SiteIndexWriter.addDocToIndex: indexWriter was busy while adding a document.");
        }
        finally
        {
            writeLock.unlock();
        }
        // Logs whenever this add took longer than the timer's stored maximum.
        addDocTimer.compare( true );

        // This returns the shared field rather than the local writer, so it can be null if opening
        // failed.
        return indexWriter;
    }

    protected static boolean isCompound()
    {
        return true;
    }

}
