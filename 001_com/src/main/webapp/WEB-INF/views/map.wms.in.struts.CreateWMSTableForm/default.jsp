<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<form method="post" action="${pageContext.request.contextPath}/map.wms.in.struts.UpdateWMSTable.do">
<p>Server: <c:out value="${sessionScope.addWMSTable.serverURL}"/></p>
<p>Name: <input name="fileName"/></p>
<p>Formats: <c:forEach var="format" items="${sessionScope.addWMSTable.imageFormatList}"><c:out value="${format}"/> </c:forEach></p>
</form>
</body></html>
