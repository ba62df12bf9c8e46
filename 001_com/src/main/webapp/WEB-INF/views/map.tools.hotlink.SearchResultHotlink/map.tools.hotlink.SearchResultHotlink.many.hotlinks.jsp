<%-- The hotlink tool: the links of the features clicked, by layer (the first value of a row is the feature's key). --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.obbelio.map.tools.hotlink.HotLinkSearchResult,org.apache.commons.lang.StringEscapeUtils" %>
<html><body><ul>
<% for (Object o : (List) request.getAttribute("elements")) { for (Object row : ((HotLinkSearchResult) o).getResults()) { List values = (List) row;
     for (int k = 1; k < values.size(); k++) { String link = StringEscapeUtils.escapeHtml(String.valueOf(values.get(k))); if (link.trim().length() > 0) { %>
<li><a href="<%= link %>"><%= link %></a></li>
<% } } } } %>
</ul></body></html>
