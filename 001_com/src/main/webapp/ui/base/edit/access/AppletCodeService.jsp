<%-- The code that embeds the project's map in another site's page (the EmbedMap servlet). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><h1>Embed code</h1><c:set var="key"><c:out value="${param.workspaceKey}"/></c:set>
<c:set var="server" value="${pageContext.request.scheme}://${header.host}${pageContext.request.contextPath}"/>
<p><textarea rows="3" cols="80" readonly><c:out value="<script type=\"text/javascript\" src=\"${server}/servlet/com.obbelio.map.server.EmbedMap?workspaceKey=${key}\"></script>"/></textarea></p>
<p><a href="${pageContext.request.contextPath}/ui/base/edit/access/AccessService.jsp?workspaceKey=${key}">Deployment</a></p>
</body></html>
