<%-- The full text search index: its state and the reindexing of every project (map.search.lucene.IndexSite). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.search.lucene.Indexer" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html><body>
<h1>Reindexing</h1>
<p><%= Indexer.isIndexing() ? "Reindexing in progress" : "Not Indexing" %></p>
<form method="post" action="<%= request.getContextPath() %>/map.search.lucene.IndexSite.do"><input type="hidden" name="isReindexing" value="true"><input type="submit" value="Reindex all projects"></form>
</body></html>
