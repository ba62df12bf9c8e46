<%-- The KML export tool's settings: whether the project shows it and the map's transparency (-1: none). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><h1><c:out value="${exportKmlMapToolInfo.displayName}"/></h1>
<p>used: <span id="use">${use}</span>, transparency: <span id="transparency">${transparency}</span></p></body></html>
