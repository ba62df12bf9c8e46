<%-- The rights of one principal on the project, to change. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.acl.*,com.obbelio.map.db.StatsDataSource,com.obbelio.util.StringUtil,java.security.acl.Acl" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
String key = request.getParameter("workspaceKey");
String principal = request.getParameter("principal");
Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(key)); %>
<html><body><h1><%= StringUtil.escape(principal) %></h1>
<kms:setLocale/><kms:error/>
<form method="post" action="<%= request.getContextPath() %>/servlet/Edit/ModifyAccess/<%= key %>">
<input type="hidden" name="principal" value="<%= StringUtil.escape(principal) %>"><p><%
for (String permission : new String[] {"view", "download", "owner"}) { %>
<label><input type="checkbox" name="permissions" value="<%= permission %>"<%= acl.checkPermission(new PrincipalImpl(principal), new PermissionImpl(permission)) ? " checked" : "" %>> <%= permission %></label><%
} %></p><p><input type="submit" value="Save"></p></form>
<p><a href="<%= request.getContextPath() %>/ui/base/edit/access/AuthorizationService.jsp?workspaceKey=<%= key %>">Authorizations</a></p>
</body></html>
