<%-- The projects that anyone may see (workspaces), each opening the mobile map. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html><body>
<ul>
<c:forEach var="w" items="${workspaces}">
<li><a href="${pageContext.request.contextPath}/map.navigator.wsnav.WSNav.do?mobile=true&amp;width=320&amp;height=480&amp;workspaceKey=<c:out value='${w.key}'/>"><c:out value="${w.title}"/></a></li>
</c:forEach>
</ul>
</body></html>
