<%-- Who may do what with the project (pnsProjectsAcl): grant, change and withdraw rights. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.acl.AclFactory,com.obbelio.map.db.StatsDataSource,com.obbelio.util.StringUtil,java.security.acl.*,java.util.*" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
String key = request.getParameter("workspaceKey");
Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(key));
Map<String, String> rights = new TreeMap<String, String>();
for (Enumeration<AclEntry> entries = acl.entries(); entries.hasMoreElements();) {
  AclEntry entry = entries.nextElement();
  for (Enumeration<Permission> permissions = entry.permissions(); permissions.hasMoreElements();) {
    String name = entry.getPrincipal().getName();
    rights.put(name, (rights.containsKey(name) ? rights.get(name) + " " : "") + permissions.nextElement());
  }
}
String action = request.getContextPath() + "/servlet/Edit/"; %>
<html><body><h1>Authorizations</h1>
<kms:setLocale/><kms:error/>
<form method="post" action="<%= action %>DeleteAccess/<%= key %>"><table><%
for (Map.Entry<String, String> right : rights.entrySet()) { %>
<tr><td><input type="checkbox" name="params" value="<%= StringUtil.escape(right.getKey()) %>"></td>
<td><a href="<%= request.getContextPath() %>/ui/base/edit/access/EditAccessService.jsp?workspaceKey=<%= key %>&amp;principal=<%= java.net.URLEncoder.encode(right.getKey(), "UTF-8") %>"><%= StringUtil.escape(right.getKey()) %></a></td>
<td><%= StringUtil.escape(right.getValue()) %></td></tr><%
} %></table><p><input type="submit" value="Withdraw"></p></form>
<form method="post" action="<%= action %>AddAccess/<%= key %>"><p><input name="principals">
<label><input type="checkbox" name="permissions" value="view"> view</label>
<label><input type="checkbox" name="permissions" value="download"> download</label>
<label><input type="checkbox" name="permissions" value="owner"> owner</label>
<input type="submit" value="Grant"></p></form>
<p><a href="<%= request.getContextPath() %>/ui/base/edit/access/AccessService.jsp?workspaceKey=<%= key %>">Deployment</a></p>
</body></html>
