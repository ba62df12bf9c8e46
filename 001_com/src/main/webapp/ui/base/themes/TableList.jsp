<%-- Thematic wizard, first page: the map's layers to choose from, each leading to its themes. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.edit.LayersManagerCommand,org.apache.commons.lang.StringEscapeUtils" %>
<% LayersManagerCommand layers = (LayersManagerCommand) request.getAttribute("LayersManagerCommand"); %>
<ul class="layers"><% for (int i = 0; i < layers.getTablesCount(); i++) { %>
<li><a href="ThemeActionSelection?layerID=<%= layers.getLayerID(i) %>"><%= StringEscapeUtils.escapeHtml(layers.getName(i)) %></a></li><% } %>
</ul>
