<%-- After a user's password is set from its page (UserDetailsService): the result and the way back. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<c:choose><c:when test="${error == 'ok'}"><p class="success">The password is changed.</p></c:when>
<c:otherwise><p class="error">The password is not changed: it is empty or was used recently.</p></c:otherwise></c:choose>
<p><a href="${pageContext.request.contextPath}/ui/base/pub/admin/userGroup/UserDetailsService.jsp?profile=<c:out value='${param.profile}'/>">Back to the user</a></p>
</body></html>
