<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<table>
<c:forEach var="pair" items="${sessionScope[requestScope.metadataKey].metadata.orderedKeyValuePairs}">
<tr><td><c:out value="${pair[0]}"/></td><td><c:out value="${pair[1]}"/></td></tr>
</c:forEach>
</table>
<c:url var="again" value="/map.metadata.struts.DisplayMetadata.do"><c:param name="metadataKey" value="${requestScope.metadataKey}"/></c:url>
<p><a href="${again}">As stored</a></p>
</body></html>
