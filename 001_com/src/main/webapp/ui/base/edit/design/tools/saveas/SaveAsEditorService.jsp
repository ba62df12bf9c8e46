<%-- The save-as tool: whether it is used, and the image formats it offers (SaveAsConfig). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.tools.saveas.SaveAsFormat" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<c:set var="name" value="com.obbelio.map.tools.saveas.SaveAsMapToolInfo"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include><%
pageContext.setAttribute("formats", SaveAsFormat.getFileFormatSupported("com.obbelio.map.tools.saveas.SaveAsConfig", "file.format.supported", ";")); %>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/MapTool/${ws.key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.saveas.SaveAsMapToolCustomizer">
<p><label><input type="checkbox" name="use.${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label></p>
<p><c:forEach var="format" items="${formats}"><label><input type="checkbox" name="${format.propertyKey}" value="true"<c:if test="${ws.getProperty(format.propertyKey) == 'true'}"> checked</c:if>> ${format.extension}</label> </c:forEach></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
