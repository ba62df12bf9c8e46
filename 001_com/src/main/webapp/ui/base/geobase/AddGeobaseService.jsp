<%-- Adds a folder of the server as a root of the geobase (servlet/geobase./AddGeobase), and tells why it was refused. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body><h1>Add a root</h1>
<kms:setLocale/><kms:error/>
<form method="get" action="${pageContext.request.contextPath}/servlet/geobase./AddGeobase">
<p>Name: <input type="text" name="description"></p>
<p>Folder on the server: <input type="text" name="pathname"></p>
<input type="submit" value="Add"></form>
<p><a href="${pageContext.request.contextPath}/ui/base/geobase/GeobaseService.jsp">Geobase</a></p>
</body></html>
