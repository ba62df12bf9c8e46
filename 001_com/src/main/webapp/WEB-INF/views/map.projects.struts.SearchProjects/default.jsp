<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<p class="count">${resultsOption.count}</p>
<ul class="projects"><c:forEach var="p" items="${resultsOption.pageResult}"><li id="${p.key}"><c:out value="${p.title}"/> | <c:out value="${p.auteur}"/> | <c:out value="${p.description}"/></li></c:forEach></ul>
</body></html>
