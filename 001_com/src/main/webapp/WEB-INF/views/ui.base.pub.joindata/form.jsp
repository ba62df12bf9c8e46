<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<form method="post" action="${pageContext.request.contextPath}/ui/base/pub/joindata/update.do">
<p>Data table: <input name="descTable" value="<c:out value='${sessionScope.joinDataForm.descTable}'/>"/>
 key <input name="descTableID" value="<c:out value='${sessionScope.joinDataForm.descTableID}'/>"/></p>
<p>Geographic table: <input name="geoTable" value="<c:out value='${sessionScope.joinDataForm.geoTable}'/>"/>
 key <input name="geoTableID" value="<c:out value='${sessionScope.joinDataForm.geoTableID}'/>"/></p>
<p>Join: <c:out value="${sessionScope.joinDataForm.type}"/> <c:out value="${sessionScope.joinDataForm.linkType}"/></p>
<p>Save in <c:out value="${sessionScope.joinDataForm.saveFolder}"/> as <c:out value="${sessionScope.joinDataForm.layerName}"/></p>
<c:forEach var="message" items="${requestScope['org.apache.struts.action.ERROR'].get()}"><p>Error: <c:out value="${message.key}"/></p></c:forEach>
</form>
</body></html>
