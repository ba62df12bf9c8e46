<%-- The project's metadata: its title and description, and its full metadata. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
pageContext.setAttribute("ws", ServerWorkspaceFactory.get(request.getParameter("workspaceKey"))); %>
<html><body><h1>Metadata</h1><c:set var="base" value="${pageContext.request.contextPath}"/>
<kms:setLocale/><kms:error/>
<form method="post" action="${base}/servlet/Edit/UpdateProjectMetadata/${ws.key}">
<p><input name="title" value="<c:out value="${ws.title}"/>"></p>
<p><textarea name="description"><c:out value="${ws.description}"/></textarea></p>
<p><input type="submit" value="Save"></p></form>
<p><a href="${base}/map.edit.struts.WorkspaceMetadata.do?workspaceKey=${ws.key}">All metadata</a>
<a href="${base}/ui/base/pub/edit/ProjectService.jsp?workspaceKey=${ws.key}">Project</a></p>
</body></html>
