<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p><a href="<c:out value='${homeLink.url}'/>"><c:out value="${homeLink.label}"/></a></p>
<c:set var="menuItems" value="${menuElements}" scope="request"/>
<jsp:include page="items.jsp"/>
</body></html>
