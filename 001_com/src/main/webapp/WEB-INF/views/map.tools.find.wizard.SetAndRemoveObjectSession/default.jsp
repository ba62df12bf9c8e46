<%-- The find tool's wizard: the tab of the search chosen (its name, its button, whether it shows). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<form method="post" action="${pageContext.request.contextPath}/map.tools.find.wizard.AdvancedSearchUI.do">
<input type="hidden" name="workspaceKey" value="<c:out value="${param.workspaceKey}"/>"><input type="hidden" name="type" value="<c:out value="${advancedSearchUI.type}"/>"><input type="hidden" name="searchElementID" value="<c:out value="${param.searchElementID}"/>">
<label>Tab <input name="tabName" value="<c:out value="${advancedSearchUI.tabName}"/>"></label>
<label>Button <input name="buttonName" value="<c:out value="${advancedSearchUI.buttonName}"/>"></label>
<label><input type="checkbox" name="active" value="true"${advancedSearchUI.active ? ' checked' : ''}> shown</label>
<button name="finnish" value="false">next</button> <button name="finnish" value="true">finish</button>
</form></body></html>
