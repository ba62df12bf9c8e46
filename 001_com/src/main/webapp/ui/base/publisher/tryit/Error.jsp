<%-- A failed sign-up: includes the page that tells why ("error"). --%>
<%@ page contentType="text/html; charset=UTF-8" %><jsp:include page="<%= request.getParameter(\"error\") %>"/>
