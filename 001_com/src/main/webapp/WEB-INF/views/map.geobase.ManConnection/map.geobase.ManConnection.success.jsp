<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p>Connection: <c:out value="${sessionScope.dBconnectionProperties.url}"/> (<c:out value="${sessionScope.dBconnectionProperties['database.version']}"/>)</p>
<ul>
<c:forEach var="table" items="${sessionScope.dbTableNameList}"><li><c:out value="${table}"/></li>
</c:forEach>
</ul>
</body></html>
