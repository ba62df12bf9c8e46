<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>Table created: <c:out value="${sessionScope.dBconnectionProperties.newMapInfoFileName}"/>.TAB</p></body></html>
