<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<c:choose>
<c:when test="${not empty sessionScope['org.apache.struts.action.ERROR']}"><p class="error">The geocoding server <c:out value="${param.serverId}"/> could not be deleted.</p><c:remove var="org.apache.struts.action.ERROR" scope="session"/></c:when>
<c:otherwise><p>The geocoding server <c:out value="${param.serverId}"/> is deleted.</p></c:otherwise>
</c:choose>
</body></html>
