<%-- The overview tool: used, the ratio of its view to the map's and the project it shows (UpdateOverviewConfig). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.tools.overview.CommandDispatcher" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body><c:set var="name" value="com.obbelio.map.tools.overview.OverviewMapToolInfo"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/map.tools.overview.UpdateOverviewConfig.do"><input type="hidden" name="workspaceKey" value="${ws.key}">
<p><label><input type="checkbox" name="use${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label></p>
<p>ratio <input name="ratio" value="<c:out value="${ws.getProperty(name.concat('.ratio'), CommandDispatcher.DEFAULT_ZOOM_RATIO)}"/>">
project <input name="overviewKey" value="<c:out value="${ws.getProperty(name.concat('.key'))}"/>"></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
