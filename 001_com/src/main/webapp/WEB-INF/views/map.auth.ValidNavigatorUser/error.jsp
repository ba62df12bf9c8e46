<%-- After a login from a map tool: the user may not see the project (errorCode cantSeeProject). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html><body>
<p class="error"><c:out value="${sessionScope['user.principal'].name}"/>: <fmt:bundle basename="serverLang"><fmt:message key="error.${param.errorCode}"/></fmt:bundle></p>
</body></html>
