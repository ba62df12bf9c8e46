<%-- The mapping sessions saved on the project, each shown on its map. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.session.*,com.obbelio.util.StringUtil" %><%
String key = request.getParameter("workspaceKey"); %>
<html><body><h1>Sessions</h1><table><%
for (SessionInfo info : SessionInfoFactory.getSessionInfos(StringUtil.decode(key))) { %>
<tr><td><a href="<%= request.getContextPath() %>/map.server.EmbedShowSessionInfo.do?sessionId=<%= info.getSessionInfoId() %>"><%= StringUtil.escape(info.getName()) %></a></td>
<td><%= StringUtil.escape(info.getDescription()) %></td><td><%= info.getDateCreation() %></td><td><%= info.getDateLastAccess() %></td>
<td><a href="<%= request.getContextPath() %>/ui/base/author/session/SessionAccessService.jsp?workspaceKey=<%= key %>&amp;sessionId=<%= info.getSessionInfoId() %>">Access</a></td></tr><%
} %></table>
<p><a href="<%= request.getContextPath() %>/ui/base/pub/edit/ProjectService.jsp?workspaceKey=<%= key %>">Project</a></p>
</body></html>
