<%-- Thematic wizard, last page, and the way back to the wizard's map (the map that the command names, else the exit's). --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><fmt:setBundle basename="com.obbelio.map.tools.themes.server.ThematicWizardStrings"/>
<c:if test="${not empty message}"><p class="end"><fmt:message key="${message}"/></p></c:if>
<c:set var="key" value="${empty requestScope.mapInstanceKey ? param.mapInstanceKey : requestScope.mapInstanceKey}"/>
<c:if test="${not empty key}"><p><a href="${pageContext.request.contextPath}/map.navigator.InitMap.do?mapInstanceKey=<c:out value="${key}"/>">map</a></p></c:if>
