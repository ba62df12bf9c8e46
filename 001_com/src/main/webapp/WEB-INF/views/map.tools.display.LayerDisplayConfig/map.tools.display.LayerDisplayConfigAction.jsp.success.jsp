<%-- The layers and tools settings: for each group, theme, layer and column but the base layer, its alias and whether each tool that has a setting for it shows it; the form saves them (ToolsLayersSave). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Layers and tools</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/map.tools.display.ToolsLayersSave.do"><input type="hidden" name="workspaceKey" value="<c:out value="${param.workspaceKey}"/>">
<table><tr><th></th><th>alias</th><c:forEach var="info" items="${mapToolInfos}"><th><c:out value="${info.displayName}"/></th></c:forEach></tr>
<c:forEach var="item" items="${layerConfigs}"><c:if test="${!item.baselayer}"><tr><td><c:out value="${item.name}"/></td><td><input type="text" name="<c:out value="${item.aliasPropertyForUI}"/>" value="<c:out value="${item.alias}"/>"></td>
<c:forEach var="setting" items="${item.toolInfoSettings}"><td><c:if test="${setting.value != null}"><select name="<c:out value="${setting.valueProperty}"/>"><option value="true">yes</option><option value="false"${setting.value == false ? ' selected' : ''}>no</option></select></c:if></td></c:forEach></tr></c:if></c:forEach>
</table><input type="submit" value="save"></form>
</body></html>
