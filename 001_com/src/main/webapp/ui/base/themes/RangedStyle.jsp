<%-- Thematic wizard: the style of the current ranged theme: each range with its number of features and its style preview; a range's colour from the colour card (the end ranges set the ramp), its symbols' size (points) or its lines' thickness (lines), the ramp from a colour family, the style from the style selector. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/><c:set var="objectType" value="${thematicInfos.geometryType == 1 ? 'point' : thematicInfos.geometryType == 2 ? 'line' : 'region'}"/>
<script>function refresh() { location.href = "${ctx}/servlet/tools.themes.server./SetStyle"; }</script>
<table class="classes"><c:forEach var="c" items="${SetStyleCommand.classes}" varStatus="s"><tr><td><c:out value="${c.description}"/></td><td>${c.count}</td>
<td><img src="${ctx}/map.tools.themes.StyleOverview.do?style=${s.index}" alt="style"/></td>
<td><a href="ColorCard?rangeID=${s.index}&amp;card=ColorCard&amp;objectType=${objectType}" target="_blank" rel="opener">colour</a></td><td><a href="${ctx}/map.tools.themes.PrepareStyleSelection.do?style=${s.index}" target="_blank" rel="opener">style</a></td><c:set var="vd" value="${currentTheme.ranges.rangeElements[s.index].visualDescription}"/>
<c:if test="${objectType == 'point'}"><td><form method="post" action="SetSymbolSize"><input type="hidden" name="rangeID" value="${s.index}"/><input name="symbolSize" value="${vd.symbol.size}"/><input type="submit" value="size"/></form></td></c:if>
<c:if test="${objectType == 'line'}"><td><form method="post" action="SetThickness"><input type="hidden" name="rangeID" value="${s.index}"/><input name="thickness" value="${vd.line.thickness}"/><input type="submit" value="thickness"/></form></td></c:if></tr></c:forEach></table>
<ul><li><a href="FamillyColorCard?objectType=${objectType}" target="_blank" rel="opener">colour family</a></li><c:if test="${objectType == 'point'}"><li><a href="SymbolShapeCard">symbol</a></li></c:if>
<li><a href="WizardNavigation">back</a></li><li><a href="Legend">legend</a></li><li><a href="InsertNewTheme">OK</a></li></ul>
