<%-- The hot link tool's tooltips: the layer, its text and address fields, and how many at once. --%>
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
</body></html>
