<%-- The publisher's last page: the project is published (or its title set), with its links. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<p>Published.</p><c:set var="key"><c:out value="${param.workspaceKey}"/></c:set>
<c:if test="${not empty key}"><p><a href="${pageContext.request.contextPath}/servlet/publisher.server./ShowFrameSet?workspaceKey=${key}">The project</a></p></c:if>
<p><a href="${pageContext.request.contextPath}/ui/base/pub/projects/projectList.do">Projects</a></p>
