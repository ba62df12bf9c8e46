<%-- After the navigator's logout: the way back to the project's map. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p>You are logged out.</p>
<c:if test="${not empty param.workspaceKey}"><a href="${pageContext.request.contextPath}/map.navigator.GetNavigator.do?workspaceKey=<c:out value='${param.workspaceKey}'/>">Map</a></c:if>
</body></html>
