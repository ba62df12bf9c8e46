<%-- The metadata of a table, kept in the session under metadataKey (TableMetadata), shown again as stored (DisplayMetadata resets what was changed). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<table>
<c:forEach var="pair" items="${sessionScope[param.metadataKey].metadata.orderedKeyValuePairs}">
<tr><td><c:out value="${pair[0]}"/></td><td><c:out value="${pair[1]}"/></td></tr>
</c:forEach>
</table>
</body></html>
