<%-- The console's header: the user, login and logout, and the languages of the setting "locales". --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<c:set var="base" value="${pageContext.request.contextPath}"/>
<html><body>
<a href="${base}/index.jsp" target="_top">kms</a>
<c:choose>
<c:when test="${empty pageContext.request.userPrincipal}"><a href="${base}/servlet/Pub/Login" target="pnsMain">Login</a></c:when>
<c:otherwise><c:out value="${pageContext.request.userPrincipal.name}"/> <a href="${base}/servlet/Pub/LogoutUser" target="_top">Logout</a></c:otherwise>
</c:choose>
<c:forEach var="l" items="${locales}"> <a href="${base}/servlet/Pub/ChangeLang?preferredLocale=${l.language}" target="_top"><c:out value="${l.displayLanguage}"/></a></c:forEach>
</body></html>
