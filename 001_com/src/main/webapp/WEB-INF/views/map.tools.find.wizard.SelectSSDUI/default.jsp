<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Find</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/map.tools.find.wizard.OpenFileDialog.do">
<input type="hidden" name="workspaceKey" value="${fn:escapeXml(param.workspaceKey)}">
<input type="hidden" name="type" value="${fn:escapeXml(param.type)}">
<p>${fn:escapeXml(sessionScope.selectSSD.searchElementID)}: <input type="text" name="description" value="${fn:escapeXml(sessionScope.selectSSD.description)}" readonly>
<input type="submit" value="..."></p>
</form>
<form method="post" action="${pageContext.request.contextPath}/map.tools.find.wizard.SetAndRemoveObjectSession.do">
<input type="hidden" name="workspaceKey" value="${fn:escapeXml(param.workspaceKey)}"><input type="hidden" name="type" value="${fn:escapeXml(param.type)}">
<input type="hidden" name="searchElementID" value="${fn:escapeXml(sessionScope.selectSSD.searchElementID)}">
<button name="finnish" value="false">next</button> <button name="finnish" value="true">finish</button>
</form>
</body></html>
