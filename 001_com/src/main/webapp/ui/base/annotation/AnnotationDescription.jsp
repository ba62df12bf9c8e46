<%-- The annotation tool: the text of a note placed at the point clicked on the map. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>annotation</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/servlet/tools.annotation./CreateAnnotation">
<input type="hidden" name="mapInstanceKey" value="<c:out value="${param.mapInstanceKey}"/>">
<input type="hidden" name="mouseX" value="<c:out value="${param.mouseX}"/>"><input type="hidden" name="mouseY" value="<c:out value="${param.mouseY}"/>">
<input name="description"> <label><input type="checkbox" name="deletAll"> remove the other notes</label> <input type="submit" value="add">
</form>
</body></html>
