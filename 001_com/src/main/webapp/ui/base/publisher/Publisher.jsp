<%-- The publisher: its applet (PublisherApplet) and the layer where it shows each step's page
     (publisherPage), the shared tables a table may use (UseSharedTableEditorCommand), its errors. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.edit.UseSharedTableEditorCommand,com.obbelio.util.StringUtil" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="step" value="${empty requestScope.publisherPage ? param.publisherPage : requestScope.publisherPage}"/>
<c:set var="base" value="${pageContext.request.scheme}://${header.host}${pageContext.request.contextPath}/"/>
<html><head><title>Publisher</title></head><body>
<c:choose><c:when test="${step == 'End'}"><jsp:include page="End.jsp"/></c:when>
<c:when test="${not empty requestScope.UseSharedTableEditorCommand}"><ul><%
UseSharedTableEditorCommand cmd = (UseSharedTableEditorCommand) request.getAttribute("UseSharedTableEditorCommand");
for (int i = 0; i < cmd.getSharedTablesCount(); i++) { %><li data-path="<%= StringUtil.escape(cmd.getPathName(i)) %>"><%= StringUtil.escape(cmd.getName(i)) %><%= cmd.isUsable(i) ? "" : " (not usable)" %></li><% } %></ul></c:when>
<c:when test="${not empty step}"><p id="step"><c:out value="${step}"/></p>
<c:if test="${not empty param.errorName or not empty requestScope.errorName}"><p>error: <c:out value="${empty param.errorName ? requestScope.errorName : param.errorName}"/></p></c:if>
<c:if test="${step == 'TitlePage'}"><form method="post" action="${base}servlet/publisher.server./SetWorkspaceTitle"><input type="hidden" name="workspaceKey" value="<c:out value="${param.workspaceKey}"/>"><input name="title"><input type="submit" value="Save"></form></c:if>
</c:when>
<c:otherwise>
<script type="text/javascript">var baseHREF = "<c:out value="${base}"/>"; function changeLayerURL(url) { document.getElementById("layer").src = url; }</script>
<applet code="com.obbelio.map.publisher.client.PublisherApplet" codebase="<c:out value="${base}"/>applets/" archive="kms-applets.jar,commons-logging.jar,commons-lang.jar,commons-jxpath.jar,stubs.jar" width="1" height="1" mayscript>
<param name="servlet" value="servlet"><param name="baseHREF" value="<c:out value="${base}"/>">
<param name="preferredLocale" value="<c:out value="${sessionScope.preferredLocale}"/>">
<param name="endURL" value="<c:out value="${base}"/>ui/base/publisher/Publisher.jsp?publisherPage=End">
<c:if test="${not empty requestScope.steps}"><param name="steps" value="<c:out value="${requestScope.steps}"/>"><param name="addFrameSet" value="<c:out value="${requestScope.addFrameSet}"/>"></c:if>
<c:if test="${not empty param.workspace}"><param name="workspacePath" value="<c:out value="${param.workspace}"/>"></c:if>
<c:if test="${param.update == 'true' and not empty param.workspaceUpdated}"><param name="workspaceUpdated" value="<c:out value="${param.workspaceUpdated}"/>"></c:if>
<c:if test="${not empty param.folder}"><param name="folder" value="<c:out value="${param.folder}"/>"></c:if>
</applet>
<iframe id="layer" name="layer" width="100%" height="400"></iframe>
</c:otherwise></c:choose>
</body></html>
