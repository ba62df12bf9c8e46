<%-- The head of a tool's settings page (tool: its MapToolInfo class): its name, description, whether
     the project uses it (request attributes toolUsed, ws), the way back to the tools' design. --%>
<%@ page import="com.obbelio.map.om.*,com.obbelio.map.tools.MapToolInfo,java.util.Locale" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
MapToolInfo info = (MapToolInfo) Class.forName(request.getParameter("tool")).newInstance();
info.setLocale(session.getAttribute("preferredLocale") != null ? (Locale) session.getAttribute("preferredLocale") : request.getLocale());
Workspace ws = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));
request.setAttribute("ws", ws);
request.setAttribute("toolUsed", Boolean.valueOf(ws.getProperty("tool." + info.getClass().getName() + ".use")));
pageContext.setAttribute("info", info); %>
<h1><c:out value="${info.displayName}"/></h1><p><c:out value="${info.description}"/></p>
<p>used: ${toolUsed} <a href="${pageContext.request.contextPath}/ui/base/author/edit/design/tools/initToolsDesign.do?workspaceKey=${ws.key}">Tools</a></p>
<kms:setLocale/><kms:error/>
