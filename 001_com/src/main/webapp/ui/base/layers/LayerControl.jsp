<%-- The layers tool: each layer of the map with a form that shows or hides it. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.Geoset,com.obbelio.map.server.MapStore,org.apache.commons.lang.StringEscapeUtils" %>
<% String key = StringEscapeUtils.escapeHtml(request.getParameter("mapInstanceKey"));
   Geoset geoset = MapStore.getMapWrapper(request.getParameter("mapInstanceKey"), session).getWorkspace().getGeoset(); %>
<html><head><title>layers</title></head><body>
<% for (int i = 0; i < geoset.size(); i++) { %>
<form action="<%= request.getContextPath() %>/map.tools.layers.VisibleUpdate.do" method="post">
<input type="hidden" name="mapInstanceKey" value="<%= key %>"><input type="hidden" name="layerID" value="<%= geoset.layerAt(i).getLayerID() %>">
<input type="hidden" name="visible" value="<%= !geoset.layerAt(i).isVisible() %>">
<%= StringEscapeUtils.escapeHtml(geoset.layerAt(i).getName()) %> <input type="submit" value="<%= geoset.layerAt(i).isVisible() ? "hide" : "show" %>"></form>
<% } %>
<a href="<%= request.getContextPath() %>/map.navigator.InitMap.do?mapInstanceKey=<%= key %>">map</a>
</body></html>
