<%-- The add layer tool: the table chosen was added to the map. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p id="done">The layer was added.</p>
<a href="${pageContext.request.contextPath}/map.navigator.InitMap.do?mapInstanceKey=<c:out value="${param.mapInstanceKey}"/>">map</a></body></html>
