<%-- The shared tables that may stand in for one of the project's tables (UseSharedTableEditorCommand). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.edit.UseSharedTableEditorCommand,com.obbelio.util.StringUtil" %><%
UseSharedTableEditorCommand cmd = (UseSharedTableEditorCommand) request.getAttribute("UseSharedTableEditorCommand");
String forwarded = (String) request.getAttribute("javax.servlet.forward.path_info"); // Edit/UseSharedTableEditor/<workspaceKey>
String key = StringUtil.escape(request.getParameter("workspaceKey") != null ? request.getParameter("workspaceKey") : forwarded.substring(forwarded.lastIndexOf('/') + 1)); %>
<html><body><h1>Use a shared table</h1>
<form method="post" action="<%= request.getContextPath() %>/servlet/Edit/SetUseSharedTable/<%= key %>">
<input type="hidden" name="name" value="<%= StringUtil.escape(request.getParameterValues("params")[0]) %>"><ul><%
for (int i = 0; i < cmd.getSharedTablesCount(); i++) {
  if (cmd.isUsable(i)) { %>
<li><label><input type="radio" name="pathname" value="<%= StringUtil.escape(cmd.getPathName(i)) %>"<%= cmd.isUsing(i) ? " checked" : "" %>> <%= StringUtil.escape(cmd.getName(i)) %></label> (<%= cmd.getReferenceCount(i) %>)</li><%
  }
} %></ul><p><input type="submit" value="Use"></p></form>
<p><a href="<%= request.getContextPath() %>/ui/base/edit/content/TablesService.jsp?workspaceKey=<%= key %>">Tables</a></p>
</body></html>
