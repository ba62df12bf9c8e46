<%-- The named views of the project (named_view.N.*): changed, deleted (conserver.N) or added, and whether
     the tool (tool, by default the named views) is used; the find tool's page shows the same list. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<c:set var="name" value="${empty param.tool ? 'com.obbelio.map.tools.nv.NameViewMapToolInfo' : param.tool}"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include><%
Workspace ws = (Workspace) request.getAttribute("ws");
List<String[]> views = new ArrayList<String[]>();
for (int i = 1; ws.getProperty("named_view." + i + ".description") != null; i++) {
  views.add(new String[] {"named_view." + i, "conserver." + i, ws.getProperty("named_view." + i + ".description"), ws.getProperty("named_view." + i + ".longitude"),
      ws.getProperty("named_view." + i + ".latitude"), ws.getProperty("named_view." + i + ".zoom")});
}
views.add(new String[] {"named_view." + (views.size() + 1), null, "", "", "", ""});
pageContext.setAttribute("views", views); %>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/MapTool/${ws.key}">
<input type="hidden" name="customizer" value="<c:out value="${empty param.customizer ? 'com.obbelio.map.tools.nv.NameViewMapToolCustomizer' : param.customizer}"/>">
<input type="hidden" name="mode" value="manual"><p><label><input type="checkbox" name="use${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label>
<c:if test="${empty param.tool}"><label><input type="checkbox" name="usecom.obbelio.map.tools.nv.CaptureNameViewMapToolInfo" value="true"<c:if test="${ws.getProperty('tool.com.obbelio.map.tools.nv.CaptureNameViewMapToolInfo.use') == 'true'}"> checked</c:if>> capture</label></c:if></p>
<table><c:forEach var="view" items="${views}"><tr><td><c:if test="${not empty view[1]}"><input type="checkbox" name="${view[1]}"></c:if></td>
<td><input name="${view[0]}.description" value="<c:out value="${view[2]}"/>"></td><td><input name="${view[0]}.longitude" value="<c:out value="${view[3]}"/>"></td>
<td><input name="${view[0]}.latitude" value="<c:out value="${view[4]}"/>"></td><td><input name="${view[0]}.zoom" value="<c:out value="${view[5]}"/>"></td></tr></c:forEach></table>
<p><button name="deleteEvent" value="false">Save</button> <button name="deleteEvent" value="true">Delete the checked views</button></p></form>
<%-- the import in a window of its own, whose answer calls hack(status) here: this page again, saying how it went --%>
<c:url var="self" value="/ui/base/edit/design/tools/nv/NameViewEditorService.jsp"><c:param name="workspaceKey" value="${ws.key}"/></c:url>
<script>function hack(status) { location.href = "${self}&error=" + encodeURIComponent(status); }</script>
<p><a href="${pageContext.request.contextPath}/map.tools.nv.ImportSetup.do?workspaceKey=${ws.key}" target="_blank" rel="opener">import</a></p>
</body></html>
