<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><fmt:setLocale value="${sessionScope.preferredLocale}" scope="session"/>
<html><head><title>map</title></head><body>
<div id="map" data-width="${mapConfig.mapWidth}" data-height="${mapConfig.mapHeight}">mapInstanceKey=${mapConfig.mapInstanceKey} </div>
<c:set var="base" value="${pageContext.request.contextPath}"/><c:set var="map"><c:out value="${mapConfig.mapInstanceKey}"/></c:set>
<img id="mapImage" width="${mapConfig.mapWidth}" height="${mapConfig.mapHeight}" src="${base}/servlet/tools.nav.server./Map?mapInstanceKey=${map}">
<p><a href="${base}/map.navigator.InitMap.do?mapInstanceKey=${map}">Navigator</a> <a href="${base}/ui/base/pub/edit/ProjectService.jsp?workspaceKey=<c:out value="${param.workspaceKey}"/>">Project</a></p>
<div>bounds ${mapConfig.xmin} ${mapConfig.ymin} ${mapConfig.xmax} ${mapConfig.ymax}</div>
<ul id="tools"><c:forEach var="tool" items="${mapConfig.toolItems}"><li>${tool.mapToolInfo.name}</li></c:forEach></ul>
<ul><c:forEach var="layer" items="${mapConfig.layers}"><li id="layer${layer.id}">${layer.name}</li></c:forEach></ul>
</body></html>
