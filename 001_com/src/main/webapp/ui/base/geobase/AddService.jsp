<%-- What the owner of a folder (root, folder) may add to it: a folder, a table of a database, an imported data file, a WMS table,
     a research set (EditTableDispatcher's add of type ssd). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body><h1>Add to <c:out value="${param.root}/${param.folder}"/></h1><ul>
<c:url var="dir" value="/ui/base/geobase/AddDirectoryService.jsp"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<c:url var="table" value="/map.geobase.RemoveSessionProperties.do"><c:param name="attributeName" value="dBconnectionProperties"/><c:param name="noBack" value="true"/><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<li><a href="${dir}">A folder</a></li>
<li><a href="${table}">A table of a database</a></li>
<c:url var="researchSet" value="/map.geobase.struts.EditTableDispatcher.do"><c:param name="type" value="ssd"/><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<li><a href="${researchSet}">A research set</a></li>
<li><a href="${pageContext.request.contextPath}/servlet/db.imprt./UploadForm">A data file (import)</a></li>
<li><form method="get" action="${pageContext.request.contextPath}/map.wms.in.struts.GetServerDetail.do">A table of the WMS server at
<input type="hidden" name="action" value="new"><input type="hidden" name="root" value="<c:out value="${param.root}"/>"><input type="hidden" name="folder" value="<c:out value="${param.folder}"/>">
<input type="hidden" name="locale" value="<c:out value="${sessionScope.preferredLocale}"/>"><input type="text" name="url" size="60"> <input type="submit" value="Open"></form></li></ul>
<kms:setLocale/><kms:error/>
<c:url var="back" value="/ui/base/geobase/ShowFolderService.jsp"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<p><a href="${back}">Back to the folder</a></p>
</body></html>
