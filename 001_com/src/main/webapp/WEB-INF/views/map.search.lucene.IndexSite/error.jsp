<%-- Indexing the site was refused: an indexing is already running. --%>
<%@ page contentType="text/plain; charset=UTF-8" %>Reindexing in progress
