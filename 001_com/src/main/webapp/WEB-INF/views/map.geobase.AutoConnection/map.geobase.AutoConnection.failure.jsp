<%-- AutoConnection called with no named connection: nothing to connect to; back to the wizard's first step. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>No named connection chosen.</p>
<c:url var="back" value="/ui/base/geobase/ConnectionService.jsp"><c:param name="root" value="${sessionScope.dBconnectionProperties.root}"/><c:param name="folder" value="${sessionScope.dBconnectionProperties.folder}"/></c:url>
<p><a href="${back}">Connections</a></p>
</body></html>
