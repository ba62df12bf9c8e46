<%-- Thematic wizard, last page. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<p class="end"><%= request.getAttribute("message") %></p>
