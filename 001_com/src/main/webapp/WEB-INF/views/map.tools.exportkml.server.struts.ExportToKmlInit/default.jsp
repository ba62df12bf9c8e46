<%-- The KML export tool's settings: whether it is used and the transparency of its overlay. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body><h1><c:out value="${exportKmlMapToolInfo.displayName}"/></h1><c:set var="key"><c:out value="${param.workspaceKey}"/></c:set>
<kms:setLocale/><kms:error/>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/UpdateExportKml/${key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.exportkml.ExportKmlCustomizer">
<p><label><input type="checkbox" name="useExportKmlMapToolInfo" value="true"<c:if test="${use}"> checked</c:if>> use</label></p>
<p><label><input type="checkbox" name="tranparencyOption" value="true"<c:if test="${transparency >= 0}"> checked</c:if>> transparency</label>
<input name="transparency" value="${transparency >= 0 ? transparency : ''}"></p>
<p><input type="submit" value="Save"></p></form>
<p><a href="${pageContext.request.contextPath}/ui/base/author/edit/design/tools/initToolsDesign.do?workspaceKey=${key}">Tools</a></p>
</body></html>
