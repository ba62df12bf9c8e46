<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Search tool</title></head><body><c:set var="name" value="com.obbelio.map.tools.search.SearchMapToolInfo"/>
<jsp:include page="/ui/base/edit/design/tools/ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<c:forEach var="table" items="${tables}"><p class="layer" data-id="${table[0][1]}">${fn:escapeXml(table[0][0])}:<c:forEach var="field" items="${table[1]}"> <span class="field">${fn:escapeXml(field)}</span></c:forEach></p>
</c:forEach>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/MapTool/${ws.key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.search.SearchMapToolCustomizer">
<p><label><input type="checkbox" name="use.${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label></p>
<p><label><input type="checkbox" name="${name}.project.use.hidden" value="true"<c:if test="${ws.getProperty('baseSearch') == 'true'}"> checked</c:if>> project</label> <label><input type="checkbox" name="${name}.project.zoom.use.hidden" value="true"<c:if test="${ws.getProperty('baseSearch.zoom.use') == 'true'}"> checked</c:if>> zoom</label>
engine <input name="${name}.project.engine" value="${fn:escapeXml(ws.getProperty('baseSearch.engine'))}">
results <input name="${name}.project.results" value="${fn:escapeXml(ws.getProperty('baseSearch.results'))}">
zoom <input name="${name}.project.zoom" value="${fn:escapeXml(ws.getProperty('baseSearch.zoom.value'))}">
zoom.unit <input name="${name}.project.zoom.unit" value="${fn:escapeXml(ws.getProperty('baseSearch.zoom.unit'))}">
icon <input name="${name}.project.icon" value="${fn:escapeXml(ws.getProperty('project.icon'))}"></p>
<p><label><input type="checkbox" name="${name}.geocoding.use.hidden" value="true"<c:if test="${ws.getProperty('geocoding') == 'true'}"> checked</c:if>> geocoding</label> <label><input type="checkbox" name="${name}.geocoding.zoom.use.hidden" value="true"<c:if test="${ws.getProperty('geocoding.zoom.use') == 'true'}"> checked</c:if>> zoom</label>
engine <input name="${name}.geocoding.engine" value="${fn:escapeXml(ws.getProperty('geocoding.engine'))}">
results <input name="${name}.geocoding.results" value="${fn:escapeXml(ws.getProperty('geocoding.results'))}">
zoom <input name="${name}.geocoding.zoom" value="${fn:escapeXml(ws.getProperty('geocoding.zoom.value'))}">
zoom.unit <input name="${name}.geocoding.zoom.unit" value="${fn:escapeXml(ws.getProperty('geocoding.zoom.unit'))}">
icon <input name="${name}.geocoding.icon" value="${fn:escapeXml(ws.getProperty('geocoding.icon'))}"></p>
<p><label><input type="checkbox" name="${name}.routing.use.hidden" value="true"<c:if test="${ws.getProperty('routing') == 'true'}"> checked</c:if>> routing</label> <label><input type="checkbox" name="${name}.routing.zoom.use.hidden" value="true"<c:if test="${ws.getProperty('routing.zoom.use') == 'true'}"> checked</c:if>> zoom</label>
engine <input name="${name}.routing.engine" value="${fn:escapeXml(ws.getProperty('routing.engine'))}">
zoom.value <input name="${name}.routing.zoom.value" value="${fn:escapeXml(ws.getProperty('routing.zoom.value'))}">
zoom.unit <input name="${name}.routing.zoom.unit" value="${fn:escapeXml(ws.getProperty('routing.zoom.unit'))}">
icon.start <input name="${name}.routing.icon.start" value="${fn:escapeXml(ws.getProperty('routing.icon.start'))}">
icon.end <input name="${name}.routing.icon.end" value="${fn:escapeXml(ws.getProperty('routing.icon.end'))}"></p>
<p><label><input type="checkbox" name="${name}.proximity.use.hidden" value="true"<c:if test="${ws.getProperty('proximity') == 'true'}"> checked</c:if>> proximity</label>
engine <input name="${name}.proximity.engine" value="${fn:escapeXml(ws.getProperty('proximity.engine'))}">
results <input name="${name}.proximity.results" value="${fn:escapeXml(ws.getProperty('proximity.results'))}">
maximumRadius <input name="${name}.proximity.maximumRadius" value="${fn:escapeXml(ws.getProperty('proximity.maximumRadius'))}">
table <input name="${name}.proximity.table" value="${fn:escapeXml(ws.getProperty('proximity.table'))}">
field <input name="${name}.proximity.field" value="${fn:escapeXml(ws.getProperty('proximity.field'))}">
icon <input name="${name}.proximity.icon" value="${fn:escapeXml(ws.getProperty('proximity.icon'))}"></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
