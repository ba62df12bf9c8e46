<%-- The navigator's type (classic or the base navigator) and the tools' presets (ToolsConf: <preset>.button, applied by UpdateMapToolStatusWithButtonList). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.*,java.util.*" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><%
pageContext.setAttribute("ws", ServerWorkspaceFactory.get(request.getParameter("workspaceKey")));
Set<String> presets = new TreeSet<String>();
for (String key : ResourceBundle.getBundle("com.obbelio.map.tools.ToolsConf").keySet()) {
  presets.add(key.substring(0, key.lastIndexOf(".button")));
}
pageContext.setAttribute("presets", presets); %>
<html><body><h1>Navigator</h1><c:set var="type" value="${ws.getProperty('navigator.type', 'classic')}"/>
<kms:setLocale/><kms:error/>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/UpdateNavigatorType/${ws.key}">
<p><label><input type="radio" name="type" value="classic"<c:if test="${type == 'classic'}"> checked</c:if>> classic</label>
<label><input type="radio" name="type" value="wsnav"<c:if test="${type == 'wsnav'}"> checked</c:if>> wsnav</label>
<input type="submit" value="Save"></p></form>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/UpdateMapToolStatusWithButtonList/${ws.key}">
<p>tools <select name="buttonList"><c:forEach var="preset" items="${presets}"><option<c:if test="${preset == param.buttonList}"> selected</c:if>><c:out value="${preset}"/></option></c:forEach></select>
<input type="submit" value="Apply"></p></form>
<p><a href="${pageContext.request.contextPath}/ui/base/author/edit/design/tools/initToolsDesign.do?workspaceKey=${ws.key}">Tools</a></p>
</body></html>
