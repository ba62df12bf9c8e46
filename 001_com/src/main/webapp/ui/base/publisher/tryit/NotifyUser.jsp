<%-- The mail to a new trial user: the login and password of the account. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<p>Login: <c:out value="${param.login}"/></p><p>Password: <c:out value="${param.password}"/></p>
</body></html>
