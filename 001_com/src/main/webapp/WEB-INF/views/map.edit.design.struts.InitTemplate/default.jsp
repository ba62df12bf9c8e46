<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Templates</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/map.edit.design.struts.SelectTemplate.do">
<c:forEach var="template" items="${templateList}"><p><label><input type="radio" name="templateName" value="${fn:escapeXml(template)}"<c:if test="${template == templateName}"> checked</c:if>>
<img src="${pageContext.request.contextPath}/${templateRootPath}${fn:escapeXml(template)}/${templateThumbnailFilename}" alt="${fn:escapeXml(template)}"></label></p>
</c:forEach>
<p><input type="submit" value="Select"></p>
</form>
</body></html>
