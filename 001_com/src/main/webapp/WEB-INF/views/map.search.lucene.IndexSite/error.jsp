<%@ page contentType="text/plain; charset=UTF-8" %>Indexing already in progress
