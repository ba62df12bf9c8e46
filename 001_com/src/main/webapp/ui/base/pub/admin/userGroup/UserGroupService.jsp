<%-- Users and groups: the way to the users' and the groups' lists. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html><body>
<h1>Users and groups</h1>
<ul><li><a href="UserService.jsp">Users</a></li><li><a href="GroupService.jsp">Groups</a></li></ul>
</body></html>
