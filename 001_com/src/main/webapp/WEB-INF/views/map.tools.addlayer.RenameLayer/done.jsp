<%-- The selection was saved as a layer of its own. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p class="done" id="<%= request.getAttribute("layerId") %>">ok</p></body></html>
