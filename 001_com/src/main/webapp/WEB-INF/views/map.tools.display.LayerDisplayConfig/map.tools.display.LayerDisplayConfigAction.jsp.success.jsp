<%-- The layers and tools settings: for each layer, whether each tool shows it; the form saves them (ToolsLayersSave). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Layers and tools</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/map.tools.display.ToolsLayersSave.do"><input type="hidden" name="workspaceKey" value="<c:out value="${param.workspaceKey}"/>">
<table><tr><th></th><c:forEach var="info" items="${mapToolInfos}"><th><c:out value="${info.displayName}"/></th></c:forEach></tr>
<c:forEach var="item" items="${layerConfigs}"><c:if test="${item.typeString == 'LAYER' && !item.baselayer}"><tr><td><c:out value="${item.name}"/></td>
<c:forEach var="setting" items="${item.toolInfoSettings}"><td><select name="<c:out value="${setting.valueProperty}"/>"><option value="true">yes</option><option value="false"${setting.value == false ? ' selected' : ''}>no</option></select></td></c:forEach></tr></c:if></c:forEach>
</table><input type="submit" value="save"></form>
</body></html>
