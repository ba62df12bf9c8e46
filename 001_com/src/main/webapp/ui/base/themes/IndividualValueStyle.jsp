<%-- Thematic wizard: the classes of the current theme (one a value), with the number of features in each and their style; the colour scheme of the classes (map.tools.themes.UpdateIndividualValueColorScheme, or the wizard's UpdateIndividualValueColorType, which comes back here). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.tools.themes.server.SetStyleCommand,com.obbelio.map.tools.themes.server.ThemeClass,org.apache.commons.lang.StringEscapeUtils" %>
<% SetStyleCommand style = (SetStyleCommand) request.getAttribute("SetStyleCommand"); String ctx = request.getContextPath(); int i = 0; %>
<script>function refresh() { location.href = "<%= ctx %>/servlet/tools.themes.server./SetStyle"; }</script>
<table class="classes"><% for (Object o : style.getClasses()) { ThemeClass c = (ThemeClass) o; %>
<tr><td><%= StringEscapeUtils.escapeHtml(c.getDescription()) %></td><td><%= c.getCount() %></td><td><img src="<%= ctx %>/map.tools.themes.StyleOverview.do?style=<%= i %>" alt="style"/></td><td><a href="<%= ctx %>/map.tools.themes.PrepareStyleSelection.do?style=<%= i++ %>" target="_blank" rel="opener">style</a></td></tr><% } %>
</table>
<form method="post" action="<%= ctx %>/map.tools.themes.UpdateIndividualValueColorScheme.do"><select name="colorType"><option>GENERAL</option><option>DARK</option><option>LIGHT</option></select><input type="submit" value="colours"/></form>
<form method="post" action="UpdateIndividualValueColorType"><select name="colorType"><% for (String type : new String[] {"GENERAL", "DARK", "LIGHT"}) { %><option<%= type.equals(((com.obbelio.map.tools.themes.server.ThematicInfos) session.getAttribute("thematicInfos")).getColorType()) ? " selected" : "" %>><%= type %></option><% } %></select><input type="submit" value="colour scheme"/></form>
<ul><li><a href="Legend">legend</a></li><li><a href="InsertNewTheme">OK</a></li></ul>
