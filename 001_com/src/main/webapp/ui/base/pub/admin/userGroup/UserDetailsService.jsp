<%-- A user (parameter profile): names and roles (map.security.UpdateProfile), password
     (map.security.UpdatePassword), groups (servlet/Admin/UpdateProfileAndGroup, RemoveUserFormGroup). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.security.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
pageContext.setAttribute("profile", Profile.findByLogin(request.getParameter("profile")));
pageContext.setAttribute("groups", Group.findByMembersLogin(request.getParameter("profile")));
%><c:set var="base" value="${pageContext.request.contextPath}"/>
<html><body>
<p><a href="UserService.jsp">Users</a></p>
<c:if test="${param.error == 'ok'}"><p class="success">The change is made.</p></c:if>
<c:if test="${param.error == 'fail'}"><p class="error">The change is not made.</p></c:if>
<c:choose><c:when test="${empty profile}"><p class="error">No user <c:out value="${param.profile}"/>.</p></c:when><c:otherwise>
<h1><c:out value="${profile.login}"/></h1>
<form method="post" action="${base}/map.security.UpdateProfile.do">
<input type="hidden" name="action" value="update"><input type="hidden" name="login" value="<c:out value='${profile.login}'/>">
<label>First name <input name="fname" value="<c:out value='${profile.firstName}'/>"></label> <label>Last name <input name="lname" value="<c:out value='${profile.lastName}'/>"></label>
<kms:roles/>
<input type="submit" value="Save">
</form>
<h2>Password</h2>
<form method="post" action="${base}/map.security.UpdatePassword.do">
<input type="hidden" name="refererPage" value="UserDetailsService"><input type="hidden" name="login" value="<c:out value='${profile.login}'/>">
<label>New password <input type="password" name="pw"></label> <input type="submit" value="Change">
</form>
<h2>Groups</h2>
<ul><c:forEach var="g" items="${groups}">
<li><a href="GroupDetailsService.jsp?gpName=<c:out value='${g.name}'/>"><c:out value="${g.name}"/></a>
<a href="${base}/servlet/Admin/RemoveUserFormGroup?destinationUrl=/ui/base/pub/admin/userGroup/UserDetailsService.jsp&amp;userLogin=<c:out value='${profile.login}'/>&amp;groupName=<c:out value='${g.name}'/>">Remove</a></li>
</c:forEach></ul>
<kms:selectGroups name="groupsForm" action="${base}/servlet/Admin/UpdateProfileAndGroup?userLogin=${profile.login}"/>
</c:otherwise></c:choose>
</body></html>
