<%-- After a login from a map tool: the user may see the project. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p class="success">You are logged in as <c:out value="${sessionScope['user.principal'].name}"/>; go back to the map.</p>
</body></html>
