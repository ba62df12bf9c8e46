<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<form action="${pageContext.request.contextPath}/map.log.ParseLog.do">
<input name="year" value="<c:out value='${param.year}'/>"/> <input name="month" value="<c:out value='${param.month}'/>"/> <input type="submit"/>
</form>
<table>
<tr><th>User</th><th>Sessions</th><th>Hotlinks</th><th>Attachments</th></tr>
<c:forEach var="entry" items="${userLogs}">
<tr><td><c:out value="${entry.value.caller}"/></td><td><c:out value="${entry.value.openSession}"/></td><td><c:out value="${entry.value.viewHotlink}"/></td><td><c:out value="${entry.value.viewAttachment}"/></td></tr>
</c:forEach>
</table>
</body></html>
