<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="print" value="${pageContext.request.contextPath}/map.navigator.wsnav.printMap"/>
<html><head><title>${fn:escapeXml(workspace.title)}</title></head><body onload="window.print()">
<h1>${fn:escapeXml(workspace.title)}</h1>
<p><img id="map" src="${print}.PrintMapImage.do?token=${fn:escapeXml(token)}&amp;maptype=${fn:escapeXml(maptype)}&amp;basemap=${fn:escapeXml(basemap)}&amp;transparency=0" alt="map"></p>
<p>${fn:escapeXml(workspace.description)}</p>
<div id="legends">
<c:forEach var="id" items="${layerIds}"><img src="${print}.printMap.do?token=${fn:escapeXml(token)}&amp;layerId=${id}" alt="legend"> </c:forEach>
<c:forEach var="id" items="${frameIds}"><img src="${print}.printMap.do?token=${fn:escapeXml(token)}&amp;frameId=${id}" alt="legend"> </c:forEach>
</div>
</body></html>
