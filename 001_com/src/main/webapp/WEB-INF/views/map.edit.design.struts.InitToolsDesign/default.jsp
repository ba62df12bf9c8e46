<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html><head><title>Tools design</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/map.edit.design.struts.SaveToolsDesign.do">
<input type="hidden" name="workspaceKey" value="${fn:escapeXml(param.workspaceKey)}">
<p><label><input type="radio" name="type" value="classic"<c:if test="${type == 'classic'}"> checked</c:if>> classic</label>
<label><input type="radio" name="type" value="wsnav"<c:if test="${type == 'wsnav'}"> checked</c:if>> wsnav</label></p>
<p><label><input type="checkbox" name="transparent" value="true"<c:if test="${transparent}"> checked</c:if>> transparent</label>
<input type="text" name="transparency" value="${transparency}"> base map: <fmt:bundle basename="serverLang"><fmt:message key="baseMapTiled.${errorBaseMapTiledType}"/></fmt:bundle></p>
<c:forEach var="infos" items="${infoSets}"><ul>
<c:forEach var="tool" items="${infos}"><li><label><input type="checkbox" name="tool.${tool.mapToolInfo.path}.use" value="true"<c:if test="${tool.use}"> checked</c:if>> ${fn:escapeXml(tool.mapToolInfo.displayName)}</label>
<c:if test="${tool.mapToolCustomizer != null}"><a href="${pageContext.request.contextPath}/${tool.mapToolCustomizer.JSPEditor}?workspaceKey=${fn:escapeXml(param.workspaceKey)}">customize</a></c:if></li>
</c:forEach></ul></c:forEach>
<p><input type="submit" value="Save"></p>
</form>
</body></html>
