<%-- The project's design: map properties, layers' display, templates, models and tools. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><h1>Design</h1><c:set var="key"><c:out value="${param.workspaceKey}"/></c:set><c:set var="base" value="${pageContext.request.contextPath}"/>
<ul><li><a href="${base}/ui/base/edit/design/MapPropertiesService.jsp?workspaceKey=${key}">Map properties</a></li>
<li><a href="${base}/map.tools.display.layerDisplayConfigAction.do?workspaceKey=${key}">Layers display</a></li>
<li><a href="${base}/ui/base/author/edit/design/InitTemplate.do?workspaceKey=${key}">Templates</a></li>
<li><a href="${base}/ui/base/edit/design/ModelsService.jsp?workspaceKey=${key}">Models</a></li>
<li><a href="${base}/ui/base/author/edit/design/tools/initToolsDesign.do?workspaceKey=${key}">Tools</a></li>
<li><a href="${base}/ui/base/edit/design/tools/ToolsService.jsp?workspaceKey=${key}">Navigator</a></li></ul>
<p><a href="${base}/ui/base/pub/edit/ProjectService.jsp?workspaceKey=${key}">Project</a></p>
</body></html>
