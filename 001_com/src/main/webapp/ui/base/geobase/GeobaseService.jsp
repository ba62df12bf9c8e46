<%-- The geobase: the roots that the user may use, each opening its folders; an administrator adds or removes a root. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.db.RootReference,java.security.Principal" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
Principal principal = (Principal) session.getAttribute("user.principal");
request.setAttribute("roots", principal == null ? new RootReference[0] : RootReference.getAll(principal, session));
%><html><body><h1>Geobase</h1>
<c:if test="${param.error == 'ok'}"><p>Done.</p></c:if>
<c:if test="${param.error != 'ok'}"><kms:setLocale/><kms:error/></c:if>
<form method="get" action="${pageContext.request.contextPath}/servlet/geobase./DeleteGeobase"><ul>
<c:forEach var="root" items="${roots}"><c:url var="open" value="/ui/base/geobase/ShowFolderService.jsp"><c:param name="root" value="${root.description}"/><c:param name="folder" value=""/></c:url>
<li><input type="checkbox" name="params" value="<c:out value="${root.description}"/>"> <a href="${open}"><c:out value="${root.description}"/></a> (<c:out value="${root.pathName}"/>)</li>
</c:forEach></ul><input type="submit" value="Remove the chosen roots"></form>
<p><a href="${pageContext.request.contextPath}/ui/base/geobase/AddGeobaseService.jsp">Add a root</a></p>
</body></html>
