<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The map of a layer or table opened on its own (ShowLayer, ShowTable): its image and the navigator that opens it. --%>
<html><body>
<img id="map" src="${pageContext.request.contextPath}/servlet/tools.nav.server./Map?mapInstanceKey=<c:out value="${mapInstanceKey}"/>">
<a href="${pageContext.request.contextPath}/map.navigator.InitMap.do?mapInstanceKey=<c:out value="${mapInstanceKey}"/>">navigator</a>
</body></html>
