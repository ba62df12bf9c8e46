<%-- The layer could not be renamed: the reason. --%>
<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<html><body><p class="error"><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("message"))) %></p></body></html>
