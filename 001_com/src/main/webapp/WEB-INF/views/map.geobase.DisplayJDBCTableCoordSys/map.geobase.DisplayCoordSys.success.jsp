<%-- The wizard's coordinate system step: the projections by category (projectionInfos), the table's own chosen; CoordSys writes the table. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><body><h1>Coordinate system of <c:out value="${sessionScope.dBconnectionProperties.newMapInfoFileName}"/></h1>
<c:if test="${not empty param.error}"><p>Error: <fmt:bundle basename="serverLang"><fmt:message key="${param.error}"/></fmt:bundle></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.CoordSys.do">
<select name="projectionTypes"><c:forEach var="category" items="${projectionInfos.projectionCategories}"><optgroup label="${fn:escapeXml(category.name)}"><c:forEach var="projection" items="${category.projections}">
<option value="${fn:escapeXml(projection.value)}"<c:if test="${projection == projectionInfos.projection}"> selected</c:if>>${fn:escapeXml(projection.name)}</option></c:forEach></optgroup>
</c:forEach></select>
<input type="submit" value="Create the table"></form>
</body></html>
