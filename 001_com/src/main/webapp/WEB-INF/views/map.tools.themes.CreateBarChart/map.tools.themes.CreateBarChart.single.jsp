<%-- Thematic wizard: the columns of the current bar chart theme and the value its largest chart stands for. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.SymbolTheme,java.util.Enumeration" %>
<% SymbolTheme chart = (SymbolTheme) session.getAttribute("currentTheme"); %>
<table class="chart"><tr><% for (Enumeration e = chart.getThemeColumns(); e.hasMoreElements();) { %><td><%= e.nextElement() %></td><% } %>
<td><%= chart.getAtValue() %></td></tr></table>
<a href="servlet/tools.themes.server./SetStyle">style</a> <a href="servlet/tools.themes.server./InsertNewTheme">OK</a>
