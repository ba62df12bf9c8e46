<%-- The console's home page. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<c:set var="base" value="${pageContext.request.contextPath}"/>
<html><body>
<h1>kms</h1>
<c:choose>
<c:when test="${empty pageContext.request.userPrincipal}"><p><a href="${base}/servlet/Pub/Login">Login</a></p></c:when>
<c:otherwise><p>Welcome, <c:out value="${pageContext.request.userPrincipal.name}"/>.</p></c:otherwise>
</c:choose>
<ul>
<li><a href="${base}/ui/base/pub/projects/projectList.do">Projects</a></li>
<li><a href="${base}/ui/base/pub/admin/SystemService.jsp">System</a></li>
<li><a href="${base}/ui/base/pub/samplesws/index.jsp">Web services samples</a></li>
</ul>
</body></html>
