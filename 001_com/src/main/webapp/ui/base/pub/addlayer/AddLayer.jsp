<%-- The add layer tool: a table of the geobase is added through the file dialog; the tables added are removed or a selection becomes a layer. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>add layer</title></head><body>
<a href="${pageContext.request.contextPath}/map.tools.addlayer.OpenAddTableWindow.do?mapInstanceKey=<c:out value="${param.mapInstanceKey}"/>">add a table</a>
<form action="${pageContext.request.contextPath}/map.tools.addlayer.RemoveTable.do" method="post"><input type="hidden" name="mapInstanceKey" value="<c:out value="${param.mapInstanceKey}"/>"><input type="submit" value="remove the added tables"></form>
<form action="${pageContext.request.contextPath}/map.tools.addlayer.RenameLayer.do" method="post"><input type="hidden" name="mapInstanceKey" value="<c:out value="${param.mapInstanceKey}"/>">
<input name="newName"><input type="submit" value="keep the selection as a layer"></form>
</body></html>
