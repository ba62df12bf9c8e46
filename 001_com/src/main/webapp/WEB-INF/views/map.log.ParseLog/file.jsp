<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>No operations log for <c:out value="${param.year}-${param.month}"/>.</p></body></html>
