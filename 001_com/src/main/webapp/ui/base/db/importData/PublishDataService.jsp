<%-- The data import (servlet/db.imprt. commands, SaveAs): shows the step that the command names in "center" (a request
     attribute after a forward, a parameter after a redirect) and its error. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="center" value="${empty requestScope.center ? param.center : requestScope.center}"/>
<html><body>
<c:if test="${not empty param.errorMessage}"><p>Error: <c:out value="${param.errorMessage}"/></p></c:if>
<c:if test="${not empty requestScope.errorMessage}"><p>Error: <c:out value="${requestScope.errorMessage}"/></p></c:if>
<c:if test="${not empty center}"><jsp:include page="${center}"/></c:if>
</body></html>
