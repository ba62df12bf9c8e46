<%-- The import's fields (the session's dataSource): the type of each, sent to DataFormSubmit. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="data" value="${sessionScope.dataSource}"/>
<form method="get" action="${pageContext.request.contextPath}/servlet/db.imprt./DataFormSubmit">
<c:if test="${not empty param.frame}"><input type="hidden" name="frame" value="<c:out value="${param.frame}"/>"><input type="hidden" name="mapInstanceKey" value="<c:out value="${param.mapInstanceKey}"/>"></c:if>
<table><c:forEach var="name" items="${data.fieldsName}" varStatus="at"><c:set var="type" value="${data.fieldsType[at.index].simpleName}"/>
<tr><td><c:out value="${name}"/></td><td><select name="fieldType${at.index}"><option value="STRING">text</option>
<option value="INTEGER"<c:if test="${type == 'Integer'}"> selected</c:if>>integer</option><option value="DOUBLE"<c:if test="${type == 'Double'}"> selected</c:if>>decimal</option></select></td></tr>
</c:forEach></table>
<input type="submit" value="Next"></form>
