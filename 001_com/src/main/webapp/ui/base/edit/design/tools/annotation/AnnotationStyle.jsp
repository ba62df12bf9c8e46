<%-- The annotation tool's styles after the style selector (ResumeStyle): the symbol and the font, changed again in the selector
     (ModifyStyle) or saved as the tool's settings (UpdateAnnotation, which keeps whether the tool is used). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<c:set var="name" value="com.obbelio.map.tools.annotation.AnnotationMapToolInfo"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/map.tools.annotation.ModifyStyle.do"><input type="hidden" name="workspaceKey" value="<c:out value="${param.workspaceKey}"/>"/>
<input name="symbol" value="<c:out value="${param.symbol}"/>"/><input name="font" value="<c:out value="${param.font}"/>"/>
<button name="annotationAction" value="symbol">Symbol</button><button name="annotationAction" value="font">Font</button></form>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/UpdateAnnotation/${ws.key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.annotation.AnnotationMapToolCustomizer">
<input type="hidden" name="use${name}" value="${toolUsed}"><input type="hidden" name="annotationTool.symbol" value="<c:out value="${param.symbol}"/>">
<input type="hidden" name="annotationTool.text.font" value="<c:out value="${param.font}"/>"><input type="submit" value="Save"></form>
</body></html>
