<%-- The new-table wizard's first step (RemoveSessionProperties keeps root and folder in dBconnectionProperties): a named
     connection (AutoConnection) or a database reached by its driver and URL (ManConnection), which may be saved under a name. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.util.MIConnectionsUtils" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%
request.setAttribute("names", MIConnectionsUtils.getMIConnectionsUtils().getConnectionNames());
%><html><body><h1>New table in <c:out value="${param.root}/${param.folder}"/></h1>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.AutoConnection.do">
<p>Named connection: <select name="miConnectionKey"><c:forEach var="name" items="${names}"><option><c:out value="${name}"/></option></c:forEach></select>
<input type="submit" value="Connect"></p></form>
<form method="post" action="${pageContext.request.contextPath}/map.geobase.ManConnection.do">
<input type="hidden" name="manualConnection" value="true">
<p>Driver: <input type="text" name="driver"> URL: <input type="text" name="url"></p>
<p>User: <input type="text" name="user"> Password: <input type="password" name="password"></p>
<p><input type="checkbox" name="toMiConnection" value="yes"> save it as a named connection <input type="submit" value="Connect"></p></form>
<c:url var="back" value="/ui/base/geobase/ShowFolderService.jsp"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<p><a href="${back}">Back to the folder</a></p>
</body></html>
