<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body>
<p><kms:errors basename="com.obbelio.map.server.geocoder.struts.LocalStrings"/></p>
<form method="post" action="${pageContext.request.contextPath}/map.server.geocoder.struts.UpdateServer.do">
<c:set var="server" value="${sessionScope.mapMarkerForm.mapMarkerServer}"/>
<p>Id: <c:out value="${server.serverId}"/></p>
<p>Name: <input name="serverName" value="<c:out value='${server.serverName}'/>"/></p>
<p>URL: <input name="serverURL" value="<c:out value='${server.serverURL}'/>"/></p>
<p>Maximum candidates: <input name="maxCandidate" value="<c:out value='${server.maxCandidate}'/>"/></p>
<p>Road offset: <input name="roadOffset" value="<c:out value='${server.roadOffset}'/>"/> Corner offset: <input name="cornerOffset" value="<c:out value='${server.cornerOffset}'/>"/></p>
<input type="submit"/>
</form>
</body></html>
