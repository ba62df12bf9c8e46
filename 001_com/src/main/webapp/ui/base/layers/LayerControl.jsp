<%-- The layers tool: each layer of the map, named as LayerControlCommand.getLayerName names it, with the forms that show or hide it, show or hide its labels, move it up or down, remove it
     and open its options (label style, display style, thematic wizard) or set its label options, kept in the session (layerOptionsForm) until
     they are applied; they are pending for the layer that the options name when they send the user back here (layerID): that layer's options
     forms start from what is pending, and it alone offers their apply; the other layers' forms start from their own settings, the label
     options keep the display options so, and the display options keep the label options pending for their layer. The label and display
     styles are chosen in a window of their own, whose answer shows the style chosen in this page's sampleImage. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,com.obbelio.map.om.Geoset,com.obbelio.map.om.Label,com.obbelio.map.om.Labelable,com.obbelio.map.om.LayerInterface,com.obbelio.map.om.ZoomRange,com.obbelio.map.server.MapStore,com.obbelio.map.server.MapWrapper,com.obbelio.map.tools.layers.LayerControlCommand,com.obbelio.map.tools.layers.LayerOptionsForm,org.apache.commons.lang.StringEscapeUtils" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<%! /** The transparency percent of a stored alpha (0 to 255, -1 unset), as ApplyLayerOptionsAction stores it. */
    static String percent(int alpha) { return alpha < 0 ? "0" : String.valueOf(Math.round(100 - alpha * 100f / 255)); }
    static String zoomEnd(ZoomRange range, boolean max) { return range == null ? "" : String.valueOf(max ? range.getMax() : range.getMin()); }
    /** A field's value as the pending options hold it when pending, else as the layer has it (own). */
    static String field(boolean pending, String value, String own) { return !pending ? own : value == null ? "" : StringEscapeUtils.escapeHtml(value); } %>
<% String key = StringEscapeUtils.escapeHtml(request.getParameter("mapInstanceKey"));
   MapWrapper mapWrapper = MapStore.getMapWrapper(request.getParameter("mapInstanceKey"), session);
   Geoset geoset = mapWrapper.getWorkspace().getGeoset();
   LayerControlCommand layerControl = new LayerControlCommand();
   LayerOptionsForm pending = session.getAttribute("layerOptionsForm") == null ? new LayerOptionsForm() : (LayerOptionsForm) session.getAttribute("layerOptionsForm");
   Object style = session.getAttribute("styleOverride") != null ? session.getAttribute("styleOverride") : session.getAttribute("fontStyle"); %>
<html><head><title>layers</title></head><body>
<kms:errors basename="com.obbelio.map.tools.layers.LocalStrings"/>
<p>style chosen <img name="sampleImage" alt="none" width="30" height="30"<%= style == null ? "" : " src=\"" + request.getContextPath() + "/map.graphics.samples.StyleOverviewImage.do?w=30&amp;h=30&amp;rendition=" + URLEncoder.encode(style.toString(), "UTF-8") + "\"" %>></p>
<% for (int i = 0; i < geoset.size(); i++) {
     LayerInterface layer = geoset.layerAt(i);
     boolean mine = String.valueOf(layer.getLayerID()).equals(request.getParameter("layerID"));
     boolean display = mine && pending.getTransparency() != null, labels = mine && pending.getLabelBehavior() != null;
     String fields = "<input type=\"hidden\" name=\"mapInstanceKey\" value=\"" + key + "\"><input type=\"hidden\" name=\"layerID\" value=\"" + layer.getLayerID() + "\">";
     boolean styled = display ? pending.getStyleOverride() : "Global".equalsIgnoreCase(layer.getDisplayStatus());
     boolean zoomed = display ? pending.getDisplayZoomLayering() : layer.isZoomLayer();
     ZoomRange range = layer.getZoomRange(); %>
<form action="<%= request.getContextPath() %>/map.tools.layers.VisibleUpdate.do" method="post">
<input type="hidden" name="mapInstanceKey" value="<%= key %>"><input type="hidden" name="layerID" value="<%= layer.getLayerID() %>">
<input type="hidden" name="visible" value="<%= !layer.isVisible() %>">
<%= StringEscapeUtils.escapeHtml(layerControl.getLayerName(layer, mapWrapper)) %> <input type="submit" value="<%= layer.isVisible() ? "hide" : "show" %>"></form>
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
<% String transparency = field(display, pending.getTransparency(), percent(layer.getAlpha())), zoomMin = field(display, pending.getDisplayZoomMin(), zoomEnd(range, false)),
          zoomMax = field(display, pending.getDisplayZoomMax(), zoomEnd(range, true)); %>
<form action="<%= request.getContextPath() %>/map.tools.layers.UpdateLayerOptions.do" method="post" rel="opener"><%= fields %><input type="hidden" name="remotePage" value="DisplayOptions">
<label><input type="checkbox" name="styleOverride" value="true"<%= styled ? " checked" : "" %>> display style</label> transparency <input name="transparency" value="<%= transparency %>" size="3">
<label><input type="checkbox" name="displayZoomLayering" value="true"<%= zoomed ? " checked" : "" %>> shown from zoom</label> <input name="displayZoomMin" value="<%= zoomMin %>" size="5"> to <input name="displayZoomMax" value="<%= zoomMax %>" size="5">
<% if (labels) { %><input type="hidden" name="labelWith" value="<%= field(true, pending.getLabelWith(), "") %>"><input type="hidden" name="labelBehavior" value="<%= field(true, pending.getLabelBehavior(), "") %>"><input type="hidden" name="labelZoomLayering" value="<%= pending.getLabelZoomLayering() %>">
<input type="hidden" name="labelZoomMin" value="<%= field(true, pending.getLabelZoomMin(), "") %>"><input type="hidden" name="labelZoomMax" value="<%= field(true, pending.getLabelZoomMax(), "") %>"><input type="hidden" name="labelTransparency" value="<%= field(true, pending.getLabelTransparency(), "") %>"><% } %>
<input type="submit" name="targetPage" value="goSubmit"> <input type="submit" name="targetPage" value="goThematic"> <input type="submit" name="targetPage" value="goDisplay" formtarget="_blank"> <input type="submit" name="targetPage" value="goLabel" formtarget="_blank"></form>
<% if (layer instanceof Labelable) {
     Label label = ((Labelable) layer).getLabel();
     ZoomRange labelRange = label == null ? null : label.getZoomRange();
     String behavior = labels ? pending.getLabelBehavior() : label == null ? "horizontal" : label.getLabelFollowingPath() ? "labelFollowingPath" : label.getParallel() ? "horizontal" : "rotateWithLine"; %>
<form action="<%= request.getContextPath() %>/map.tools.layers.UpdateLayerOptions.do" method="post"><%= fields %><input type="hidden" name="remotePage" value="LabelOptions"><input type="hidden" name="targetPage" value="goSubmit">
<input type="hidden" name="styleOverride" value="<%= styled %>"><input type="hidden" name="transparency" value="<%= transparency %>">
<input type="hidden" name="displayZoomLayering" value="<%= zoomed %>"><input type="hidden" name="displayZoomMin" value="<%= zoomMin %>"><input type="hidden" name="displayZoomMax" value="<%= zoomMax %>">
labels with <input name="labelWith" value="<%= field(labels, pending.getLabelWith(), label == null || label.getWithSQL() == null ? "" : StringEscapeUtils.escapeHtml(label.getWithSQL())) %>">
<select name="labelBehavior"><option value="horizontal">horizontal</option><option value="rotateWithLine"<%= "rotateWithLine".equals(behavior) ? " selected" : "" %>>rotated with the line</option><option value="labelFollowingPath"<%= "labelFollowingPath".equals(behavior) ? " selected" : "" %>>following the line</option></select>
<label><input type="checkbox" name="labelZoomLayering" value="true"<%= (labels ? pending.getLabelZoomLayering() : labelRange != null && labelRange.isActive()) ? " checked" : "" %>> labels from zoom</label> <input name="labelZoomMin" value="<%= field(labels, pending.getLabelZoomMin(), zoomEnd(labelRange, false)) %>" size="5"> to <input name="labelZoomMax" value="<%= field(labels, pending.getLabelZoomMax(), zoomEnd(labelRange, true)) %>" size="5">
label transparency <input name="labelTransparency" value="<%= field(labels, pending.getLabelTransparency(), percent(label == null ? -1 : label.getAlpha())) %>" size="3"> <input type="submit" value="label options"></form>
<% } %>
<% if (mine && session.getAttribute("layerOptionsForm") != null) { %>
<form action="<%= request.getContextPath() %>/map.tools.layers.ApplyLayerOptions.do" method="post"><%= fields %><input type="submit" value="apply the options"></form>
<% } %>
<% } %>
<a href="<%= request.getContextPath() %>/map.navigator.InitMap.do?mapInstanceKey=<%= key %>">map</a>
</body></html>
