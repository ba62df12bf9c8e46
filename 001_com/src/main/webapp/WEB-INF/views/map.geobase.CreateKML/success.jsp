<%-- The end of CreateKML on a table of the geobase (root, folder, params). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>Features of <c:out value="${param.params}"/> read; no KML file is made.</p>
<c:url var="back" value="/ui/base/geobase/ShowFolderService.jsp"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<p><a href="${back}">Back to the folder</a></p>
</body></html>
