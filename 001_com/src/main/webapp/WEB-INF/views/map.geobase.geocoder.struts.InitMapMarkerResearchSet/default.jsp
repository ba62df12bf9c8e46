<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.geocoder.struts.SaveMapMarkerResearchSet.do">
<input type="hidden" name="root" value="<c:out value='${param.root}'/>"/>
<input type="hidden" name="folder" value="<c:out value='${param.folder}'/>"/>
<p>Server: <c:forEach var="server" items="${sessionScope.mapMarkerForm.allDefinedServerList}"><c:out value="${server.label}"/> </c:forEach></p>
<p>Name: <input name="serverName" value="<c:out value='${sessionScope.mapMarkerForm.mapMarkerServer.serverName}'/>"/></p>
<p>URL: <c:out value="${sessionScope.mapMarkerForm.mapMarkerServer.serverURL}"/></p>
<p>Maximum candidates: <input name="maxCandidate" value="<c:out value='${sessionScope.mapMarkerForm.mapMarkerServer.maxCandidate}'/>"/></p>
<input type="submit"/>
</form>
</body></html>
