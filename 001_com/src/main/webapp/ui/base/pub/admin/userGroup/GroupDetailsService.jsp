<%-- A group (parameter gpName): its members (servlet/Admin/UpdateGroupWithNewProfiles, RemoveUserFormGroup),
     roles (servlet/Admin/UpdateGroupRoles) and owners (servlet/Admin/AddGroupOwners, RemoveGroupOwner). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.security.*,com.obbelio.acl.AclFactory,com.obbelio.map.db.StatsDataSource,java.security.acl.AclEntry,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
Group group = Group.findGroup(request.getParameter("gpName"));
pageContext.setAttribute("group", group);
if (group != null) {
  pageContext.setAttribute("members", group.getProfiles());
  List<String> owners = new ArrayList<String>();
  for (Enumeration e = AclFactory.get(StatsDataSource.getDataSource(), "pnsGroupsAcl", "groupName", group.getName()).entries(); e.hasMoreElements();) {
    AclEntry entry = (AclEntry) e.nextElement();
    if (entry.checkPermission(Permissions.OWNER)) owners.add(entry.getPrincipal().getName());
  }
  pageContext.setAttribute("owners", owners);
}
%><c:set var="base" value="${pageContext.request.contextPath}"/>
<html><body>
<p><a href="GroupService.jsp">Groups</a></p>
<c:if test="${param.error == 'ok'}"><p class="success">The change is made.</p></c:if>
<c:if test="${param.error == 'fail'}"><p class="error">The change is not made.</p></c:if>
<c:choose><c:when test="${empty group}"><p class="error">No group <c:out value="${param.gpName}"/>.</p></c:when><c:otherwise>
<h1><c:out value="${group.name}"/></h1>
<h2>Members</h2>
<ul><c:forEach var="m" items="${members}">
<li><a href="UserDetailsService.jsp?profile=<c:out value='${m}'/>"><c:out value="${m}"/></a>
<a href="${base}/servlet/Admin/RemoveUserFormGroup?destinationUrl=/ui/base/pub/admin/userGroup/GroupDetailsService.jsp&amp;userLogin=<c:out value='${m}'/>&amp;groupName=<c:out value='${group.name}'/>">Remove</a></li>
</c:forEach></ul>
<kms:selectUser action="${base}/servlet/Admin/UpdateGroupWithNewProfiles?groupName=${group.name}"/>
<h2>Roles</h2>
<form method="post" action="${base}/servlet/Admin/UpdateGroupRoles"><input type="hidden" name="groupName" value="<c:out value='${group.name}'/>">
<kms:roles/>
<input type="submit" value="Save"></form>
<h2>Owners</h2>
<ul><c:forEach var="o" items="${owners}">
<li><c:out value="${o}"/> <a href="${base}/servlet/Admin/RemoveGroupOwner?groupName=<c:out value='${group.name}'/>&amp;ownerLogin=<c:out value='${o}'/>">Remove</a></li>
</c:forEach></ul>
<kms:addAccess name="ownersForm" permissions="owner" action="${base}/servlet/Admin/AddGroupOwners?groupName=${group.name}"/>
</c:otherwise></c:choose>
</body></html>
