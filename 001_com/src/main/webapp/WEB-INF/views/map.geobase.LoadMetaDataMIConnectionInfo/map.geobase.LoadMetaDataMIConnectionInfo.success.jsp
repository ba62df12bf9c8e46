<%-- An existing table taken back into the wizard (dBconnectionProperties): its keys, X and Y or geometry columns, changed
     through TableProperties, then its coordinate system. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="connection" value="${sessionScope.dBconnectionProperties}"/>
<html><body><p>Table <c:out value="${connection.newMapInfoFileName}"/>: <c:out value="${connection.accessType}"/>,
<c:out value="${connection.url}"/></p>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.TableProperties.do">
<p>Keys: <c:forEach var="id" items="${connection.idcolumns}"><input type="text" name="ids" value="<c:out value="${id}"/>"> </c:forEach></p>
<p>X: <input type="text" name="xcolumn" value="<c:out value="${connection.xcolumn}"/>"> Y: <input type="text" name="ycolumn" value="<c:out value="${connection.ycolumn}"/>">
Geometry: <input type="text" name="spatial" value="<c:out value="${connection.spatialColumn}"/>"></p>
<input type="submit" value="Next"></form>
</body></html>
