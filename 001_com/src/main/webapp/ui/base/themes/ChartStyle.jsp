<%-- Thematic wizard: what bar and pie charts share on their style pages: the columns with their brushes, the charts' position, the value the largest chart stands for and how sizes vary. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<script>function refresh() { location.href = "${ctx}/servlet/tools.themes.server./SetStyle"; }</script>
<table class="columns"><c:forEach var="column" items="${currentTheme.themeColumns}" varStatus="s"><tr><td><c:out value="${column}"/></td>
<td><img src="${ctx}/map.tools.themes.StyleOverview.do?style=${s.index}" alt="style"/></td><td><a href="${ctx}/map.tools.themes.PrepareStyleSelection.do?style=${s.index}" target="_blank" rel="opener">style</a></td></tr></c:forEach></table>
<form method="post" action="${ctx}/map.tools.themes.UpdateSymbolThemeValue.do"><input name="atValue" value="${currentTheme.atValue}"/><input type="submit" value="largest at"/></form>
<form method="post" action="${ctx}/map.tools.themes.UpdateSymbolThemePosition.do"><select name="symboltheme.position"><c:forEach var="p" begin="1" end="9"><option${p == 5 ? ' selected' : ''}>${p}</option></c:forEach></select> <c:out value="${currentTheme.position}"/><input type="submit" value="position"/></form>
<form method="post" action="${ctx}/map.tools.themes.UpdateSymbolThemeTransformation.do"><input name="varySize" value="<c:out value="${currentTheme.varySizeBy}"/>"/><input type="submit" value="vary size by"/></form>
