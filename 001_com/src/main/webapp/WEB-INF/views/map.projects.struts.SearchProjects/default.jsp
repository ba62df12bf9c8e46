<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<p class="count">${resultsOption.count}</p>
<ul class="projects"><c:if test="${resultsOption.count > 0}"><c:forEach var="p" items="${resultsOption.pageResult}"><li id="${p.key}"><c:out value="${p.title}"/> | <c:out value="${p.auteur}"/> | <c:out value="${p.description}"/></li></c:forEach></c:if></ul>
</body></html>
