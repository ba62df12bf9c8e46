<%-- After a login from a map tool: the user may not see the project (errorCode cantSeeProject). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p class="error"><c:out value="${sessionScope['user.principal'].name}"/> may not see this project (<c:out value="${param.errorCode}"/>).</p>
</body></html>
