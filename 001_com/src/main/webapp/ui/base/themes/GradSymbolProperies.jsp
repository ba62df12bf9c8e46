<%-- Thematic wizard: the graduated symbols of the current theme, their largest size at the column's largest value. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.GradSymbol" %>
<% GradSymbol grad = (GradSymbol) session.getAttribute("currentTheme"); %>
<table class="gradSymbol">
<tr><td><%= grad.getThemeColumn() %></td><td><%= grad.getAtValue() %></td><td><%= grad.getMaxSize() %></td><td><%= grad.getVarySizeBy() %></td></tr>
</table>
<a href="InsertNewTheme">OK</a>
