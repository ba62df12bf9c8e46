<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p>Table not defined</p>
<c:forEach var="message" items="${requestScope['org.apache.struts.action.ERROR'].get()}"><p><c:out value="${message.key}"/></p></c:forEach>
</body></html>
