<%-- The project's content: its layers, tables and thematics. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><h1>Content</h1><c:set var="key"><c:out value="${param.workspaceKey}"/></c:set>
<ul><li><a href="${pageContext.request.contextPath}/ui/base/pub/edit/content/LayersService.jsp?workspaceKey=${key}">Layers</a></li>
<li><a href="${pageContext.request.contextPath}/ui/base/edit/content/TablesService.jsp?workspaceKey=${key}">Tables</a></li>
<li><a href="${pageContext.request.contextPath}/ui/base/edit/content/ThematicsService.jsp?workspaceKey=${key}">Thematics</a></li>
<li><a href="${pageContext.request.contextPath}/ui/base/edit/content/StatsService.jsp?workspace=${key}">Evaluation</a></li></ul>
<p><a href="${pageContext.request.contextPath}/ui/base/pub/edit/ProjectService.jsp?workspaceKey=${key}">Project</a></p>
</body></html>
