<%-- The tables of a database connection (AutoConnection puts dbTableNameList in the session). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<ul><c:forEach var="table" items="${sessionScope.dbTableNameList}"><li><c:out value="${table}"/></li></c:forEach></ul>
</body></html>
