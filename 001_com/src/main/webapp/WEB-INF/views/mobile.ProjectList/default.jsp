<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<ul>
<c:forEach var="project" items="${projects}">
<li><a href="${pageContext.request.contextPath}/map.navigator.wsnav.WSNav.do?mobile=true&amp;width=320&amp;height=480&amp;workspaceKey=<c:out value='${project.workspaceKey}'/>"><c:out value="${project.title}"/></a> <c:out value="${project.description}"/></li>
</c:forEach>
</ul>
<c:if test="${!noNextPage}"><a href="?projectListNumber=${param.projectListNumber}&amp;page=${param.page + 1}">Next</a></c:if>
</body></html>
