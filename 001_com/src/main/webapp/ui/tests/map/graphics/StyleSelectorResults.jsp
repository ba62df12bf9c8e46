<%-- The end of the style selector's try-out (map.graphics.StyleSelectorTestInit): the styles kept under its sequenceid. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Style</title></head><body><dl id="styles"><c:forEach var="kind" items="brush,pen,symbol,font"><c:set var="key" value="${param.sequenceid}_${kind}"/>
<c:if test="${sessionScope[key] != null}"><dt>${kind}</dt><dd><c:out value="${sessionScope[key]}"/></dd></c:if></c:forEach></dl></body></html>
