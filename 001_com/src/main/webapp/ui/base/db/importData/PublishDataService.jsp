<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p>Import data: <c:out value="${param.center}"/></p>
<c:if test="${not empty param.errorMessage}"><p>Error: <c:out value="${param.errorMessage}"/></p></c:if>
<c:if test="${not empty requestScope.errorMessage}"><p>Error: <c:out value="${requestScope.errorMessage}"/></p></c:if>
</body></html>
