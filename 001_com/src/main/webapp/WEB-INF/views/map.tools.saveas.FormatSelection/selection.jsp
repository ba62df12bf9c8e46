<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Save as</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/map.tools.saveas.DownloadFile.do">
<input type="hidden" name="token" value="${fn:escapeXml(token)}">
<input type="hidden" name="transparent" value="${fn:escapeXml(transparent)}">
<input type="hidden" name="transparency" value="${fn:escapeXml(transparency)}">
<input type="hidden" name="maptype" value="${fn:escapeXml(maptype)}">
<input type="hidden" name="basemap" value="${fn:escapeXml(basemap)}">
<c:forEach var="format" items="${formatAvailable}">
<p><label><input type="radio" name="formatSelectedPropertyKey" value="${format.propertyKey}"<c:if test="${format == projectDefaultFormat}"> checked</c:if>> ${format.extension}</label></p>
</c:forEach>
<p><input type="submit" value="Save"></p>
</form>
</body></html>
