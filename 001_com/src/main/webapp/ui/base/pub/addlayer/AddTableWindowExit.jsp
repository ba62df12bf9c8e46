<%-- The add layer tool's file dialog ended (AddTable): the map's tables that are no layer yet, the one just added among them, made
     layers by AddLayer (its table field). The map is the one whose dialog OpenAddTableWindow keeps in the session (its action names it). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.Workspace,com.obbelio.map.server.MapStore,com.obbelio.servlets.ui.fd.NodeHandler,org.apache.commons.lang.StringEscapeUtils" %>
<% String key = ((NodeHandler) session.getAttribute("AddLayerAddTableWindowID")).getAction().replaceAll(".*[?&]mapInstanceKey=([^&]*).*", "$1");
   Workspace workspace = MapStore.getMapWrapper(key, session).getWorkspace(); %>
<html><head><title>add a table</title></head><body>
<form action="<%= request.getContextPath() %>/map.tools.addlayer.AddLayer.do" method="post"><input type="hidden" name="mapInstanceKey" value="<%= StringEscapeUtils.escapeHtml(key) %>">
<% for (String table : workspace.getTableNames()) { if (workspace.getGeoset().findLayerByName(table) == null) { String name = StringEscapeUtils.escapeHtml(table); %>
<label><input type="checkbox" name="table" value="<%= name %>" checked><%= name %></label>
<% } } %><input type="submit" value="add as a layer"></form>
</body></html>
