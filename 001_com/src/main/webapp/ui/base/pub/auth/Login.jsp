<%-- The login form of every login context (com/obbelio/map/auth/login.properties): it posts to the
     container login, and says so when the last login failed (errorCode, set by ResolveErrorPage; errorCode=default is the plain form). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html>
<head><title>Login</title></head>
<body>
<% if (session.getAttribute("errorCode") != null || request.getParameter("errorCode") != null && !"default".equals(request.getParameter("errorCode"))) {
     session.removeAttribute("errorCode"); %>
<p class="error">Login failed.</p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
  <label>Login <input type="text" name="j_username"></label>
  <label>Password <input type="password" name="j_password"></label>
  <input type="submit" value="Login">
</form>
</body>
</html>
