<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Version <c:out value="${version}"/></h1>
<div>${readmeContent}</div>
</body></html>
