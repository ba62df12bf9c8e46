<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>New project</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/map.edit.CreateProject.do">
<p><input type="text" name="projectName"></p>
<select name="projectionTypes"><c:forEach var="category" items="${projectionInfos.projectionCategories}"><optgroup label="${fn:escapeXml(category.name)}"><c:forEach var="projection" items="${category.projections}">
<option value="${fn:escapeXml(projection.value)}"<c:if test="${projection == projectionInfos.projection}"> selected</c:if>>${fn:escapeXml(projection.name)}</option></c:forEach></optgroup>
</c:forEach></select>
<p><input type="submit" value="Create"></p>
</form>
</body></html>
