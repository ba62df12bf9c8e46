<%-- The zoom tools: whether the zoom-in tool is used, and its behaviour. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body><c:set var="name" value="com.obbelio.map.tools.nav.client.ZoomInMapToolInfo"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/MapTool"><input type="hidden" name="workspaceKey" value="${ws.key}">
<input type="hidden" name="customizer" value="com.obbelio.map.tools.nav.ToolsCustomizer">
<p><label><input type="checkbox" name="use${name}"<c:if test="${toolUsed}"> checked</c:if>> use</label>
behaviour <input name="behavior${name}" value="<c:out value="${ws.getProperty('com.obbelio.map.tools.nav.ZoomInMapTool.behavior')}"/>"></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
