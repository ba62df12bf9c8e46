<%-- Thematic wizard: the ranges of the current ranged theme, with the number of features in each. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.RangedTheme,com.obbelio.map.om.RangeElement" %>
<% RangedTheme ranged = (RangedTheme) session.getAttribute("currentTheme"); %>
<% if (request.getAttribute("error") != null) { %><p class="error"><%= request.getAttribute("error") %></p><% } %>
<table class="ranges"><% for (RangeElement range : ranged.getRanges().getRangeElements()) { %>
<tr><td><%= range.getMinimalValue() %></td><td><%= range.getMaximalValue() %></td><td><%= range.getNbrFeature() %></td></tr><% } %>
</table>
<a href="InsertNewTheme">OK</a>
