<%-- The project's thematic layers, each with the layer it themes. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*,com.obbelio.util.StringUtil" %><%
Workspace ws = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));
Geoset geoset = ws.getGeoset(); %>
<html><body><h1>Thematics</h1><ul><%
for (int i = 0; i < geoset.size(); i++) {
  if (geoset.layerAt(i) instanceof ThemeLayer) {
    LayerInterface theme = geoset.layerAt(i); %>
<li><%= StringUtil.escape(theme.getName()) %> (<%= StringUtil.escape(geoset.findLayerByID(geoset.getParentLayerID(theme)).getName()) %>)</li><%
  }
} %></ul>
<p><a href="<%= request.getContextPath() %>/ui/base/edit/content/ContentService.jsp?workspaceKey=<%= ws.getKey() %>">Content</a></p>
</body></html>
