<%-- The find tool's wizard, its last step: the style (MapBasic) of the mark put on a feature found, and whether it
     is drawn; the search set up so far is in the session (selectRendition). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><c:set var="search" value="${sessionScope.selectRendition}"/>
<form method="post" action="${pageContext.request.contextPath}/map.tools.find.wizard.SelectRendition.do">
<input type="hidden" name="workspaceKey" value="<c:out value="${search.workspaceKey}"/>"><input type="hidden" name="searchElementID" value="<c:out value="${search.searchElementID}"/>">
<input type="hidden" name="searchType" value="<c:out value="${search.searchType}"/>"><input type="hidden" name="searchElementActive" value="${search.searchElementActive}">
<input type="hidden" name="description" value="<c:out value="${search.description}"/>"><input type="hidden" name="zoom" value="${search.zoom}"><input type="hidden" name="distanceUnit" value="<c:out value="${search.distanceUnit}"/>">
<p><label>Style <input name="rendition" value="<c:out value="${search.rendition}"/>"></label>
<label><input type="checkbox" name="enabledRendition" value="true"<c:if test="${search.enabledRendition}"> checked</c:if>> drawn</label></p>
<button name="finnish" value="true">finish</button>
</form></body></html>
