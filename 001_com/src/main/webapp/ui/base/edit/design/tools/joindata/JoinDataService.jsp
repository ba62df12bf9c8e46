<%-- The join-data tool: the geographic tables that its form offers (the project's join.geo.tables, '|'-joined native pathnames),
     shown as paths of the geobase; one added through the file dialog (AddTableFileDialog, then AddTable), the checked removed (RemoveTable). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.Workspace,com.obbelio.map.db.RootReference,com.obbelio.util.StringUtil,java.util.Locale" %><html><body>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="com.obbelio.map.tools.joindata.JoinDataMapToolInfo"/></jsp:include><%
String tables = ((Workspace) request.getAttribute("ws")).getProperty("join.geo.tables"); %>
<form method="post" action="${pageContext.request.contextPath}/map.tools.joindata.struts.RemoveTable.do"><input type="hidden" name="workspaceKey" value="${ws.key}">
<ul><% for (String table : tables == null || tables.isEmpty() ? new String[0] : tables.split("\\|")) {
String path = StringUtil.escape(RootReference.getRootDependantPathString(table, (Locale) session.getAttribute("preferredLocale"))); %>
<li><label><input type="checkbox" name="tables" value="<%= path %>"> <%= path %></label></li><% } %></ul>
<p><input type="submit" value="Remove"></p></form>
<p><a href="${pageContext.request.contextPath}/map.tools.joindata.struts.AddTableFileDialog.do?workspaceKey=${ws.key}">Add a table</a></p>
</body></html>
