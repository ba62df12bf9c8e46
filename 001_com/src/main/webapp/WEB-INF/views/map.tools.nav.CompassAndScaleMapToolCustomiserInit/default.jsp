<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Compass and scale</title></head><body><c:set var="name" value="com.obbelio.map.tools.nav.CompassAndScaleMapToolInfo"/>
<jsp:include page="/ui/base/edit/design/tools/ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/MapTool/${ws.key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.nav.CompassAndScaleMapToolCustomizer">
<p><label><input type="checkbox" name="use${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label></p>
<p>unit: ${fn:escapeXml(unitRef)}</p>
<select name="scale"><c:if test="${empty zoomRef}"><option value="-1" selected>default</option></c:if><c:forEach var="ref" items="${zoomRefList}" varStatus="s"><option value="${fn:escapeXml(ref)}"<c:if test="${ref == zoomRef}"> selected</c:if>>${fn:escapeXml(ref)} (${minsRef[s.index]} - ${maxsRef[s.index]} km)</option></c:forEach></select>
<p><input type="submit" value="Save"></p></form>
</body></html>
