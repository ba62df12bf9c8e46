<%-- After the navigator's logout (InitNavigatorLogout): the way back to the project's map. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<a id="map" href="${pageContext.request.contextPath}/map.navigator.GetNavigator.do?workspaceKey=<c:out value="${param.workspaceKey}"/>">Map</a>
</body></html>
