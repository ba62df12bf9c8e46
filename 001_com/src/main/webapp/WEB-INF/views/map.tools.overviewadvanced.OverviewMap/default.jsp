<%-- The advanced overview: the project's map with no tool, at the map's size. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>overview</title></head><body>
<img id="map" width="${mapConfig.mapWidth}" height="${mapConfig.mapHeight}" src="${pageContext.request.contextPath}/servlet/tools.nav.server./Map?mapInstanceKey=<c:out value="${mapInstanceKey}"/>">
</body></html>
