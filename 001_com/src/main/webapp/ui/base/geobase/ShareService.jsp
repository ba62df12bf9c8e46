<%-- Who may use a folder or table of the geobase (root, path under it, folder shown before) and what the owner may do
     with it: give users permissions (servlet/geobase./Share), change (PermissionsService.jsp) or take them away (./DeleteAccess). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.db.RootReference,com.obbelio.map.geobase.AccessListCommand,java.io.File,java.security.Principal,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
Principal principal = (Principal) session.getAttribute("user.principal");
List entries = new ArrayList();
try {
  AccessListCommand acl = new AccessListCommand();
  acl.setValue(new File(RootReference.getAbsolutePath(request.getParameter("root"), request.getParameter("path"))).getCanonicalPath());
  acl.setKey("pathName");
  acl.setTable("pnsSharedTablesAcl");
  acl.setPrincipal(principal);
  for (int i = 0; i < acl.getProfileCount(); i++) {
    if (acl.getProfile(i) != null) entries.add(new Object[] {acl.getProfile(i).getLogin(), Collections.list(acl.getProfilePermissions()[i])});
  }
  for (int i = 0; i < acl.getGroupCount(); i++) {
    entries.add(new Object[] {acl.getGroup(i).getName(), Collections.list(acl.getGroupPermissions()[i])});
  }
} catch (RuntimeException e) {
  request.setAttribute("aclError", e.getMessage());
}
request.setAttribute("entries", entries);
%><html><body><h1>Share <c:out value="${param.root}/${param.path}"/></h1>
<c:if test="${param.error == 'ok'}"><p>Done.</p></c:if>
<c:if test="${param.error != 'ok'}"><kms:setLocale/><kms:error/></c:if>
<c:if test="${not empty aclError}"><p>Error: <c:out value="${aclError}"/></p></c:if>
<form method="get" action="${pageContext.request.contextPath}/servlet/geobase./DeleteAccess">
<input type="hidden" name="root" value="<c:out value="${param.root}"/>"><input type="hidden" name="path" value="<c:out value="${param.path}"/>"><input type="hidden" name="folder" value="<c:out value="${param.folder}"/>">
<ul><c:forEach var="entry" items="${entries}"><c:url var="modify" value="/ui/base/geobase/PermissionsService.jsp"><c:param name="root" value="${param.root}"/><c:param name="path" value="${param.path}"/><c:param name="folder" value="${param.folder}"/><c:param name="principal" value="${entry[0]}"/></c:url>
<li><input type="checkbox" name="params" value="<c:out value="${entry[0]}"/>"> <a href="${modify}"><c:out value="${entry[0]}"/></a>:<c:forEach var="permission" items="${entry[1]}"> <c:out value="${permission}"/></c:forEach></li>
</c:forEach></ul><input type="checkbox" name="recurse"> with what it holds <input type="submit" value="Take away the chosen"></form>
<form method="get" action="${pageContext.request.contextPath}/servlet/geobase./Share">
<input type="hidden" name="root" value="<c:out value="${param.root}"/>"><input type="hidden" name="path" value="<c:out value="${param.path}"/>"><input type="hidden" name="folder" value="<c:out value="${param.folder}"/>">
<p>User: <input type="text" name="principals"> <input type="checkbox" name="permissions" value="use" checked> use <input type="checkbox" name="permissions" value="owner"> owner <input type="checkbox" name="permissions" value="download"> download
<input type="checkbox" name="recurse"> with what it holds <input type="submit" value="Share"></p></form>
<c:url var="back" value="/ui/base/geobase/ShowFolderService.jsp"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<p><a href="${back}">Back to the folder</a></p>
</body></html>
