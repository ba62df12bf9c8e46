<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><body>
<p>Server: <c:forEach var="server" items="${sessionScope.mapMarkerForm.allDefinedServerList}"><c:url var="choose" value="/map.geobase.geocoder.struts.InitMapMarkerResearchSet.do"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/><c:param name="uiAction" value="new"/><c:param name="serverName" value="${server.value}"/></c:url><a href="${choose}"><c:out value="${server.label}"/></a> </c:forEach></p>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.geocoder.struts.SaveMapMarkerResearchSet.do">
<input type="hidden" name="root" value="<c:out value='${param.root}'/>"/>
<input type="hidden" name="folder" value="<c:out value='${param.folder}'/>"/>
<p>Name: <input name="serverName" value="<c:out value='${sessionScope.mapMarkerForm.mapMarkerServer.serverName}'/>"/></p>
<p>URL: <c:out value="${sessionScope.mapMarkerForm.mapMarkerServer.serverURL}"/></p>
<p>Maximum candidates: <input name="maxCandidate" value="<c:out value='${sessionScope.mapMarkerForm.mapMarkerServer.maxCandidate}'/>"/></p>
<c:set var="chosen" value=",${fn:join(sessionScope.mapMarkerForm.selectedRegions, ',')},"/>
<p>Regions: <select name="selectedRegions" multiple><c:forEach var="region" items="${sessionScope.mapMarkerForm.regionsList}"><option value="<c:out value='${region.value}'/>"${fn:contains(chosen, ',' += region.value += ',') ? ' selected' : ''}><c:out value="${region.label}"/></option></c:forEach></select></p>
<input type="submit"/>
</form>
</body></html>
