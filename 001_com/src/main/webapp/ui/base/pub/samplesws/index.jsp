<%-- The samples of the SOAP services: the services' descriptions; the samples use the project WORLD, through
     the services at this server's address (session pnsURL, which WSSampleCheckFilter reads). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pnsURL" scope="session" value="${pageContext.request.scheme}://${pageContext.request.localName}:${pageContext.request.localPort}${pageContext.request.contextPath}"/>
<html><body>
<h1>Web services samples</h1>
<p>The samples call the server's SOAP services on the project WORLD, as the user admin.</p>
<ul>
<c:forEach var="service" items="SystemService,ProjectService,MappingSessionService,MapService">
<li><a href="${pageContext.request.contextPath}/services/${service}?wsdl"><c:out value="${service}"/></a></li>
</c:forEach>
</ul>
</body></html>
