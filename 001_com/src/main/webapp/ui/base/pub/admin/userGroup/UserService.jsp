<%-- The users the caller manages (all for an administrator, the members of the groups it owns otherwise),
     a new user's form (map.security.UpdateProfile) and each user's deletion (servlet/Admin/DeleteProfile). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.security.*,java.security.Principal" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
Principal caller = (Principal) session.getAttribute("user.principal");
pageContext.setAttribute("profiles", Role.isUserInRole(caller, Role.SYSTEM_ADMINISTRATOR) ? Profile.findAll() : Profile.findByGroups(Group.findGroupsByOwner(caller)));
%><c:set var="base" value="${pageContext.request.contextPath}"/>
<html><body>
<h1>Users</h1>
<c:if test="${param.error == 'ok'}"><p class="success">The change is made.</p></c:if>
<c:if test="${param.error == 'fail'}"><p class="error">The change is not made.</p></c:if>
<table>
<c:forEach var="p" items="${profiles}">
<tr><td><a href="UserDetailsService.jsp?profile=<c:out value='${p.login}'/>"><c:out value="${p.login}"/></a></td><td><c:out value="${p.firstName} ${p.lastName}"/></td>
<td><a href="${base}/servlet/Admin/DeleteProfile?deadProfiles=<c:out value='${p.login}'/>">Delete</a></td></tr>
</c:forEach>
</table>
<h2>New user</h2>
<form method="post" action="${base}/map.security.UpdateProfile.do">
<input type="hidden" name="action" value="new">
<label>Login <input name="login"></label> <label>First name <input name="fname"></label> <label>Last name <input name="lname"></label> <label>Password <input type="password" name="password"></label>
<kms:roles/>
<input type="submit" value="Create">
</form>
</body></html>
