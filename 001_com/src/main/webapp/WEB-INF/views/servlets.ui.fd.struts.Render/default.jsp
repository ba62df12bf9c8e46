<%-- The file dialog: the handler that the opening action keeps in the session under handlerId, its roots and
     the folder it shows; a folder opens through ShowFolder, the chosen name goes to Accept. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="handler" value="${sessionScope[param.handlerId]}"/>
<html><head><title><c:out value="${handler.windowTitle}"/></title></head><body>
<c:if test="${not empty param.error}"><p>Error: <fmt:bundle basename="serverLang"><fmt:message key="${param.error}"/></fmt:bundle></p></c:if>
<p><c:forEach var="root" items="${handler.roots}"><c:url var="open" value="/servlets.ui.fd.struts.ShowFolder.do"><c:param name="handlerId" value="${param.handlerId}"/><c:param name="pathname" value="${root.pathname}"/></c:url><a href="${open}"><c:out value="${root.name}"/></a> </c:forEach></p>
<c:url var="up" value="/servlets.ui.fd.struts.ShowFolder.do"><c:param name="handlerId" value="${param.handlerId}"/></c:url>
<p>Folder: <c:out value="${handler.nodeList.pathname}"/> <a href="${up}">Up</a></p>
<form method="post" action="${pageContext.request.contextPath}/servlets.ui.fd.struts.Accept.do">
<input type="hidden" name="handlerId" value="<c:out value="${param.handlerId}"/>">
<ul><c:forEach var="child" items="${handler.nodeList.childs}"><c:set var="folder" value="${child['class'].simpleName == 'FolderNode'}"/>
<li><c:if test="${handler.openDialog and (handler.folderSelectable or not folder)}"><input type="radio" name="nodes" value="<c:out value="${child.name}"/>"></c:if>
<c:choose><c:when test="${folder}"><c:url var="open" value="/servlets.ui.fd.struts.ShowFolder.do"><c:param name="handlerId" value="${param.handlerId}"/><c:param name="rel" value="${child.name}"/></c:url><a href="${open}"><c:out value="${child.name}"/>/</a></c:when>
<c:otherwise><c:out value="${child.name}"/></c:otherwise></c:choose></li>
</c:forEach></ul>
<c:if test="${handler.saveDialog}"><p>Name: <input type="text" name="nodes" value="<c:forEach var="name" items="${handler.selectedFiles}" end="0"><c:out value="${name}"/></c:forEach>"></p></c:if>
<input type="submit" value="OK"></form>
<form method="post" action="${pageContext.request.contextPath}/servlets.ui.fd.struts.Cancel.do">
<input type="hidden" name="handlerId" value="<c:out value="${param.handlerId}"/>"><input type="submit" value="Cancel"></form>
</body></html>
