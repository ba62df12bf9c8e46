<%-- The annotation tool: whether it is used, its symbol and its text's font (those the project's map uses: the map's defaults where the project stores none). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.server.MapWrapper" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<c:set var="name" value="com.obbelio.map.tools.annotation.AnnotationMapToolInfo"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<c:set var="symbol" value="${ws.getProperty('annotationTool.symbol', MapWrapper.ANNOTATION_SYMBOL)}"/><c:set var="font" value="${ws.getProperty('annotationTool.text.font', MapWrapper.ANNOTATION_FONT)}"/>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/UpdateAnnotation/${ws.key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.annotation.AnnotationMapToolCustomizer">
<p><label><input type="checkbox" name="use${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label></p>
<p>symbol <input name="annotationTool.symbol" value="<c:out value="${symbol}"/>">
font <input name="annotationTool.text.font" value="<c:out value="${font}"/>"></p>
<p><input type="submit" value="Save"></p></form>
<c:url var="styles" value="/ui/base/edit/design/tools/annotation/AnnotationStyle.jsp"><c:param name="workspaceKey" value="${ws.key}"/><c:param name="symbol" value="${symbol}"/><c:param name="font" value="${font}"/></c:url>
<p><a href="<c:out value="${styles}"/>">Styles</a></p>
</body></html>
