<%-- The capture-XY tool: used, the target of the captured point and its host. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body><c:set var="name" value="com.obbelio.map.tools.capturexy.CaptureXYMapToolInfo"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/MapTool/${ws.key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.capturexy.CaptureXYMapToolCustomizer">
<p><label><input type="checkbox" name="use${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label></p>
<p>target <input name="capturexy.target" value="<c:out value="${ws.getProperty('com.obbelio.map.tools.capturexy.target')}"/>">
host <input name="captureXY.hostName" value="<c:out value="${ws.getProperty('captureXY.hostName')}"/>"></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
