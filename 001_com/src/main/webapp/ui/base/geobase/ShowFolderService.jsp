<%-- A folder of a geobase root (root, folder): its subfolders and tables that the user may see (ShowFolderCommand), with
     what may be done with them (servlet/geobase. commands, the table's metadata, edition and download, the research set's edition) and with the folder. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.geobase.ShowFolderCommand,java.security.Principal,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
Principal principal = (Principal) session.getAttribute("user.principal");
List nodes = new ArrayList();
if (principal != null && request.getParameter("root") != null) {
  ShowFolderCommand list = new ShowFolderCommand();
  list.setRootDescription(request.getParameter("root"));
  list.setPrincipal(principal.getName());
  list.setCurrentFolder(request.getParameter("folder") == null ? "" : request.getParameter("folder"));
  for (int i = 0; i < list.getCount(); i++) nodes.add(new Object[] {list.getNode(i), new java.io.File(list.getNode(i).getPath()).getName()});
}
request.setAttribute("nodes", nodes);
%><html><body><h1><c:out value="${param.root}"/>/<c:out value="${param.folder}"/></h1>
<c:if test="${param.error == 'ok'}"><p>Done.</p></c:if>
<c:if test="${param.error != 'ok'}"><kms:setLocale/><kms:error/></c:if>
<c:set var="prefix" value="${empty param.folder ? '' : param.folder.concat('/')}"/>
<form method="get" action="${pageContext.request.contextPath}/servlet/geobase./Delete">
<input type="hidden" name="root" value="<c:out value="${param.root}"/>"><input type="hidden" name="folder" value="<c:out value="${param.folder}"/>">
<ul><c:forEach var="entry" items="${nodes}"><c:set var="node" value="${entry[0]}"/><c:set var="path" value="${prefix}${entry[1]}"/>
<li><input type="checkbox" name="params" value="<c:out value="${path}"/>">
<c:choose><c:when test="${node.type == 0}"><c:url var="open" value="/ui/base/geobase/ShowFolderService.jsp"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${path}"/></c:url><a href="${open}"><c:out value="${node.name}"/>/</a></c:when>
<c:otherwise><c:out value="${entry[1]}"/><c:if test="${node.type == 1}">
<c:url var="metadata" value="/ui/base/pub/geobase/TableMetadata.do"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/><c:param name="params" value="${path}"/></c:url><a href="${metadata}">metadata</a></c:if><c:if test="${node.type == 1 or node.type == 4}">
<c:url var="edit" value="/map.geobase.struts.EditTableDispatcher.do"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/><c:param name="params" value="${path}"/></c:url><a href="${edit}">edit</a></c:if><c:if test="${node.type == 1}">
<c:url var="kml" value="/map.geobase.CreateKML.do"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/><c:param name="params" value="${path}"/></c:url><a href="${kml}">KML</a>
<c:url var="download" value="/servlet/get.server./DownloadNode"><c:param name="root" value="${param.root}"/><c:param name="path" value="${path}"/></c:url><a href="${download}">download</a></c:if></c:otherwise></c:choose>
<c:if test="${node.sharable}"><c:url var="share" value="/servlet/geobase./ShowAccess"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/><c:param name="params" value="${path}"/></c:url><a href="${share}">share</a></c:if></li>
</c:forEach></ul><input type="submit" value="Delete the chosen"></form>
<c:url var="add" value="/servlet/geobase./Add"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/></c:url>
<c:url var="share" value="/servlet/geobase./ShowAccess"><c:param name="root" value="${param.root}"/><c:param name="folder" value="${param.folder}"/><c:param name="params" value="${param.folder}"/></c:url>
<p><a href="${add}">Add a folder or a table</a> <a href="${share}">Share this folder</a> <a href="${pageContext.request.contextPath}/ui/base/geobase/GeobaseService.jsp">Geobase</a></p>
</body></html>
