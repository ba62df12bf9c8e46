<%-- The browse tool's search: a column of a searchable layer compared with a value; the features found become the map's selection (or a layer of the name given). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.zalberio.mapj.FeatureLayer,com.obbelio.map.server.MapWrapper,org.apache.commons.lang.StringEscapeUtils" %>
<% MapWrapper mapWrapper = (MapWrapper) request.getAttribute("mapWrapper");
   FeatureLayer layer = (FeatureLayer) request.getAttribute("layer");
   FeatureLayer[] layers = (FeatureLayer[]) request.getAttribute("availableLayers");
   String noResults = request.getParameter("noResults"); %>
<% if (noResults != null && noResults.length() > 0) { %><p class="error"><%= StringEscapeUtils.escapeHtml(noResults) %></p><% } %>
<form action="<%= request.getContextPath() %>/servlet/tools.browse.server./SearchTable" method="post">
<input type="hidden" name="mapInstanceKey" value="<%= StringEscapeUtils.escapeHtml(request.getParameter("mapInstanceKey")) %>">
<input type="hidden" name="updateMap" value="<%= StringEscapeUtils.escapeHtml(request.getParameter("updateMap")) %>">
<select name="layerID"><% for (int i = 0; layers != null && i < layers.length; i++) { %><option value="<%= layers[i].getName() %>"<%= layer != null && layer.getName().equals(layers[i].getName()) ? " selected" : "" %>><%= StringEscapeUtils.escapeHtml(mapWrapper.getWorkspace().getGeoset().findLayerByID(layers[i].getName()).getName()) %></option><% } %></select>
<select name="searchField"><% for (int c = 0; layer != null && c < layer.getTableInfo().getColumnCount(); c++) { %><option><%= StringEscapeUtils.escapeHtml(layer.getTableInfo().getColumnName(c)) %></option><% } %></select>
<select name="searchOperator"><option>=</option><option>&lt;&gt;</option><option>&lt;</option><option>&gt;</option><option>like</option></select>
<input name="searchValue"> <label>selection layer <input name="searchSelection"></label>
<input type="submit" value="search">
</form>
