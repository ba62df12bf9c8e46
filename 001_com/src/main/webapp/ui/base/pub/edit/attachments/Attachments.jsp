<%-- The documents attached to the project (workspaceKey, or the project of the map mapInstanceKey): the list, and a form to attach one. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.server.MapStore" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%
String key = request.getParameter("workspaceKey");
if (key == null) key = MapStore.getMapWrapper(request.getParameter("mapInstanceKey"), session).getWorkspace().getKey();
pageContext.setAttribute("key", key); %>
<jsp:include page="/WEB-INF/views/map.edit.attachments.AddAttachments/map.edit.attachments.AddAttachmentsAction.success.jsp"><jsp:param name="workspaceKey" value="${key}"/></jsp:include>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/map.edit.attachments.AddAttachments.do">
<input type="hidden" name="workspaceKey" value="<c:out value="${key}"/>"><input type="hidden" name="actionToPerform" value="new">
<p><input name="name"> <label><input type="radio" name="documentType" value="doc" checked> <input type="file" name="choosedFile"></label>
<label><input type="radio" name="documentType" value="url"> <input name="urlLink"></label> <input type="submit" value="Attach"></p></form>
