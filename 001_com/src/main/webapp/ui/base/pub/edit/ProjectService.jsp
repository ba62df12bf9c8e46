<%-- The project's page: its title and description, its map, and the console's parts for its owner. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
pageContext.setAttribute("ws", ServerWorkspaceFactory.get(request.getParameter("workspaceKey"))); %>
<html><head><title><c:out value="${ws.title}"/></title></head><body>
<h1><c:out value="${ws.title}"/></h1><p><c:out value="${ws.description}"/></p>
<kms:setLocale/><kms:error/>
<c:set var="key" value="${ws.key}"/><c:set var="base" value="${pageContext.request.contextPath}"/>
<ul><li><a href="${base}/map.navigator.wsnav.WSNav.do?workspaceKey=${key}&amp;size=medium">Map</a></li>
<li><a href="${base}/ui/base/edit/MetadataService.jsp?workspaceKey=${key}">Metadata</a></li>
<li><a href="${base}/ui/base/pub/edit/attachments/Attachments.jsp?workspaceKey=${key}">Attachments</a></li>
<li><a href="${base}/ui/base/edit/content/ContentService.jsp?workspaceKey=${key}">Content</a></li>
<li><a href="${base}/ui/base/edit/design/DesignService.jsp?workspaceKey=${key}">Design</a></li>
<li><a href="${base}/ui/base/edit/access/AccessService.jsp?workspaceKey=${key}">Deployment</a></li>
<li><a href="${base}/ui/base/author/session/SessionInfoService.jsp?workspaceKey=${key}">Sessions</a></li></ul>
<form method="post" action="${base}/servlet/Edit/DeleteWorkspace/${key}"><input type="submit" value="Delete the project"></form>
</body></html>
