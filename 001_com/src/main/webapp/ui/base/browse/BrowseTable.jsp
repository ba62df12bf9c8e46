<%-- The browse tool: the map's layers, each opening its table. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.LayerInterface,com.obbelio.map.tools.browse.server.GetTableNameCommand,org.apache.commons.lang.StringEscapeUtils" %>
<% GetTableNameCommand manager = (GetTableNameCommand) request.getAttribute("manager"); %>
<ul><% for (LayerInterface li : manager.getLayers()) { %>
<li><a href="<%= request.getContextPath() %>/servlet/tools.browse.server./Browse?mapInstanceKey=<%= StringEscapeUtils.escapeHtml(manager.getMapInstanceKey()) %>&amp;layerID=<%= li.getLayerID() %>"><%= StringEscapeUtils.escapeHtml(li.getName()) %></a></li>
<% } %></ul>
