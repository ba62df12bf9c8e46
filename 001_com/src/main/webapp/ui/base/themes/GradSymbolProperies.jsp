<%-- Thematic wizard: the graduated symbols of the current theme, their largest size at the column's largest value; the value, the way sizes vary, a symbol of their own for negative values, the symbols' style, colour and shape. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.map.om.GradSymbol" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<% GradSymbol grad = (GradSymbol) session.getAttribute("currentTheme"); %><c:set var="ctx" value="${pageContext.request.contextPath}"/>
<script>function refresh() { location.href = "${ctx}/servlet/tools.themes.server./SetStyle"; }</script>
<table class="gradSymbol">
<tr><td><%= grad.getThemeColumn() %></td><td><%= grad.getAtValue() %></td><td><%= grad.getMaxSize() %></td><td><%= grad.getVarySizeBy() %></td></tr>
</table>
<form method="post" action="${ctx}/map.tools.themes.UpdateSymbolThemeValue.do"><input name="atValue" value="<%= grad.getAtValue() %>"/><input type="submit" value="largest at"/></form>
<form method="post" action="${ctx}/map.tools.themes.UpdateSymbolThemeTransformation.do"><input name="varySize" value="<%= grad.getVarySizeBy() %>"/><input type="submit" value="vary size by"/></form>
<form method="post" action="${ctx}/map.tools.themes.UpdateGradSymbolNegative.do"><select name="inflect"><option value="true">negative values apart</option><option value="false"<%= grad.getInflectVisualDescription() == null ? " selected" : "" %>>one symbol</option></select><input type="submit" value="negative values"/></form>
<table class="symbols"><c:forEach var="s" begin="1" end="${currentTheme.inflectVisualDescription == null ? 1 : 2}"><tr><td><img src="${ctx}/map.tools.themes.StyleOverview.do?style=${s}" alt="symbol"/></td>
<td><a href="${ctx}/map.tools.themes.PrepareStyleSelection.do?style=${s}" target="_blank" rel="opener">style</a></td><td><a href="ColorCard?inflect=${s == 2}" target="_blank" rel="opener">colour</a></td><td><a href="SymbolShapeCard?inflect=${s == 2}">shape</a></td></tr></c:forEach></table>
<ul><li><a href="Legend">legend</a></li><li><a href="InsertNewTheme">OK</a></li></ul>
