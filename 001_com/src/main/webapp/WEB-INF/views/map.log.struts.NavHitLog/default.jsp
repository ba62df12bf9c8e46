<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<table>
<tr><th>Group</th><th>Year</th><th>Month</th><th>Project</th><th>Total</th><th>Embedded</th><th>Console</th></tr>
<c:forEach var="hit" items="${navHitBeans}">
<tr><td><c:out value="${hit.group}"/></td><td><c:out value="${hit.year}"/></td><td><c:out value="${hit.month}"/></td><td><c:out value="${hit.workspace}"/></td><td><c:out value="${hit.total}"/></td><td><c:out value="${hit.embed}"/></td><td><c:out value="${hit.console}"/></td></tr>
</c:forEach>
</table>
</body></html>
