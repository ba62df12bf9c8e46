<%-- The permissions of one user (principal) on a folder or table of the geobase (root, path), changed by servlet/geobase./ModifyAccess. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body><h1><c:out value="${param.principal}"/> on <c:out value="${param.root}/${param.path}"/></h1>
<kms:setLocale/><kms:error/>
<form method="get" action="${pageContext.request.contextPath}/servlet/geobase./ModifyAccess">
<input type="hidden" name="root" value="<c:out value="${param.root}"/>"><input type="hidden" name="path" value="<c:out value="${param.path}"/>"><input type="hidden" name="folder" value="<c:out value="${param.folder}"/>"><input type="hidden" name="principal" value="<c:out value="${param.principal}"/>">
<p><input type="checkbox" name="permissions" value="use"> use <input type="checkbox" name="permissions" value="owner"> owner <input type="checkbox" name="permissions" value="download"> download
<input type="checkbox" name="recurse"> with what it holds <input type="submit" value="Change"></p></form>
<c:url var="back" value="/ui/base/geobase/ShareService.jsp"><c:param name="root" value="${param.root}"/><c:param name="path" value="${param.path}"/><c:param name="folder" value="${param.folder}"/></c:url>
<p><a href="${back}">Back</a></p>
</body></html>
