<%-- The layers and tools settings were saved (error=ok), or the caller doesn't own the project. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p id="result">${param.error == 'ok' ? 'Saved.' : 'Only the project owner may change its settings.'}</p>
<a href="${pageContext.request.contextPath}/map.tools.display.layerDisplayConfigAction.do?workspaceKey=<c:out value="${workspaceKey}"/>">Back</a></body></html>
