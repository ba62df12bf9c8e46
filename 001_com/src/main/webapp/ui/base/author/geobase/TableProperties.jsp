<%-- The wizard's table step (NewTable): the columns of the chosen table (the session's helperCommand), of which the keys,
     the X and Y or the geometry column, and for a description table the fields, go to TableProperties. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="columns" value="${sessionScope.helperCommand.columns}"/>
<html><body><h1>Table <c:out value="${sessionScope.dBconnectionProperties.newMapInfoFileName}"/></h1>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.TableProperties.do">
<table><tr><th>Column</th><th>Key</th><th>Field</th></tr>
<c:forEach var="column" items="${columns}"><tr><td><c:out value="${column}"/></td>
<td><input type="checkbox" name="ids" value="<c:out value="${column}"/>"></td><td><input type="checkbox" name="selectedFields" value="<c:out value="${column}"/>"></td></tr>
</c:forEach></table>
<p>X: <select name="xcolumn"><option></option><c:forEach var="column" items="${columns}"><option><c:out value="${column}"/></option></c:forEach></select>
Y: <select name="ycolumn"><option></option><c:forEach var="column" items="${columns}"><option><c:out value="${column}"/></option></c:forEach></select>
Geometry: <select name="spatial"><option></option><c:forEach var="column" items="${columns}"><option><c:out value="${column}"/></option></c:forEach></select></p>
<input type="submit" value="Next"></form>
</body></html>
