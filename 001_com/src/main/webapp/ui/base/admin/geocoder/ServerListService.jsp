<%-- The geocoding servers (map.server.geocoder.struts: InitMapMarkerFormServer to add or edit, DeleteServer). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.server.geocoder.GeocoderServerFactory" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
pageContext.setAttribute("servers", GeocoderServerFactory.findAllServer());
%><c:set var="base" value="${pageContext.request.contextPath}"/>
<html><body>
<h1>Geocoding servers</h1>
<ul><c:forEach var="s" items="${servers}">
<li><a href="${base}/map.server.geocoder.struts.InitMapMarkerFormServer.do?serverId=${s.serverId}"><c:out value="${s.serverName}"/></a> <c:out value="${s.serverType}"/>
<a href="${base}/map.server.geocoder.struts.DeleteServer.do?serverId=${s.serverId}">Delete</a></li>
</c:forEach></ul>
<p><a href="${base}/map.server.geocoder.struts.InitMapMarkerFormServer.do">New server</a></p>
</body></html>
