<%-- The layers dialog tool, which has no settings of its own. --%>
<%@ page contentType="text/html; charset=UTF-8" %><html><body>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo"/></jsp:include>
</body></html>
