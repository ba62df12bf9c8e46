package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;

import com.obbelio.test.WebApp;

import java.io.File;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

public class IndexProjectsTest {
  /** Reindexing puts each feature of a project's layers in the site index, under the project's key. */
  @Test
  public void indexesTheProjectsFeatures() throws Exception {
    Project.create("Indexed", "Indexed cities", "", 1356998400000L, "anonymous", "view");
    waitForTheIndexer();
    assertEquals("Reindexing in progress", WebApp.get("map.search.lucene.IndexSite.do?isReindexing=true").body);
    waitForTheIndexer();
    // the indexer leaves its queue before it closes its writer, so the index is read again until its documents show
    StringBuilder docs = new StringBuilder();
    int found = 0;
    for (int i = 0; i < 20 && found != 2; i++) {
      Thread.sleep(i == 0 ? 0 : 250);
      IndexReader reader = IndexReader.open(FSDirectory.open(new File("target/kms-data/lucene/SiteIndex")), true);
      try {
        IndexSearcher searcher = new IndexSearcher(reader);
        ScoreDoc[] hits = searcher.search(new TermQuery(new Term("WorkspaceKey", "Indexed")), 10).scoreDocs;
        docs.setLength(0);
        for (ScoreDoc hit : hits) {
          Document doc = searcher.doc(hit.doc);
          docs.append(doc).append('\n');
        }
        found = hits.length;
      } finally {
        reader.close();
      }
    }
    assertEquals(docs.toString(), 2, found);
  }

  private static void waitForTheIndexer() throws Exception {
    for (int i = 0; i < 120 && !"Not Indexing".equals(WebApp.get("map.search.lucene.IndexSite.do").body); i++) {
      Thread.sleep(500);
    }
  }
}
