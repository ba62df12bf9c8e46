<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.edit.attachments.ViewAttachmentsCommand" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %><%
  ViewAttachmentsCommand attachments = new ViewAttachmentsCommand();
  attachments.setWorkspaceKey(request.getParameter("workspaceKey"));
  request.setAttribute("attachments", attachments.getAttachments());
%>
<html><head><title>Attachments</title></head><body>
<p id="status"><c:if test="${not empty param.error}"><fmt:bundle basename="serverLang"><fmt:message key="error.${param.error}"/></fmt:bundle></c:if></p>
<form method="post" action="${pageContext.request.contextPath}/map.edit.attachments.DeleteAttachments.do">
<input type="hidden" name="workspaceKey" value="${fn:escapeXml(param.workspaceKey)}"><input type="hidden" name="actionToPerform" value="delete">
<ul><c:forEach var="a" items="${attachments}">
<li><input type="checkbox" name="attachedDoc" value="${a.id}"> <a href="${pageContext.request.contextPath}/map.edit.attachments.DisplayAttachments.do?documentID=${a.id}">${fn:escapeXml(a.name)}</a> (${fn:escapeXml(a.fileName)}, ${a.size} bytes, ${fn:escapeXml(a.mimeType)})</li>
</c:forEach></ul>
<p><input type="submit" value="Delete"></p>
</form>
<c:if test="${not empty attachments}"><form method="post" action="${pageContext.request.contextPath}/map.edit.attachments.Attachments.do">
<input type="hidden" name="workspaceKey" value="${fn:escapeXml(param.workspaceKey)}">
<p><select name="document_ID"><c:forEach var="a" items="${attachments}"><option value="${a.id}">${fn:escapeXml(a.name)}</option></c:forEach></select>
<input name="newDocumentName"> <input type="submit" value="Rename"></p></form></c:if>
</body></html>
