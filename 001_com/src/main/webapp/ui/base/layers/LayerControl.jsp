<%-- The layers tool: each layer of the map with the forms that show or hide it, show or hide its labels, move it up or down, remove it
     and open its options (label style, display style, thematic wizard) or set its label options, kept in the session (layerOptionsForm) until
     they are applied; both options forms start from the layer's own settings, the label options keep its display options as they are. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.Geoset,com.obbelio.map.om.Label,com.obbelio.map.om.Labelable,com.obbelio.map.om.LayerInterface,com.obbelio.map.om.ZoomRange,com.obbelio.map.server.MapStore,org.apache.commons.lang.StringEscapeUtils" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<%! /** The transparency percent of a stored alpha (0 to 255, -1 unset), as ApplyLayerOptionsAction stores it. */
    static String percent(int alpha) { return alpha < 0 ? "0" : String.valueOf(Math.round(100 - alpha * 100f / 255)); }
    static String zoomEnd(ZoomRange range, boolean max) { return range == null ? "" : String.valueOf(max ? range.getMax() : range.getMin()); } %>
<% String key = StringEscapeUtils.escapeHtml(request.getParameter("mapInstanceKey"));
   Geoset geoset = MapStore.getMapWrapper(request.getParameter("mapInstanceKey"), session).getWorkspace().getGeoset(); %>
<html><head><title>layers</title></head><body>
<kms:errors basename="com.obbelio.map.tools.layers.LocalStrings"/>
<% for (int i = 0; i < geoset.size(); i++) {
     LayerInterface layer = geoset.layerAt(i);
     String fields = "<input type=\"hidden\" name=\"mapInstanceKey\" value=\"" + key + "\"><input type=\"hidden\" name=\"layerID\" value=\"" + layer.getLayerID() + "\">";
     boolean styled = "Global".equalsIgnoreCase(layer.getDisplayStatus());
     ZoomRange range = layer.getZoomRange(); %>
<form action="<%= request.getContextPath() %>/map.tools.layers.VisibleUpdate.do" method="post">
<input type="hidden" name="mapInstanceKey" value="<%= key %>"><input type="hidden" name="layerID" value="<%= layer.getLayerID() %>">
<input type="hidden" name="visible" value="<%= !layer.isVisible() %>">
<%= StringEscapeUtils.escapeHtml(layer.getName()) %> <input type="submit" value="<%= layer.isVisible() ? "hide" : "show" %>"></form>
<% if (layer instanceof Labelable && ((Labelable) layer).getLabel() != null) { %>
<form action="<%= request.getContextPath() %>/map.tools.layers.LabelVisibleUpdate.do" method="post"><%= fields %>
<input type="checkbox" name="labelVisible" value="true"<%= ((Labelable) layer).getLabel().getAuto() ? " checked" : "" %>> <input type="submit" value="labels"></form>
<% } %>
<% if (layer instanceof com.obbelio.map.om.TableLayer) { %>
<form action="<%= request.getContextPath() %>/map.tools.layers.SelectableUpdate.do" method="post"><%= fields %>
<input type="checkbox" name="selectable" value="true"<%= ((com.obbelio.map.om.TableLayer) layer).isSelectable() ? " checked" : "" %>> <input type="submit" value="selectable"></form>
<% } %>
<form action="<%= request.getContextPath() %>/map.tools.layers.MoveLayer.do" method="post"><%= fields %>
<input type="submit" name="action" value="moveUp"> <input type="submit" name="action" value="moveDown"></form>
<form action="<%= request.getContextPath() %>/map.tools.layers.RemoveLayer.do" method="post"><%= fields %><input type="submit" value="remove"></form>
<form action="<%= request.getContextPath() %>/map.tools.layers.UpdateLayerOptions.do" method="post"><%= fields %><input type="hidden" name="remotePage" value="DisplayOptions">
<label><input type="checkbox" name="styleOverride" value="true"<%= styled ? " checked" : "" %>> display style</label> transparency <input name="transparency" value="<%= percent(layer.getAlpha()) %>" size="3">
<label><input type="checkbox" name="displayZoomLayering" value="true"<%= layer.isZoomLayer() ? " checked" : "" %>> shown from zoom</label> <input name="displayZoomMin" value="<%= zoomEnd(range, false) %>" size="5"> to <input name="displayZoomMax" value="<%= zoomEnd(range, true) %>" size="5">
<select name="targetPage"><option>goLabel</option><option>goDisplay</option><option>goThematic</option><option>goSubmit</option></select> <input type="submit" value="options"></form>
<% if (layer instanceof Labelable) {
     Label label = ((Labelable) layer).getLabel();
     ZoomRange labelRange = label == null ? null : label.getZoomRange(); %>
<form action="<%= request.getContextPath() %>/map.tools.layers.UpdateLayerOptions.do" method="post"><%= fields %><input type="hidden" name="remotePage" value="LabelOptions"><input type="hidden" name="targetPage" value="goSubmit">
<input type="hidden" name="styleOverride" value="<%= styled %>"><input type="hidden" name="transparency" value="<%= percent(layer.getAlpha()) %>">
<input type="hidden" name="displayZoomLayering" value="<%= layer.isZoomLayer() %>"><input type="hidden" name="displayZoomMin" value="<%= zoomEnd(range, false) %>"><input type="hidden" name="displayZoomMax" value="<%= zoomEnd(range, true) %>">
labels with <input name="labelWith" value="<%= label == null || label.getWithSQL() == null ? "" : StringEscapeUtils.escapeHtml(label.getWithSQL()) %>">
<select name="labelBehavior"><option value="horizontal">horizontal</option><option value="rotateWithLine"<%= label != null && !label.getParallel() && !label.getLabelFollowingPath() ? " selected" : "" %>>rotated with the line</option><option value="labelFollowingPath"<%= label != null && label.getLabelFollowingPath() ? " selected" : "" %>>following the line</option></select>
<label><input type="checkbox" name="labelZoomLayering" value="true"<%= labelRange != null && labelRange.isActive() ? " checked" : "" %>> labels from zoom</label> <input name="labelZoomMin" value="<%= zoomEnd(labelRange, false) %>" size="5"> to <input name="labelZoomMax" value="<%= zoomEnd(labelRange, true) %>" size="5">
label transparency <input name="labelTransparency" value="<%= percent(label == null ? -1 : label.getAlpha()) %>" size="3"> <input type="submit" value="label options"></form>
<% } %>
<% if (session.getAttribute("layerOptionsForm") != null) { %>
<form action="<%= request.getContextPath() %>/map.tools.layers.ApplyLayerOptions.do" method="post"><%= fields %><input type="submit" value="apply the options"></form>
<% } %>
<% } %>
<a href="<%= request.getContextPath() %>/map.navigator.InitMap.do?mapInstanceKey=<%= key %>">map</a>
</body></html>
