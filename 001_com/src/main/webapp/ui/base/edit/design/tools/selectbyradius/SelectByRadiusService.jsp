<%-- The select-by-radius tool: used, and whether it asks which of the features found to select (pop), its mode (draw the circle or enter the radius). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body><c:set var="name" value="com.obbelio.map.tools.browse.SelectByRadiusMapToolInfo"/><c:set var="tool" value="tool.${name}"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/map.tools.browse.SelectByRadiusConfiguration.do"><input type="hidden" name="workspaceKey" value="${ws.key}">
<p><label><input type="checkbox" name="use${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label>
<label><input type="checkbox" name="pop" value="pop"<c:if test="${ws.getProperty(tool.concat('.pop')) == 'pop'}"> checked</c:if>> choose among the features found</label></p>
<p>mode <label><input type="radio" name="mode" value="draw"<c:if test="${ws.getProperty(tool.concat('.mode')) != 'enter_radius'}"> checked</c:if>> draw</label>
<label><input type="radio" name="mode" value="enter_radius"<c:if test="${ws.getProperty(tool.concat('.mode')) == 'enter_radius'}"> checked</c:if>> enter the radius</label></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
