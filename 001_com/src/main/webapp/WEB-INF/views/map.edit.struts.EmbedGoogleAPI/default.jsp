<%-- The project's map over Google's maps: its first view there (Google's zoom level, the centre's longitude and latitude), its transparency, language and Google key. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><h1>Google Maps</h1>
<div id="map" data-zoom="${zoomlevel}" data-center="${centerx} ${centery}" data-translucidity="<c:out value="${translucidity}"/>" data-locale="<c:out value="${locale}"/>"
 data-key-type="<c:out value="${keyType}"/>" data-key="<c:out value="${keyNumber}"/>">
<p>zoom level ${zoomlevel}, centre ${centerx}, ${centery}</p><p>key (<c:out value="${keyType}"/>): <c:out value="${keyNumber}"/></p></div>
<p><a href="${pageContext.request.contextPath}/ui/base/edit/InitGoogleAPI.do?workspaceKey=<c:out value="${param.workspaceKey}"/>">Google Maps</a></p>
</body></html>
