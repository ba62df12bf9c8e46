<%-- The select-by-point tool, which has no settings of its own. --%>
<%@ page contentType="text/html; charset=UTF-8" %><html><body>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="com.obbelio.map.tools.browse.SelectByPointMapToolInfo"/></jsp:include>
</body></html>
