<%-- The navigator's model: its colour. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
pageContext.setAttribute("ws", ServerWorkspaceFactory.get(request.getParameter("workspaceKey"))); %>
<html><body><h1>Models</h1>
<kms:setLocale/><kms:error/>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/UpdateNavigatorColor/${ws.key}">
<p>colour <input name="navigatorColor" value="<c:out value="${ws.getProperty('navigatorColor')}"/>"> <input type="submit" value="Save"></p></form>
<p><a href="${pageContext.request.contextPath}/ui/base/edit/design/DesignService.jsp?workspaceKey=${ws.key}">Design</a></p>
</body></html>
