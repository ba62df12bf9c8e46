<%-- The frame of the tools' pages: includes the page that the command names in "incl". --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><jsp:include page="<%= (String) request.getAttribute(\"incl\") %>"/></body></html>
