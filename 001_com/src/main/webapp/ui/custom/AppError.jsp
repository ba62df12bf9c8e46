<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p class="error"><c:out value="${param.error}"/></p>
<p><c:out value="${param.errorMessage}"/></p>
</body></html>
