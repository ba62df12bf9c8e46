<%-- Named views: the view just saved, as "longitude;latitude;zoom". --%>
<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<html><body><p class="view" title="<%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("description"))) %>"><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("value"))) %></p></body></html>
