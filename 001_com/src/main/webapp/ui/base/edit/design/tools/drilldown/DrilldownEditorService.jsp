<%-- The drilldown tools: the tables in the drilldown with their label columns, the hierarchy's manager, and whether the tools are used. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*,com.obbelio.map.tools.drilldown.server.EditDrilldownCommand,com.obbelio.util.StringUtil,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="com.obbelio.map.tools.drilldown.client.DrilldownExpandMapToolInfo"/></jsp:include><%
Workspace ws = (Workspace) request.getAttribute("ws");
EditDrilldownCommand drilldown = new EditDrilldownCommand();
drilldown.setWorkspace(ws);
drilldown.execute();
List<LayerInterface> inDrilldown = Arrays.asList(drilldown.getTablesInDrilldown()); %>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/MapTool/${ws.key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.drilldown.DrilldownMapToolCustomizer">
<p><label><input type="checkbox" name="usecom.obbelio.map.tools.drilldown.client.DrilldownExpandMapToolInfo" value="true"<c:if test="${toolUsed}"> checked</c:if>> expand</label>
<label><input type="checkbox" name="usecom.obbelio.map.tools.drilldown.client.DrilldownContractMapToolInfo" value="true"<c:if test="${ws.getProperty('tool.com.obbelio.map.tools.drilldown.client.DrilldownContractMapToolInfo.use') == 'true'}"> checked</c:if>> contract</label></p>
<%-- the tables checked are the levels in the order of the page: the bottom layer (the widest areas) first --%>
<table><% List<LayerInterface> tables = new ArrayList<>(Arrays.asList(drilldown.getAllTables())); Collections.reverse(tables);
for (LayerInterface layer : tables) { String id = String.valueOf(layer.getLayerID()); String label = drilldown.getLabelColumn(id); %>
<tr><td><input type="checkbox" name="tableCheck" value="<%= id %>"<%= inDrilldown.contains(layer) ? " checked" : "" %>> <%= StringUtil.escape(layer.getName()) %></td>
<td><input name="layerLabelColumn<%= id %>" value="<%= label == null ? "" : StringUtil.escape(label) %>"></td></tr><% } %></table>
<c:set var="manager" value="${ws.getProperty('com.obbelio.map.tools.drilldown.server.hierarchyManager')}"/><%-- else the manager UpdateDrilldownCommand names --%>
<p>manager <input name="hierarchyManager" value="<c:out value="${empty manager ? 'com.obbelio.map.tools.drilldown.server.LocationBaseDrilldownManager' : manager}"/>"></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
