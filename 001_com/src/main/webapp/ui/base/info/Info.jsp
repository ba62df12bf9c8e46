<%-- The Info tool's answer: the features under the clicked pixel, a table for each layer hit. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.obbelio.map.tools.info.server.SearchInfoCommand,com.zalberio.dp.Feature,org.apache.commons.lang.StringEscapeUtils" %>
<%
  SearchInfoCommand info = new SearchInfoCommand();
  info.setHttpRequest(request);
  info.setMapInstanceKey(request.getParameter("mapInstanceKey"));
  info.setMouseX(request.getParameter("mouseX"));
  info.setMouseY(request.getParameter("mouseY"));
  info.setXmin(request.getParameter("xmin"));
  info.setYMin(request.getParameter("ymin"));
  info.setXMax(request.getParameter("xmax"));
  info.setYMax(request.getParameter("ymax"));
  info.setWidth(request.getParameter("width"));
  info.setHeight(request.getParameter("height"));
  info.execute();
%>
<html><body>
<% for (int t = 0; t < info.getTables().size(); t++) { List columns = info.getTablesColumnsAlias(t); %>
<table class="info" title="<%= StringEscapeUtils.escapeHtml(String.valueOf(info.getTablesAlias().get(t))) %>">
<tr><% for (Object column : columns) { %><th><%= StringEscapeUtils.escapeHtml(String.valueOf(column)) %></th><% } %></tr>
<% for (Object o : info.getTableFeatures(t)) { Feature f = (Feature) o; %>
<tr><% for (int c = 0; c < columns.size(); c++) { %><td><%= StringEscapeUtils.escapeHtml(f.getAttribute(c).getString()) %></td><% } %></tr>
<% } %>
</table>
<% } %>
</body></html>
