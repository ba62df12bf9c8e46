<%-- The find tool's settings: whether it is used, its searches (each shown or not), and the wizard that sets up each one. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.tools.find.FindObjectsFactory" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><html><body>
<jsp:include page="/ui/base/edit/design/tools/ToolUse.jsp"><jsp:param name="tool" value="com.obbelio.map.tools.find.FindMapToolInfo"/></jsp:include>
<% pageContext.setAttribute("searches", FindObjectsFactory.createSearchElementList(request.getParameter("workspaceKey"))); %>
<form method="post" action="${pageContext.request.contextPath}/map.tools.find.ToolConfig.do"><input type="hidden" name="workspaceKey" value="<c:out value="${ws.key}"/>">
<p><label><input type="checkbox" name="active" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label></p>
<table><c:forEach var="search" items="${searches}"><tr><td><label><input type="checkbox" name="${search.searchType}_active" value="true"<c:if test="${search.searchElementActive}"> checked</c:if>> <fmt:bundle basename="com.obbelio.map.tools.find.LocalStrings"><fmt:message key="${search.searchType}"/></fmt:bundle></label></td>
<td><c:out value="${search.description}"/></td><td>zoom <c:out value="${search.zoom}"/></td><td><c:out value="${search.rendition}"/><c:if test="${search.enabledRendition}"> (drawn)</c:if></td>
<td><a href="${pageContext.request.contextPath}/map.tools.find.wizard.SelectConfigInterface.do?workspaceKey=<c:out value="${ws.key}"/>&amp;type=${search.searchType}&amp;searchElementID=${search.searchElementID}&amp;delete=true">set up</a></td></tr></c:forEach></table>
<p><input type="submit" value="Save"></p></form>
</body></html>
