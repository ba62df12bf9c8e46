<%-- Adds a folder in a folder of the geobase (servlet/geobase./AddDirectory), and tells why it was refused. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body><h1>New folder in <c:out value="${param.root}/${param.folder}"/></h1>
<kms:setLocale/><kms:error/>
<form method="get" action="${pageContext.request.contextPath}/servlet/geobase./AddDirectory">
<input type="hidden" name="root" value="<c:out value="${param.root}"/>"><input type="hidden" name="folder" value="<c:out value="${param.folder}"/>">
<p>Name: <input type="text" name="dir"></p>
<input type="submit" value="Add"></form>
<c:url var="back" value="/ui/base/geobase/ShowFolderService.jsp"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<p><a href="${back}">Back to the folder</a></p>
</body></html>
