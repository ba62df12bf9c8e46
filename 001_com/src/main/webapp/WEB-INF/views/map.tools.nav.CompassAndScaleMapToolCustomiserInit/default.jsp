<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Compass and scale</title></head><body>
<p>unit: ${fn:escapeXml(unitRef)}</p>
<select name="zoom_ref"><c:forEach var="ref" items="${zoomRefList}" varStatus="s"><option value="${fn:escapeXml(ref)}"<c:if test="${ref == zoomRef}"> selected</c:if>>${fn:escapeXml(ref)} (${minsRef[s.index]} - ${maxsRef[s.index]} km)</option></c:forEach></select>
</body></html>
