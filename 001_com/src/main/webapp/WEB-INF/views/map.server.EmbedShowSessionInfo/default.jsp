<%-- A saved mapping session opened on a map of its own (mapInstanceKey). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title><c:out value="${title}"/></title></head><body>
<h1><c:out value="${sessionName}"/></h1><p><c:out value="${description}"/></p>
<p><a href="${pageContext.request.contextPath}/map.do?mapInstanceKey=${mapInstanceKey}">Open the map</a></p>
</body></html>
