<%-- The hotlink tool: the links of the features clicked, by layer (the first value of a row is the feature's key), each trimmed and
     followed through HotlinkProxy, which logs the visit. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.net.URLEncoder,com.obbelio.map.tools.hotlink.HotLinkSearchResult,org.apache.commons.lang.StringEscapeUtils" %>
<html><body><ul>
<% String proxy = request.getContextPath() + "/map.tools.hotlink.HotlinkProxy.do?mapInstanceKey=" + URLEncoder.encode(request.getParameter("mapInstanceKey"), "UTF-8") + "&url=";
   for (Object o : (List) request.getAttribute("elements")) { for (Object row : ((HotLinkSearchResult) o).getResults()) { List values = (List) row;
     for (int k = 1; k < values.size(); k++) { String link = String.valueOf(values.get(k)).trim(); if (link.length() > 0) { %>
<li><a href="<%= StringEscapeUtils.escapeHtml(proxy + URLEncoder.encode(link, "UTF-8")) %>"><%= StringEscapeUtils.escapeHtml(link) %></a></li>
<% } } } } %>
</ul></body></html>
