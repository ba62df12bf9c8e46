<%-- The legend tool: the legend image of each layer of the map. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.Geoset,com.obbelio.map.server.MapStore,org.apache.commons.lang.StringEscapeUtils" %>
<% String key = request.getParameter("mapInstanceKey");
   Geoset geoset = MapStore.getMapWrapper(key, session).getWorkspace().getGeoset(); %>
<html><head><title>legend</title></head><body>
<% for (int i = 0; i < geoset.size(); i++) { %>
<p><%= StringEscapeUtils.escapeHtml(geoset.layerAt(i).getName()) %><br>
<img src="<%= request.getContextPath() %>/servlet/tools.legend.server./GetLegendImage?mapInstanceKey=<%= StringEscapeUtils.escapeHtml(key) %>&amp;layerID=<%= geoset.layerAt(i).getLayerID() %>"></p>
<% } %>
</body></html>
