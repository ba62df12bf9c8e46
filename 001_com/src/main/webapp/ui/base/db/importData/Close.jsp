<%-- The import cancelled in its save step (SaveAs). --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<p>Import cancelled.</p>
<p><a href="${pageContext.request.contextPath}/servlet/db.imprt./UploadForm">Import a file</a></p>
