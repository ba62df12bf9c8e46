<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- The classic navigator: the map and, for each tool the project shows, a link to the page its tag opens (the url it joins to baseHREF);
     the tools that take a point of the map (capture XY, drill down) post the point clicked on its image. --%>
<html><head><title>map</title></head><body>
<img id="map" width="${mapConfig.mapWidth}" height="${mapConfig.mapHeight}" src="${pageContext.request.contextPath}/servlet/tools.nav.server./Map?mapInstanceKey=<c:out value="${mapInstanceKey}"/>">
<c:set var="start">baseHREF+'</c:set><c:set var="q">'</c:set>
<ul id="tools">
<c:forTokens var="list" items="navigationItems,toolItems,optionItems,otherItems" delims=","><c:forEach var="tool" items="${mapConfig[list]}">
<c:set var="url" value="${fn:substringBefore(fn:substringAfter(tool.OLControlInitObject, start), q)}"/><c:if test="${fn:startsWith(url, '/')}"><c:set var="url" value="${fn:substring(url, 1, -1)}"/></c:if>
<li><c:choose><c:when test="${tool.mapToolInfo.name == 'xy' || tool.mapToolInfo.name == 'expand'}"><%-- the point clicked on the map (x, y) --%>
<form method="post" action="${pageContext.request.contextPath}/${tool.mapToolInfo.name == 'xy' ? 'servlet/tools.capturexy.server./CaptureXYPage' : 'map.tools.drilldown.DrilldownToolBean.do'}"><input type="hidden" name="mapInstanceKey" value="<c:out value="${mapInstanceKey}"/>">
<c:out value="${tool.mapToolInfo.displayName}"/> <input type="image" src="${pageContext.request.contextPath}/servlet/tools.nav.server./Map?mapInstanceKey=<c:out value="${mapInstanceKey}"/>"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'contract'}"><a href="${pageContext.request.contextPath}/map.tools.drilldown.RollupToolBean.do?mapInstanceKey=<c:out value="${mapInstanceKey}"/>"><c:out value="${tool.mapToolInfo.displayName}"/></a></c:when>
<c:when test="${empty url}"><c:out value="${tool.mapToolInfo.displayName}"/></c:when>
<c:otherwise><c:set var="sep" value="${fn:endsWith(url, '=') ? '' : (fn:contains(url, '?') ? '&' : '?mapInstanceKey=')}"/><c:if test="${sep == '&'}"><c:set var="sep" value="&mapInstanceKey="/></c:if>
<a href="${pageContext.request.contextPath}/<c:out value="${url}${sep}${mapInstanceKey}"/>"><c:out value="${tool.mapToolInfo.displayName}"/></a></c:otherwise></c:choose></li>
</c:forEach></c:forTokens>
</ul>
</body></html>
