<%-- A page of a layer's table, from the "browseCommand" that the browse command ran; the rows of
     the layer's selection are marked. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.tools.browse.server.BrowseCommand,com.zalberio.mapj.Selection,com.zalberio.dp.Feature,org.apache.commons.lang.StringEscapeUtils" %>
<% BrowseCommand browse = (BrowseCommand) request.getAttribute("browseCommand");
   Selection selection = (Selection) request.getAttribute("mapJSelection"); %>
<table class="browse" title="<%= StringEscapeUtils.escapeHtml(browse.getLayerName()) %>">
<tr><% for (int c = 0; c < browse.getTableInfo().getColumnCount(); c++) { %><th><%= StringEscapeUtils.escapeHtml(browse.getTableInfo().getColumnName(c)) %></th><% } %></tr>
<% for (int r = 0; r < browse.getFeatureCount(); r++) { Feature f = browse.getFeature(r); %>
<tr<%= selection != null && selection.contains(f.getPrimaryKey()) ? " class=\"selected\"" : "" %>><% for (int c = 0; c < f.getAttributeCount(); c++) { %><td><%= StringEscapeUtils.escapeHtml(f.getAttribute(c).getString()) %></td><% } %></tr>
<% } %>
</table>
<% String paging = request.getContextPath() + "/servlet/tools.browse.server./Browse?mapInstanceKey=" + StringEscapeUtils.escapeHtml(request.getParameter("mapInstanceKey"))
       + "&amp;layerID=" + StringEscapeUtils.escapeHtml(request.getParameter("layerID")) + "&amp;firstRowToShow="; %>
<a href="<%= paging + browse.getPreviousFirstRow() %>">&lt;</a> <a href="<%= paging + browse.getNextFirstRow() %>">&gt;</a>
