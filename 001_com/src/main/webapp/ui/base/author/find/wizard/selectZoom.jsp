<%-- The find tool's wizard, its zoom step: the zoom (and its unit) that a feature found is shown at; the
     search set up so far is in the session (selectZoom), and the other settings go on unchanged. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><c:set var="search" value="${sessionScope.selectZoom}"/>
<form method="post" action="${pageContext.request.contextPath}/map.tools.find.wizard.SelectZoom.do">
<input type="hidden" name="workspaceKey" value="<c:out value="${search.workspaceKey}"/>"><input type="hidden" name="searchElementID" value="<c:out value="${search.searchElementID}"/>">
<input type="hidden" name="searchType" value="<c:out value="${search.searchType}"/>"><input type="hidden" name="searchElementActive" value="${search.searchElementActive}">
<input type="hidden" name="description" value="<c:out value="${search.description}"/>"><input type="hidden" name="rendition" value="<c:out value="${search.rendition}"/>"><input type="hidden" name="enabledRendition" value="${search.enabledRendition}">
<p><label>Zoom <input name="zoom" value="${search.zoom}"></label> <label>unit <input name="distanceUnit" value="<c:out value="${search.distanceUnit}"/>"></label></p>
<button name="finnish" value="false">next</button> <button name="finnish" value="true">finish</button>
</form></body></html>
