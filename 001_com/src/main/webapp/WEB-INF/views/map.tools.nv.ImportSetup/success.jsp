<%-- The named views import (ImportSetup): from another of the user's projects that has named views (workspaces), or from a text
     file of description;longitude;latitude;zoom rows in the encoding given; ImportNamedViews answers by calling the opener's
     hack(status), then closes this window. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>import named views</title></head><body>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/map.tools.nv.ImportNamedViews.do"><input type="hidden" name="workspaceKey" value="<c:out value="${param.workspaceKey}"/>">
<p><label><input type="radio" name="importType" value="project" checked> from the project</label> <select name="selectedProject">
<c:forEach var="w" items="${workspaces}"><option value="<c:out value="${w.key}"/>"><c:out value="${w.title}"/></option></c:forEach></select></p>
<p><label><input type="radio" name="importType" value="file"> from the file</label> <input type="file" name="file"> encoding <input name="dEncoding" value="UTF-8"></p>
<p><input type="submit" value="Import"></p></form>
</body></html>
