<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title><c:out value="${mapTitle}"/></title></head><body>
<h1><c:out value="${mapTitle}"/></h1>
<div id="map" data-width="${mapConfig.mapWidth}" data-height="${mapConfig.mapHeight}" data-bounds="${mapConfig.xmin} ${mapConfig.ymin} ${mapConfig.xmax} ${mapConfig.ymax}">mapInstanceKey=<c:out value="${mapConfig.mapInstanceKey}"/></div>
<p><a href="${pageContext.request.contextPath}/ui/base/pub/mobile/home.do">Home</a></p>
</body></html>
