<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="base" value="${pageContext.request.scheme}://${header.host}${pageContext.request.contextPath}/"/>
<c:choose><c:when test="${param.frame == 'applet'}"><%-- the frame of the publisher's applet, which calls back the functions of its parent page --%>
<html><body onload="document.getElementById('publisher').initialize()">
<applet id="publisher" code="com.obbelio.publish.simple.client.SimplePublisherApplet" codebase="${fn:escapeXml(base)}applets/" archive="kms-applets.jar,commons-logging.jar,commons-lang.jar,commons-jxpath.jar,stubs.jar" width="5" height="5" mayscript>
<param name="baseHREF" value="${fn:escapeXml(base)}"><param name="preferredLocale" value="${fn:escapeXml(sessionScope.preferredLocale)}"><param name="ext" value="*.WOR">
<c:if test="${not empty param.workspaceFile}"><param name="workspaceFile" value="${fn:escapeXml(param.workspaceFile)}"></c:if>
</applet></body></html></c:when>
<c:otherwise>
<html><head><title>Publish</title>
<script type="text/javascript">var baseHREF = "${fn:escapeXml(base)}";
function applet() { return window.frames["publisher"].document.getElementById("publisher"); }
function show(id, text) { document.getElementById(id).innerHTML = text; }
function publisherAppletReady() { document.getElementById("browse").disabled = false; }
function browse() { applet().browseFile("parent.fileChosen"); }
function fileChosen(path) { if (path) { show("file", path); applet().coordinator.processFileSelection(path); } }
function showStep1() { var info = applet().coordinator.projectInfo; show("step", "1: the project");
  document.getElementById("project").textContent = info.getProjectName() + ": " + info.getTablesCount() + " tables, " + info.getFilesCount() + " files, " + info.getWeight() + " bytes";
  document.getElementById("publish").disabled = false; }
function publish() { document.getElementById("publish").disabled = true; applet().coordinator.processFilesTransfert(); }
function showStep2() { show("step", "2: sending the files"); }
function setFilename(name) { document.getElementById("sending").textContent = name; }
function update(current, total, remaining) { document.getElementById("sending").textContent = current + " / " + total + " bytes, " + remaining + " s left"; }
function showGeneralError() { show("error", "The project could not be published."); }
function done() { var c = applet().coordinator; if (c.errors != null) { showGeneralError(); return; } show("step", "published");
  var link = document.createElement("a"); link.href = baseHREF + "ui/base/pub/edit/ProjectService.jsp?workspaceKey=" + encodeURIComponent(c.workspaceKey);
  link.textContent = c.workspaceKey; document.getElementById("project").appendChild(link); }
</script></head><body>
<p id="progress" data-profile="${profileCurrentWeight}/${profileMaxWeight}" data-group="${groupCurrentWeight}/${groupMaxWeight}">Publish a project</p>
<p><button id="browse" onclick="browse()" disabled>Choose the project</button> <span id="file"></span></p>
<p id="step"></p><p id="project"></p><p><button id="publish" onclick="publish()" disabled>Publish</button> <span id="sending"></span></p><p id="error"></p>
<c:url var="frame" value="/publish.simple.server.InitPublish.do"><c:param name="frame" value="applet"/><c:if test="${not empty param.workspaceFile}"><c:param name="workspaceFile" value="${param.workspaceFile}"/></c:if></c:url>
<iframe name="publisher" width="10" height="10" src="${fn:escapeXml(frame)}"></iframe>
<p><a href="${pageContext.request.contextPath}/servlet/publisher.server./RetrieveFilesTransferParameters">Transfer parameters</a></p>
</body></html></c:otherwise></c:choose>
