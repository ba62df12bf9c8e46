<%-- The add layer tool: a table named like the map's selection was added, and the selection took another name. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p id="done">The layers were added; the selection is now named <c:out value="${newName}"/>.</p>
<a href="${pageContext.request.contextPath}/map.navigator.InitMap.do?mapInstanceKey=<c:out value="${param.mapInstanceKey}"/>">map</a></body></html>
