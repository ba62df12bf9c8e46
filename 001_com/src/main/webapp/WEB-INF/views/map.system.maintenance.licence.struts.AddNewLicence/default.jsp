<%-- The activation file's result (error: notValid or expired; infoBean). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<c:choose>
<c:when test="${error == 'notValid'}"><p class="error">The activation file is not valid: the server stays unlicensed.</p></c:when>
<c:when test="${error == 'expired'}"><p class="error">The activation file has expired: the server stays unlicensed.</p></c:when>
<c:otherwise><p class="success">The licence is installed.</p></c:otherwise>
</c:choose>
<p><a href="${pageContext.request.contextPath}/ui/base/admin/maintenance/licence/licenceService.jsp">Licence</a></p>
</body></html>
