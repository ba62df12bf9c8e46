<%-- The refresh tool: used, the map's automatic refresh interval (empty: none) and whether its button is hidden. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body><c:set var="name" value="com.obbelio.map.tools.refresh.RefreshMapToolInfo"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/map.tools.refresh.UpdateRefreshProperties.do"><input type="hidden" name="workspaceKey" value="${ws.key}">
<p><label><input type="checkbox" name="use${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label>
interval <input name="interval" value="<c:out value="${ws.getProperty('refresh.interval')}"/>">
<label><input type="checkbox" name="hide" value="true"<c:if test="${ws.getProperty('refresh.hide') == 'true'}"> checked</c:if>> hide the button</label></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
