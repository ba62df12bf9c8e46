<%-- Clean with a map: the join data wizard was left. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>The join was cancelled.</p></body></html>
