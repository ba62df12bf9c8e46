<%-- The data import (servlet/db.imprt. commands, SaveAs): shows the step that the command names in "center" (a request
     attribute after a forward, a parameter after a redirect) and its error. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="center" value="${empty requestScope.center ? param.center : requestScope.center}"/>
<html><body>
<c:set var="message" value="${empty requestScope.errorMessage ? param.errorMessage : requestScope.errorMessage}"/>
<c:if test="${not empty message}"><c:set var="text"><fmt:bundle basename="com.obbelio.map.geobase.LocalString"><fmt:message key="${message}"/></fmt:bundle></c:set>
<p>Error: <c:out value="${fn:startsWith(text, '???') ? message : text}"/></p></c:if>
<c:if test="${not empty center}"><jsp:include page="${center}"/></c:if>
</body></html>
