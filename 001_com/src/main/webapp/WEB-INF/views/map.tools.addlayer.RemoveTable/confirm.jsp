<%-- The add layer tool: the layers that removing the tables chosen takes away, to confirm. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><ul><c:forEach var="layer" items="${layersToRemove}"><li><c:out value="${layer}"/></li></c:forEach></ul>
<form method="post" action="${pageContext.request.contextPath}/map.tools.addlayer.RemoveTable.do"><input type="hidden" name="mapInstanceKey" value="<c:out value="${param.mapInstanceKey}"/>">
<c:forEach var="table" items="${paramValues.table}"><input type="hidden" name="table" value="<c:out value="${table}"/>"></c:forEach>
<input type="hidden" name="confirmed" value="true"><input type="submit" value="remove"></form></body></html>
