<%-- An installed update: what it changed, and the way to the history. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<p>The update is installed.</p>
<p>Modified files: <c:out value="${modifiedFile}"/></p>
<p>New files: <c:out value="${newFile}"/></p>
<p>Deleted files: <c:out value="${deletedFile}"/></p>
<p>Queries executed: <c:out value="${queriesExecuted}"/></p>
<p><a href="${pageContext.request.contextPath}/ui/base/admin/maintenance/HistoryAction.do?operation=readHistory">History</a></p>
