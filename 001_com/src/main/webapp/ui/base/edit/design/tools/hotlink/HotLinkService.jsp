<%-- The hot link tool's tooltips: the layer, its text and address fields, and how many at once; then each layer's hotlink and tooltip
     columns that the navigator's hotlink tool reads, and the hotlink columns added to or removed from a layer. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*,com.obbelio.util.StringUtil" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="com.obbelio.map.tools.hotlink.HotLinkMapToolInfo"/></jsp:include><%
Workspace ws = (Workspace) request.getAttribute("ws"); %>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/UpdateHotLinkToolTip/${ws.key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.hotlink.HotLinkMapToolCustomizer">
<p><label><input type="checkbox" name="usecom.obbelio.map.tools.hotlink.HotLinkMapToolInfo" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label></p>
<p><select name="tableSelect"><% for (int i = 0; i < ws.getGeoset().size(); i++) { String layer = ws.getGeoset().layerAt(i).getName(); %>
<option<%= layer.equals(ws.getProperty("hotlinktooltips.table")) ? " selected" : "" %>><%= StringUtil.escape(layer) %></option><% } %></select></p>
<p><label><input type="checkbox" name="textField" value="true"<c:if test="${not empty ws.getProperty('hotlinktooltips.textfield')}"> checked</c:if>> text</label> <input name="textFieldSelect" value="<c:out value="${ws.getProperty('hotlinktooltips.textfield')}"/>">
<label><input type="checkbox" name="urlField" value="true"<c:if test="${not empty ws.getProperty('hotlinktooltips.urlfield')}"> checked</c:if>> address</label> <input name="urlFieldSelect" value="<c:out value="${ws.getProperty('hotlinktooltips.urlfield')}"/>">
at most <input name="maxElements" value="<c:out value="${ws.getProperty('hotlinktooltips.maxElements')}"/>"></p>
<p><input type="submit" value="Save"></p></form>
<form method="post" action="${pageContext.request.contextPath}/map.tools.hotlink.UpdateHotlinkConfiguration.do"><input type="hidden" name="workspaceKey" value="${ws.key}">
<p><label><input type="checkbox" name="usecom.obbelio.map.tools.hotlink.HotLinkMapToolInfo" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label>
target <input name="hotlink.target" value="<c:out value="${ws.getProperty('com.obbelio.map.tools.hotlink.target')}"/>">
<select name="selectionType"><option>all</option><option<%= "top".equals(ws.getProperty("com.obbelio.map.tools.hotlink.selectionType")) ? " selected" : "" %>>top</option></select></p>
<% for (int i = 0; i < ws.getGeoset().size(); i++) { LayerInterface layer = ws.getGeoset().layerAt(i); if (layer instanceof TableLayer) { String id = "." + layer.getLayerID(), p = "com.obbelio.map.tools.hotlink" + id; %>
<p><%= StringUtil.escape(layer.getName()) %>: <label><input type="checkbox" name="hotlink.actif<%= id %>"<%= ws.getProperty(p + ".hotlink.enabled") != null ? " checked" : "" %>> hotlinks</label>
<input name="hotlinkFields<%= id %>" value="<%= StringUtil.escape(ws.getProperty(p + ".hotlink", "")) %>"> description <input name="description<%= id %>" value="<%= StringUtil.escape(ws.getProperty(p + ".description", "")) %>">
<label><input type="checkbox" name="tooltip.actif<%= id %>"<%= ws.getProperty(p + ".tooltip.enabled") != null ? " checked" : "" %>> tooltip</label> <input name="tooltip<%= id %>" value="<%= StringUtil.escape(ws.getProperty(p + ".tooltip", "")) %>"></p>
<% } } %>
<p><input type="submit" value="Save"></p></form>
<form method="post" action="${pageContext.request.contextPath}/map.tools.hotlink.UpdateHotlink.do"><input type="hidden" name="workspaceKey" value="${ws.key}">
<p><select name="layerID"><% for (int i = 0; i < ws.getGeoset().size(); i++) { %><option value="<%= ws.getGeoset().layerAt(i).getLayerID() %>"><%= StringUtil.escape(ws.getGeoset().layerAt(i).getName()) %></option><% } %></select>
<input name="fieldNames"> <input type="submit" name="action" value="add"> <input type="submit" name="action" value="remove"></p></form>
</body></html>
