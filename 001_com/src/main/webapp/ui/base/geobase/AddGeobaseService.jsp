<%-- Adds a folder of the server as a root of the geobase (servlet/geobase./AddGeobase), and tells why it was refused. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><h1>Add a root</h1>
<c:if test="${not empty param.error}"><p>Error: <c:out value="${param.error}"/> <c:out value="${param.errorMessage}"/></p></c:if>
<form method="get" action="${pageContext.request.contextPath}/servlet/geobase./AddGeobase">
<p>Name: <input type="text" name="description"></p>
<p>Folder on the server: <input type="text" name="pathname"></p>
<input type="submit" value="Add"></form>
<p><a href="${pageContext.request.contextPath}/ui/base/geobase/GeobaseService.jsp">Geobase</a></p>
</body></html>
