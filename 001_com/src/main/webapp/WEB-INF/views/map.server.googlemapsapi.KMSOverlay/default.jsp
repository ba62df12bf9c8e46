<%-- The project's map as an overlay of Google's maps, in the language asked: the overlay image of the place given. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html lang="<c:out value="${language}"/>"><body>
<c:if test="${not empty param.workspaceKey or not empty param.mapInstanceKey}"><p><img src="${pageContext.request.contextPath}/map.server.googlemapsapi.GetGroundOverlayImage.do?<c:out value="${pageContext.request.queryString}"/>" alt="overlay"></p></c:if>
</body></html>
