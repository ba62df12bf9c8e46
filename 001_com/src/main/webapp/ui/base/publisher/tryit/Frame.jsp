<%-- The frame of the trial sign-up's pages: includes the page named by "page". --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><jsp:include page="<%= request.getParameter(\"page\") %>"/></body></html>
