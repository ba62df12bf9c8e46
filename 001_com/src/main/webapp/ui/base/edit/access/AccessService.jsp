<%-- The project's deployment: its authorizations, its embed code and Google's maps. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><h1>Deployment</h1><c:set var="key"><c:out value="${param.workspaceKey}"/></c:set><c:set var="base" value="${pageContext.request.contextPath}"/>
<ul><li><a href="${base}/ui/base/edit/access/AuthorizationService.jsp?workspaceKey=${key}">Authorizations</a></li>
<li><a href="${base}/servlet/Edit/RemoteDeployment/${key}">Embed code</a></li>
<li><a href="${base}/ui/base/edit/InitGoogleAPI.do?workspaceKey=${key}">Google Maps</a></li></ul>
<p><a href="${base}/ui/base/pub/edit/ProjectService.jsp?workspaceKey=${key}">Project</a></p>
</body></html>
