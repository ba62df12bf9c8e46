<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<c:forEach var="layer" items="${layers}">
<h2><c:out value="${empty layer.alias ? layer.name : layer.alias}"/></h2>
<ul><c:forEach var="feature" items="${layer.results}">
<li><c:forEach var="field" items="${feature.featureValues}" varStatus="s"><c:if test="${!s.first}">, </c:if><c:out value="${field.value}"/></c:forEach></li>
</c:forEach></ul>
</c:forEach>
</body></html>
