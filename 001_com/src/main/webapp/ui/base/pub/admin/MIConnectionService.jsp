<%-- The named database connections (miconnections.properties under filesHome) and their removal
     (servlet/Admin/DeleteMIConnection). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.util.MIConnectionsUtils,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
MIConnectionsUtils connections = MIConnectionsUtils.getMIConnectionsUtils();
Map<String, Properties> list = new TreeMap<String, Properties>();
for (String name : connections.getConnectionNames()) list.put(name, connections.getProperties(name));
pageContext.setAttribute("connections", list);
%>
<html><body>
<h1>Database connections</h1>
<c:if test="${param.error == 'ok'}"><p class="success">The change is made.</p></c:if>
<c:if test="${param.error == 'fail'}"><p class="error">The change is not made.</p></c:if>
<form method="post" action="${pageContext.request.contextPath}/servlet/Admin/DeleteMIConnection">
<table><c:forEach var="c" items="${connections}">
<tr><td><input type="checkbox" name="params" value="<c:out value='${c.key}'/>"></td><td><c:out value="${c.key}"/></td><td><c:out value="${c.value.driver}"/></td><td><c:out value="${c.value.url}"/></td></tr>
</c:forEach></table>
<input type="submit" value="Delete">
</form>
</body></html>
