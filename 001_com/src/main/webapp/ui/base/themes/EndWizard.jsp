<%-- Thematic wizard, last page. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><fmt:setBundle basename="com.obbelio.map.tools.themes.server.ThematicWizardStrings"/>
<c:if test="${not empty message}"><p class="end"><fmt:message key="${message}"/></p></c:if>
