<%-- The login tool of the navigator: the user's name and password, then the server's login. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>login</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/map.tools.auth.AuthenticationLogin.do">
<input type="hidden" name="mapInstanceKey" value="<c:out value="${param.mapInstanceKey}"/>">
<label>Login <input name="j_username"></label> <label>Password <input type="password" name="j_password"></label> <input type="submit" value="Login">
</form>
</body></html>
