<%-- The installed updates (MaintenanceHistories): each one's readme, and the rollback of the last. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<c:set var="action" value="${pageContext.request.contextPath}/map.system.maintenance.struts.History.do"/>
<kms:setLocale/><kms:error/>
<table>
<tr><th>Version</th><th>Name</th><th>Action</th><th>User</th><th>Date</th><th></th></tr>
<c:forEach var="history" items="${MaintenanceHistories}">
<tr><td><c:out value="${history.version}"/></td><td><c:out value="${history.name}"/></td><td><c:out value="${history.action}"/></td><td><c:out value="${history.user}"/></td><td><c:out value="${history.date}"/></td>
<td><a href="${action}?operation=readReadmeFile&amp;version=<c:out value='${history.version}'/>">Readme</a>
<c:if test="${history.version == version}"><a href="${action}?operation=rollback&amp;version=<c:out value='${history.version}'/>">Rollback</a></c:if></td></tr>
</c:forEach>
</table>
