<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<h1><c:out value="${project.title}"/></h1>
<p class="author"><c:out value="${project.auteur}"/></p>
<p class="description"><c:out value="${project.description}"/></p>
<p class="created">${project.creationDate}</p>
</body></html>
