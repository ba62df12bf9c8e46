<%-- A connection of the wizard (dBconnectionProperties) saved under a name (UpdateMIConnectionFile), after which the wizard goes on with it. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="connection" value="${sessionScope.dBconnectionProperties}"/>
<html><body>
<c:if test="${requestScope.errors == 'yes'}"><p>Connection failed</p></c:if>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.UpdateMIConnectionFile.do">
<input type="hidden" name="dbConnectionWizard" value="true"><input type="hidden" name="oldName" value="">
<p>Name: <input type="text" name="name"></p>
<p>Driver: <input type="text" name="driver" value="<c:out value="${connection.driver}"/>"> URL: <input type="text" name="url" value="<c:out value="${connection.url}"/>"></p>
<p>User: <input type="text" name="user" value="<c:out value="${connection.user}"/>"> Password: <input type="password" name="password" value="<c:out value="${connection.password}"/>"></p>
<p>Connections at start: <input type="text" name="prestart" value="1"> at most: <input type="text" name="max" value="5">
timeout (s): <input type="text" name="timeout" value="0"> prefetch: <input type="text" name="prefetch" value="10"> <input type="checkbox" name="is_xy" value="true"> X, Y</p>
<input type="submit" value="Save"></form>
</body></html>
