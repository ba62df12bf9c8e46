<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Info tool</title></head><body>
<p>hide <input type="checkbox" name="hide" ${infobean.hide}> tooltip <input type="checkbox" name="tooltip" ${infobean.tooltip}>
window <input type="checkbox" name="window" ${infobean.window}> popup <input type="checkbox" name="popup" ${infobean.popup}>
zoomto <input type="checkbox" name="zoomto" ${infobean.zoomto}> editable <input type="checkbox" name="editable" ${infobean.editable}></p>
<p>size <input type="text" name="size_width" value="${fn:escapeXml(infobean.size_width)}"> x <input type="text" name="size_height" value="${fn:escapeXml(infobean.size_height)}">
format <input type="text" name="format" value="${fn:escapeXml(infobean.format)}"> url <input type="text" name="url" value="${fn:escapeXml(infobean.url)}"></p>
</body></html>
