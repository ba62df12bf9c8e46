<%-- The file dialog's end (Accept, Cancel): what was chosen, handed to the action of the handler kept in the session under handlerId. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="handler" value="${sessionScope[param.handlerId]}"/>
<html><body>
<c:choose><c:when test="${handler.cancelled}"><p>Cancelled.</p></c:when>
<c:otherwise><p>Chosen in <c:out value="${handler.nodeList.pathname}"/>:<c:forEach var="name" items="${handler.selectedFiles}"> <c:out value="${name}"/></c:forEach></p></c:otherwise></c:choose>
<form method="post" action="<c:out value="${handler.action}"/>" target="<c:out value="${handler.target}"/>"><input type="submit" value="Continue"></form>
</body></html>
