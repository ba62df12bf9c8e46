<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<c:set var="base" value="${pageContext.request.contextPath}"/><p class="count">${resultsOption.count}</p>
<ul class="projects"><c:if test="${resultsOption.count > 0}"><c:forEach var="p" items="${resultsOption.pageResult}"><li id="${p.key}"><c:out value="${p.title}"/> | <c:out value="${p.auteur}"/> | <c:out value="${p.description}"/>
<c:if test="${p.manage}"><a href="${base}/ui/base/pub/edit/ProjectService.jsp?workspaceKey=${p.key}">Project</a></c:if> <a href="${base}/map.navigator.wsnav.WSNav.do?workspaceKey=${p.key}&amp;size=medium">Map</a>
<a href="${base}/map.projects.struts.ProjectDetail.do?workspacekey=${p.key}">Detail</a> <a href="${base}/servlet/get.server./DownloadWorkspace?workspaceKey=${p.key}">Download</a></li></c:forEach></c:if></ul>
</body></html>
