<%-- The groups the caller manages (all for an administrator, its own otherwise), a new group
     (servlet/Admin/CreateGroup) and each group's deletion (servlet/Admin/DeleteGroup). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.security.*,java.security.Principal" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
Principal caller = (Principal) session.getAttribute("user.principal");
pageContext.setAttribute("groups", Role.isUserInRole(caller, Role.SYSTEM_ADMINISTRATOR) ? Group.findAll() : Group.findGroupsByOwner(caller));
%><c:set var="base" value="${pageContext.request.contextPath}"/>
<html><body>
<h1>Groups</h1>
<c:if test="${param.error == 'ok'}"><p class="success">The change is made.</p></c:if>
<c:if test="${param.error != 'ok'}"><kms:error/></c:if>
<ul><c:forEach var="g" items="${groups}">
<li><a href="GroupDetailsService.jsp?gpName=<c:out value='${g.name}'/>"><c:out value="${g.name}"/></a> <a href="${base}/servlet/Admin/DeleteGroup?gpList=<c:out value='${g.name}'/>">Delete</a></li>
</c:forEach></ul>
<form method="post" action="${base}/servlet/Admin/CreateGroup"><label>New group <input name="gpName"></label> <input type="submit" value="Create"></form>
</body></html>
