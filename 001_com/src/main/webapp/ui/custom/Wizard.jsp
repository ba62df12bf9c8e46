<%-- The frame of the tools' pages: includes the page that the command names in "incl" (a request
     attribute after a forward, a parameter after a redirect); the thematic wizard's pages, but its last, offer its exit. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><body><jsp:include page="<%= request.getAttribute(\"incl\") != null ? (String) request.getAttribute(\"incl\") : request.getParameter(\"incl\") %>"/>
<c:if test="${fn:startsWith(incl, '/ui/base/themes/') && incl != '/ui/base/themes/EndWizard.jsp'}"><p><a href="${pageContext.request.contextPath}/servlet/tools.themes.server./ExitWizard?mapInstanceKey=<c:out value="${thematicInfos.mapInstanceKey}"/>">exit the wizard</a></p></c:if></body></html>
