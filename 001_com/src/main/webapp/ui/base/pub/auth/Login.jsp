<%-- The login form of every login context (com/obbelio/map/auth/login.properties): it posts to the
     container login, and says so when the last login failed (errorCode, set by ResolveErrorPage; errorCode=default is the plain form);
     it shows the name and password that a login tool kept in the session (j_username, j_password: the navigator's, ClientLogin),
     and drops the password from the session once shown. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><kms:setLocale/>
<html>
<head><title>Login</title></head>
<body>
<% if (session.getAttribute("errorCode") != null || request.getParameter("errorCode") != null && !"default".equals(request.getParameter("errorCode"))) {
     session.removeAttribute("errorCode"); %>
<p class="error">Login failed.</p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
  <label>Login <input type="text" name="j_username" value="<c:out value="${sessionScope.j_username}"/>"></label>
  <label>Password <input type="password" name="j_password" value="<c:out value="${sessionScope.j_password}"/>"></label>
  <input type="submit" value="Login">
</form>
<c:remove var="j_password" scope="session"/>
</body>
</html>
