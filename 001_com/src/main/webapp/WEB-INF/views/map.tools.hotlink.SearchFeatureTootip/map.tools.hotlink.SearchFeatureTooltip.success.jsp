<%-- The tooltips under the cursor: for each layer, the tooltip values of the features hit. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.obbelio.map.tools.hotlink.HotLinkSearchResult,org.apache.commons.lang.StringEscapeUtils" %>
<html><body>
<% for (Object o : (List) request.getAttribute("elements")) { HotLinkSearchResult result = (HotLinkSearchResult) o; %>
<table class="tooltips" title="<%= StringEscapeUtils.escapeHtml(result.getLayerName()) %>">
<% for (Object row : result.getResults()) { %><tr><% for (Object value : (List) row) { %><td><%= StringEscapeUtils.escapeHtml(String.valueOf(value)) %></td><% } %></tr><% } %>
</table>
<% } %>
</body></html>
