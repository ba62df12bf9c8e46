<%-- The add layer tool: a table of the geobase is added through the file dialog; the map's tables chosen are removed, or the selection becomes a layer. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.Geoset,com.obbelio.map.om.TableLayer,com.obbelio.map.server.MapStore,org.apache.commons.lang.StringEscapeUtils" %>
<% String key = StringEscapeUtils.escapeHtml(request.getParameter("mapInstanceKey"));
   Geoset geoset = MapStore.getMapWrapper(request.getParameter("mapInstanceKey"), session).getWorkspace().getGeoset();
   String base = request.getContextPath(); %>
<html><head><title>add layer</title></head><body>
<a href="<%= base %>/map.tools.addlayer.OpenAddTableWindow.do?mapInstanceKey=<%= key %>">add a table</a>
<form action="<%= base %>/map.tools.addlayer.RemoveTable.do" method="post"><input type="hidden" name="mapInstanceKey" value="<%= key %>">
<% for (int i = 0; i < geoset.size(); i++) { if (geoset.layerAt(i) instanceof TableLayer) { String name = StringEscapeUtils.escapeHtml(geoset.layerAt(i).getName()); %>
<label><input type="checkbox" name="table" value="<%= name %>"><%= name %></label>
<% } } %><input type="submit" value="remove"></form>
<form action="<%= base %>/map.tools.addlayer.RenameLayer.do" method="post"><input type="hidden" name="mapInstanceKey" value="<%= key %>">
<input name="newName"><input type="submit" value="keep the selection as a layer"></form>
</body></html>
