<%-- The base navigator's legend: the image of each layer and frame that shows at this zoom. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><div id="legend">
<c:forEach var="id" items="${layerIds}" varStatus="s"><c:if test="${layersVisible[s.index]}"><img class="layer" src="${pageContext.request.contextPath}/map.navigator.wsnav.LegendImage.do?token=<c:out value="${token}"/>&amp;layerId=${id}"></c:if></c:forEach>
<c:forEach var="id" items="${frameIds}" varStatus="s"><c:if test="${framesVisible[s.index]}"><img class="frame" src="${pageContext.request.contextPath}/map.navigator.wsnav.LegendImage.do?token=<c:out value="${token}"/>&amp;frameId=${id}"></c:if></c:forEach>
</div></body></html>
