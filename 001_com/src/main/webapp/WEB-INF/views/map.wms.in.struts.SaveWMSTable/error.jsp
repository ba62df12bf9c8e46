<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>WMS table not saved: <c:out value="${param.error}"/></p>
<c:forEach var="message" items="${sessionScope['org.apache.struts.action.ERROR'].get()}"><p><c:out value="${message.key}"/></p></c:forEach>
</body></html>
