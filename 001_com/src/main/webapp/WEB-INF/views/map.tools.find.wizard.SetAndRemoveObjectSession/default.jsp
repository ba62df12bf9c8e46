<%-- The find tool's wizard: the tab of the search chosen (its name, its button, whether it shows); for the address search, its own
     step (map.tools.find.geocoder.AddressUI): besides, each field's label and whether it is asked. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><c:set var="address" value="${advancedSearchUI.type == 'com.obbelio.map.tools.find.geocoder.AddressSearchElement'}"/>
<form method="post" action="${pageContext.request.contextPath}/${address ? 'map.tools.find.geocoder.AddressUI' : 'map.tools.find.wizard.AdvancedSearchUI'}.do">
<input type="hidden" name="workspaceKey" value="<c:out value="${param.workspaceKey}"/>"><input type="hidden" name="type" value="<c:out value="${advancedSearchUI.type}"/>"><input type="hidden" name="searchElementID" value="<c:out value="${param.searchElementID}"/>">
<label>Tab <input name="tabName" value="<c:out value="${advancedSearchUI.tabName}"/>"></label>
<label>Button <input name="buttonName" value="<c:out value="${advancedSearchUI.buttonName}"/>"></label>
<label><input type="checkbox" name="active" value="true"${advancedSearchUI.active ? ' checked' : ''}> shown</label>
<c:if test="${address}"><c:forTokens var="field" items="address,address2,city,province,country,postalCode" delims=",">
<p><c:out value="${field}"/>: <input name="${field}" value="<c:out value="${advancedSearchUI[field]}"/>"> <label><input type="checkbox" name="${field}Active" value="true"${advancedSearchUI[field.concat('Active')] ? ' checked' : ''}> asked</label></p></c:forTokens></c:if>
<button name="finnish" value="false">next</button> <button name="finnish" value="true">finish</button>
</form></body></html>
