<%-- The overview tool: used, its size and place, and the project it shows. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body><c:set var="name" value="com.obbelio.map.tools.overview.OverviewMapToolInfo"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/UpdateOverview/${ws.key}"><input type="hidden" name="workspaceKey" value="${ws.key}">
<input type="hidden" name="customizer" value="com.obbelio.map.tools.overview.OverviewMapToolCustomizer">
<p><label><input type="checkbox" name="use${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label></p>
<p>width <input name="width" value="<c:out value="${ws.getProperty('overview.width')}"/>"> height <input name="height" value="<c:out value="${ws.getProperty('overview.height')}"/>">
offsets <input name="hoffset" value="<c:out value="${ws.getProperty('overview.hoffset')}"/>"> <input name="voffset" value="<c:out value="${ws.getProperty('overview.voffset')}"/>">
project <input name="overviewKey" value="<c:out value="${ws.getProperty('overview.key')}"/>"></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
