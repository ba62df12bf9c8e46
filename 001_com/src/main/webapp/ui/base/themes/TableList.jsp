<%-- Thematic wizard, first page: the map's layers to choose from, each leading to its themes, or straight to its fields for a new theme (XPInit.jsp). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.edit.LayersManagerCommand,org.apache.commons.lang.StringEscapeUtils" %>
<% LayersManagerCommand layers = (LayersManagerCommand) request.getAttribute("LayersManagerCommand"); %>
<ul class="layers"><% for (int i = 0; i < layers.getTablesCount(); i++) { %>
<li><a href="ThemeActionSelection?layerID=<%= layers.getLayerID(i) %>"><%= StringEscapeUtils.escapeHtml(layers.getName(i)) %></a>
 <a href="<%= request.getContextPath() %>/ui/base/themes/XPInit.jsp?mapInstanceKey=<%= java.net.URLEncoder.encode(layers.getMapInstanceKey(), "UTF-8") %>&amp;layerID=<%= layers.getLayerID(i) %>&amp;tableName=<%= java.net.URLEncoder.encode(layers.getName(i), "UTF-8") %>">new theme</a></li><% } %>
</ul>
