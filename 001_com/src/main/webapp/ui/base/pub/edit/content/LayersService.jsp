<%-- The project's layers, top to bottom, each leading to its details. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*,com.obbelio.util.StringUtil" %><%
Workspace ws = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));
Geoset geoset = ws.getGeoset(); %>
<html><body><h1>Layers</h1><ol><%
for (int i = 0; i < geoset.size(); i++) {
  LayerInterface layer = geoset.layerAt(i); %>
<li><a href="<%= request.getContextPath() %>/servlet/Edit/LayerInfo?workspaceKey=<%= ws.getKey() %>&amp;layerID=<%= layer.getLayerID() %>"><%= StringUtil.escape(layer.getName()) %></a><%= layer instanceof ThemeLayer ? " (thematic)" : "" %><%= layer.isVisible() ? "" : " (hidden)" %></li><%
} %></ol>
<p><a href="<%= request.getContextPath() %>/ui/base/edit/content/ContentService.jsp?workspaceKey=<%= ws.getKey() %>">Content</a></p>
</body></html>
