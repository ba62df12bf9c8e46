<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Search tool</title></head><body>
<c:forEach var="table" items="${tables}"><p class="layer" data-id="${table[0][1]}">${fn:escapeXml(table[0][0])}:<c:forEach var="field" items="${table[1]}"> <span class="field">${fn:escapeXml(field)}</span></c:forEach></p>
</c:forEach>
</body></html>
