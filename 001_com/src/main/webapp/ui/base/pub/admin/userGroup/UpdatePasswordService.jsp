<%-- Where LoginFilter sends a user whose password has expired: the new password (map.security.UpdatePassword). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html><body>
<h1>Change your password</h1>
<p>Your password has expired: choose a new one.</p>
<form method="post" action="${pageContext.request.contextPath}/map.security.UpdatePassword.do">
<input type="hidden" name="userLogin" value="<c:out value='${sessionScope["user.principal"].name}'/>">
<label>New password <input type="password" name="password"></label> <input type="submit" value="Change">
</form>
</body></html>
