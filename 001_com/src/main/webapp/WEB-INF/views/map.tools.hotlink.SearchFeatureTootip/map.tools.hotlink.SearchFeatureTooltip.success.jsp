<%-- The tooltip under the cursor: the tooltip values of the features hit, a row a feature. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.apache.commons.lang.StringEscapeUtils" %>
<html><body>
<table class="tooltips">
<% for (Object row : (List) request.getAttribute("elements")) { %><tr><% for (Object value : (List) row) { %><td><%= StringEscapeUtils.escapeHtml(String.valueOf(value)) %></td><% } %></tr><% } %>
</table>
</body></html>
