<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Info tool</title></head><body><c:set var="p" value="com.obbelio.map.tools.info.client.InfoMapToolInfo"/>
<jsp:include page="/ui/base/edit/design/tools/ToolUse.jsp"><jsp:param name="tool" value="${p}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/MapTool/${ws.key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.info.InfoMapToolCustomizer">
<p><label><input type="checkbox" name="info.use" ${infobean.use}> use</label> <label><input type="checkbox" name="${p}.hide" ${infobean.hide}> hide</label>
<label><input type="checkbox" name="${p}.tooltip" ${infobean.tooltip}> tooltip</label> <label><input type="checkbox" name="${p}.window" ${infobean.window}> window</label></p>
<p><label><input type="checkbox" name="${p}.window.resizable" ${infobean.resizable}> resizable</label> <label><input type="checkbox" name="${p}.window.popup" ${infobean.popup}> popup</label>
<label><input type="checkbox" name="${p}.window.fields" ${infobean.fields}> fields</label> <label><input type="checkbox" name="${p}.window.zoomto" ${infobean.zoomto}> zoom to</label>
<label><input type="checkbox" name="${p}.window.editable" ${infobean.editable}> editable</label></p>
<p>size <select name="${p}.window.size"><c:forTokens var="size" items="small,large,custom" delims=","><option<c:if test="${size == infobean.size}"> selected</c:if>>${size}</option></c:forTokens></select>
<input name="${p}.window.size.custom.width" value="${fn:escapeXml(infobean.size_width)}"> x <input name="${p}.window.size.custom.height" value="${fn:escapeXml(infobean.size_height)}"></p>
<p>format <input name="${p}.window.format" value="${fn:escapeXml(infobean.format)}"> align <input name="${p}.window.align" value="${fn:escapeXml(infobean.align)}">
url <input name="${p}.window.url" value="${fn:escapeXml(infobean.url)}"></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
