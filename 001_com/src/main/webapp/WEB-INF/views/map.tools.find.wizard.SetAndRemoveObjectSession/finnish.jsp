<%-- The find tool's wizard: the search was saved. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p id="done">The search was saved.</p>
<a href="${pageContext.request.contextPath}/ui/base/author/find/ToolConfigService.jsp?workspaceKey=<c:out value="${param.workspaceKey}"/>">find tool</a></body></html>
