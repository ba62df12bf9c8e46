<%-- The add layer tool: the table could not be added. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p class="error"><c:out value="${message}"/></p>
<a href="${pageContext.request.contextPath}/ui/base/pub/addlayer/AddLayer.jsp?mapInstanceKey=<c:out value="${param.mapInstanceKey}"/>">add layer</a></body></html>
