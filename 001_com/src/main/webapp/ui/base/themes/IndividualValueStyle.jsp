<%-- Thematic wizard: the classes of the current theme (one a value), with the number of features in each. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.tools.themes.server.SetStyleCommand,com.obbelio.map.tools.themes.server.ThemeClass,org.apache.commons.lang.StringEscapeUtils" %>
<% SetStyleCommand style = (SetStyleCommand) request.getAttribute("SetStyleCommand"); %>
<table class="classes"><% for (Object o : style.getClasses()) { ThemeClass c = (ThemeClass) o; %>
<tr><td><%= StringEscapeUtils.escapeHtml(c.getDescription()) %></td><td><%= c.getCount() %></td></tr><% } %>
</table>
<a href="InsertNewTheme">OK</a>
