<%-- The layers tool: each layer of the map with the forms that show or hide it, show or hide its labels, move it up or down, remove it
     and open its options (label style, display style, thematic wizard), kept in the session (layerOptionsForm) until they are applied. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.Geoset,com.obbelio.map.om.Labelable,com.obbelio.map.om.LayerInterface,com.obbelio.map.server.MapStore,org.apache.commons.lang.StringEscapeUtils" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<% String key = StringEscapeUtils.escapeHtml(request.getParameter("mapInstanceKey"));
   Geoset geoset = MapStore.getMapWrapper(request.getParameter("mapInstanceKey"), session).getWorkspace().getGeoset(); %>
<html><head><title>layers</title></head><body>
<kms:errors basename="com.obbelio.map.tools.layers.LocalStrings"/>
<% for (int i = 0; i < geoset.size(); i++) {
     LayerInterface layer = geoset.layerAt(i);
     String fields = "<input type=\"hidden\" name=\"mapInstanceKey\" value=\"" + key + "\"><input type=\"hidden\" name=\"layerID\" value=\"" + layer.getLayerID() + "\">"; %>
<form action="<%= request.getContextPath() %>/map.tools.layers.VisibleUpdate.do" method="post">
<input type="hidden" name="mapInstanceKey" value="<%= key %>"><input type="hidden" name="layerID" value="<%= layer.getLayerID() %>">
<input type="hidden" name="visible" value="<%= !layer.isVisible() %>">
<%= StringEscapeUtils.escapeHtml(layer.getName()) %> <input type="submit" value="<%= layer.isVisible() ? "hide" : "show" %>"></form>
<% if (layer instanceof Labelable && ((Labelable) layer).getLabel() != null) { %>
<form action="<%= request.getContextPath() %>/map.tools.layers.LabelVisibleUpdate.do" method="post"><%= fields %>
<input type="checkbox" name="labelVisible" value="true"<%= ((Labelable) layer).getLabel().getAuto() ? " checked" : "" %>> <input type="submit" value="labels"></form>
<% } %>
<form action="<%= request.getContextPath() %>/map.tools.layers.MoveLayer.do" method="post"><%= fields %>
<input type="submit" name="action" value="moveUp"> <input type="submit" name="action" value="moveDown"></form>
<form action="<%= request.getContextPath() %>/map.tools.layers.RemoveLayer.do" method="post"><%= fields %><input type="submit" value="remove"></form>
<form action="<%= request.getContextPath() %>/map.tools.layers.UpdateLayerOptions.do" method="post"><%= fields %><input type="hidden" name="remotePage" value="DisplayOptions">
<label><input type="checkbox" name="styleOverride" value="true"> display style</label> transparency <input name="transparency" value="0" size="3">
<label><input type="checkbox" name="displayZoomLayering" value="true"> shown from zoom</label> <input name="displayZoomMin" size="5"> to <input name="displayZoomMax" size="5">
<select name="targetPage"><option>goLabel</option><option>goDisplay</option><option>goThematic</option><option>goSubmit</option></select> <input type="submit" value="options"></form>
<% if (session.getAttribute("layerOptionsForm") != null) { %>
<form action="<%= request.getContextPath() %>/map.tools.layers.ApplyLayerOptions.do" method="post"><%= fields %><input type="submit" value="apply the options"></form>
<% } %>
<% } %>
<a href="<%= request.getContextPath() %>/map.navigator.InitMap.do?mapInstanceKey=<%= key %>">map</a>
</body></html>
