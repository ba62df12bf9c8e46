<%-- The zoom-and-centre tool: used, shown, its mode and style sheet (ZoomAndCenterConfiguration). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body><c:set var="name" value="com.obbelio.map.tools.status.ZoomAndCenterComponentMapToolInfo"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/map.tools.status.ZoomAndCenterConfiguration.do"><input type="hidden" name="workspaceKey" value="${ws.key}">
<p><label><input type="checkbox" name="use${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label>
<label><input type="checkbox" name="show${name}" value="true"<c:if test="${ws.getProperty('tool.'.concat(name).concat('.show')) == 'true'}"> checked</c:if>> show</label></p>
<p><label><input type="radio" name="mode" value="classic"<c:if test="${ws.getProperty('tool.'.concat(name).concat('.mode')) != 'embed'}"> checked</c:if>> classic</label>
<label><input type="radio" name="mode" value="embed"<c:if test="${ws.getProperty('tool.'.concat(name).concat('.mode')) == 'embed'}"> checked</c:if>> embed</label>
style sheet <input name="cssURL" value="<c:out value="${ws.getProperty('tool.'.concat(name).concat('.cssURL'))}"/>"></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
