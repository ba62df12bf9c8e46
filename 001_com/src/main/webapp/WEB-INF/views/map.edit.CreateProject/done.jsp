<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><body><p>The project was created.</p>
<p><a id="project" href="${pageContext.request.contextPath}/map.navigator.wsnav.WSNav.do?workspaceKey=${fn:escapeXml(workspaceKey)}&amp;size=medium">${fn:escapeXml(workspaceKey)}</a></p>
</body></html>
