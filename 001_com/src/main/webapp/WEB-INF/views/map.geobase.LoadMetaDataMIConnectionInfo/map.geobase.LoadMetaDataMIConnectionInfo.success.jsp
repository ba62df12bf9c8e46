<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>Table <c:out value="${sessionScope.dBconnectionProperties.newMapInfoFileName}"/>: <c:out value="${sessionScope.dBconnectionProperties.accessType}"/>,
<c:out value="${sessionScope.dBconnectionProperties.url}"/></p></body></html>
