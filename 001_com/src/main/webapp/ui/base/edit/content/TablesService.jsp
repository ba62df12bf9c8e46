<%-- The project's tables: each with its metadata, its own map, and the shared table it may use instead. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*,com.obbelio.map.db.RootReference,java.net.URLEncoder" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
Workspace ws = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));
String base = request.getContextPath(); %>
<html><body><h1>Tables</h1>
<kms:setLocale/><kms:error/>
<table><%
for (String name : ws.getTableNames()) {
  Table table = ws.getTable(name);
  String params = table instanceof PersistentTable ? URLEncoder.encode(RootReference.getRootDependantPathString(((PersistentTable) table).getFile().getPath()), "UTF-8") : null; %>
<tr><td><%= com.obbelio.util.StringUtil.escape(name) %></td>
<% if (params != null) { %><td><a href="<%= base %>/map.edit.struts.TableMetadata.do?params=<%= params %>">Metadata</a></td>
<td><a href="<%= base %>/servlet/Edit/ShowTable?params=<%= params %>">Show</a></td><% } %>
<td><a href="<%= base %>/servlet/Edit/UseSharedTableEditor/<%= ws.getKey() %>?params=<%= URLEncoder.encode(name, "UTF-8") %>">Use a shared table</a></td></tr><%
} %></table>
<p><a href="<%= base %>/ui/base/edit/content/ContentService.jsp?workspaceKey=<%= ws.getKey() %>">Content</a></p>
</body></html>
