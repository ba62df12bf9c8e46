<%-- The map's properties (legend, image format, resolution, units) and the project's own properties. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
Workspace ws = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));
pageContext.setAttribute("ws", ws);
// the image format the map uses: the project's, else the server's
pageContext.setAttribute("imageFormat", ws.getProperty("output.image.mime.type", com.obbelio.util.Tools.getString("raster.format")));
pageContext.setAttribute("properties", new TreeMap<String, String>(ws.getProperties().selectProperties(".*"))); %>
<html><body><h1>Map properties</h1><c:set var="action" value="${pageContext.request.contextPath}/servlet/Edit/"/>
<kms:setLocale/><kms:error/>
<form method="post" action="${action}UpdateMapProperties/${ws.key}">
<p>legend <input name="legendType" value="<c:out value="${ws.getProperty('legendType')}"/>">
image <input name="imageFormat" value="<c:out value="${imageFormat}"/>">
<label><input type="checkbox" name="enableOverride" value="true"<c:if test="${ws.getProperty('com.obbelio.map.loader.enable_off_overrides') == 'true'}"> checked</c:if>> overrides</label></p>
<p>resolution <input name="newResolution" value="${ws.screenResolution}"> distance <input name="distanceUnit" value="<c:out value="${ws.geoset.displayDistanceUnit}"/>">
xy <input name="xyUnit" value="<c:out value="${ws.geoset.displayXYUnit}"/>"></p>
<p><input type="submit" value="Save"></p></form>
<form method="post" action="${action}UpdateWorkspaceProperties/${ws.key}"><table>
<c:forEach var="property" items="${properties}"><tr><td><c:out value="${property.key}"/></td><td><input name="workspaceProperties.<c:out value="${property.key}"/>" value="<c:out value="${property.value}"/>"></td></tr></c:forEach>
<tr><td><input name="workspaceProperties.newWorkspacePropertyKey"></td><td><input name="workspaceProperties.newWorkspacePropertyValue"></td></tr>
</table><p><input type="submit" value="Save"></p></form>
<p><a href="${pageContext.request.contextPath}/ui/base/edit/design/DesignService.jsp?workspaceKey=${ws.key}">Design</a></p>
</body></html>
