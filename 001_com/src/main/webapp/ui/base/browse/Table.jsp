<%-- A page of a layer's table, from the "browseCommand" that the browse command ran; the rows of
     the layer's selection are marked and ticked, the rows ticked sent to UpdateSelection (for each row
     pk<key>, and <key> when ticked: its key's values joined by koremdummyseparator). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.tools.browse.server.BrowseCommand,com.zalberio.mapj.Selection,com.zalberio.dp.Attribute,com.zalberio.dp.Feature,org.apache.commons.lang.StringEscapeUtils" %>
<% BrowseCommand browse = (BrowseCommand) request.getAttribute("browseCommand");
   Selection selection = (Selection) request.getAttribute("mapJSelection"); %>
<form method="post" action="<%= request.getContextPath() %>/servlet/tools.browse.server./UpdateSelection">
<input type="hidden" name="mapInstanceKey" value="<%= StringEscapeUtils.escapeHtml(request.getParameter("mapInstanceKey")) %>"><input type="hidden" name="layerID" value="<%= StringEscapeUtils.escapeHtml(request.getParameter("layerID")) %>"><input type="hidden" name="firstRowToShow" value="<%= browse.getFirstRow() %>">
<table class="browse" title="<%= StringEscapeUtils.escapeHtml(browse.getLayerName()) %>">
<tr><% for (int c = 0; c < browse.getTableInfo().getColumnCount(); c++) { %><th><%= StringEscapeUtils.escapeHtml(browse.getTableInfo().getColumnName(c)) %></th><% } %><th></th></tr>
<% for (int r = 0; r < browse.getFeatureCount(); r++) { Feature f = browse.getFeature(r); boolean selected = selection != null && selection.contains(f.getPrimaryKey());
     String key = "";
     for (int k = 0; k < browse.getPrimary(r).size(); k++) key += (k == 0 ? "" : "koremdummyseparator") + ((Attribute) browse.getPrimary(r).get(k)).getString();
     key = StringEscapeUtils.escapeHtml(key); %>
<tr<%= selected ? " class=\"selected\"" : "" %>><% for (int c = 0; c < f.getAttributeCount(); c++) { %><td><%= StringEscapeUtils.escapeHtml(f.getAttribute(c).getString()) %></td><% } %><td><input type="hidden" name="pk<%= key %>"><input type="checkbox" name="<%= key %>"<%= selected ? " checked" : "" %>></td></tr>
<% } %>
</table>
<input type="submit" value="Update the selection"></form>
<% String paging = request.getContextPath() + "/servlet/tools.browse.server./Browse?mapInstanceKey=" + StringEscapeUtils.escapeHtml(request.getParameter("mapInstanceKey"))
       + "&amp;layerID=" + StringEscapeUtils.escapeHtml(request.getParameter("layerID")) + "&amp;firstRowToShow="; %>
<a href="<%= paging + browse.getPreviousFirstRow() %>">&lt;</a> <a href="<%= paging + browse.getNextFirstRow() %>">&gt;</a>
