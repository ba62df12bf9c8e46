<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${title}"/></h1>
<p><c:out value="${desc}"/></p>
<p><c:out value="${date}"/></p>
<ul><c:forEach var="author" items="${authors}">
<li><c:out value="${author.firstName} ${author.lastName}"/></li>
</c:forEach></ul>
</body></html>
