<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<form method="post" action="${pageContext.request.contextPath}/map.server.geocoder.struts.UpdateServer.do">
<c:set var="server" value="${sessionScope.mapMarkerForm.mapMarkerServer}"/>
<p>Id: <c:out value="${server.serverId}"/></p>
<p>Name: <input name="serverName" value="<c:out value='${server.serverName}'/>"/></p>
<p>URL: <input name="serverURL" value="<c:out value='${server.serverURL}'/>"/></p>
<p>Maximum candidates: <input name="maxCandidate" value="<c:out value='${server.maxCandidate}'/>"/></p>
<input type="submit"/>
</form>
</body></html>
