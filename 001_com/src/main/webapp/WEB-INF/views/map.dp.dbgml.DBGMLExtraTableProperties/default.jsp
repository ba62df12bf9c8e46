<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.CoordSys.do">
<p>Bounding box columns: <c:out value="${sessionScope.dBconnectionProperties.xMinColumn}"/>, <c:out value="${sessionScope.dBconnectionProperties.yMinColumn}"/>, <c:out value="${sessionScope.dBconnectionProperties.xMaxColumn}"/>, <c:out value="${sessionScope.dBconnectionProperties.yMaxColumn}"/></p>
<p>Coordinate system: <input name="projectionTypes"/></p>
<input type="submit"/>
</form>
</body></html>
