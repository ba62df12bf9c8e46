<%-- One layer of the project (layerID): its name, display and zoom range, and its table's fields. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*,com.obbelio.map.edit.FieldsPropertiesCommand,com.obbelio.util.StringUtil" %><%
Workspace ws = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));
LayerInterface layer = ws.getGeoset().findLayerByID(request.getParameter("layerID")); %>
<html><body><h1><%= StringUtil.escape(layer.getName()) %></h1>
<p>visible: <%= layer.isVisible() %>, display: <%= StringUtil.escape(layer.getDisplayStatus()) %>, zoom range: <%= layer.isZoomLayer() ? StringUtil.escape(String.valueOf(layer.getZoomRange())) : "none" %></p><%
if (layer instanceof TableLayer && ws.getTable(layer.getName()) != null) {
  FieldsPropertiesCommand fields = new FieldsPropertiesCommand();
  fields.setWorkspaceKey(ws.getKey());
  fields.setTable(ws.getTable(layer.getName()));
  fields.execute(); %>
<table><% for (int i = 0; i < fields.getFieldsCount(); i++) { %><tr><td><%= StringUtil.escape(fields.getFieldName(i)) %></td><td><%= StringUtil.escape(fields.getFieldType(i)) %></td></tr><% } %></table><%
} %>
<p><a href="<%= request.getContextPath() %>/ui/base/pub/edit/content/LayersService.jsp?workspaceKey=<%= ws.getKey() %>">Layers</a></p>
</body></html>
