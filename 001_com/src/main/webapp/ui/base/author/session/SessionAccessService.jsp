<%-- Who may open a saved session (pnsSessionInfoAcl), for its owner: grant, change and withdraw rights. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.acl.*,com.obbelio.map.db.StatsDataSource,com.obbelio.util.StringUtil,java.security.acl.*,java.util.*" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
String id = StringUtil.escape(request.getParameter("sessionId"));
String key = StringUtil.escape(request.getParameter("workspaceKey"));
Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsSessionInfoAcl", "sessionInfoId", request.getParameter("sessionId"));
Map<String, String> rights = new TreeMap<String, String>();
for (Enumeration<AclEntry> entries = acl.entries(); entries.hasMoreElements();) {
  AclEntry entry = entries.nextElement();
  for (Enumeration<Permission> permissions = entry.permissions(); permissions.hasMoreElements();) {
    String name = entry.getPrincipal().getName();
    rights.put(name, (rights.containsKey(name) ? rights.get(name) + " " : "") + permissions.nextElement());
  }
}
String action = request.getContextPath() + "/map.session.ui.";
String fields = "<input type=\"hidden\" name=\"sessionId\" value=\"" + id + "\"><input type=\"hidden\" name=\"workspaceKey\" value=\"" + key + "\">"; %>
<html><body><h1>Session access</h1>
<kms:setLocale/><kms:error/><kms:errors basename="com.obbelio.map.session.LocalStrings"/>
<table><%
for (Map.Entry<String, String> right : rights.entrySet()) { String name = StringUtil.escape(right.getKey()); %>
<tr><td><%= name %></td><td><%= StringUtil.escape(right.getValue()) %></td>
<td><form method="post" action="<%= action %>ModifyAccess.do"><%= fields %><input type="hidden" name="principal" value="<%= name %>"><%
for (String permission : new String[] {"view", "owner"}) { %>
<label><input type="checkbox" name="permissions" value="<%= permission %>"<%= (" " + right.getValue() + " ").contains(" " + permission + " ") ? " checked" : "" %>> <%= permission %></label><%
} %> <input type="submit" value="Change"></form></td>
<td><form method="post" action="<%= action %>DeleteAccess.do"><%= fields %><input type="hidden" name="params" value="<%= name %>"><input type="submit" value="Withdraw"></form></td></tr><%
} %></table>
<form method="post" action="<%= action %>AddAccess.do"><%= fields %><p><input name="principals">
<label><input type="checkbox" name="permissions" value="view"> view</label>
<label><input type="checkbox" name="permissions" value="owner"> owner</label>
<input type="submit" value="Grant"></p></form>
<p><a href="<%= request.getContextPath() %>/ui/base/author/session/SessionInfoService.jsp?workspaceKey=<%= key %>">Sessions</a></p>
</body></html>
