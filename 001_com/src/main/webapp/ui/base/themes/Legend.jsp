<%-- Thematic wizard: the legend of the current theme, its preview and its settings (map.tools.themes.UpdateLegend*, or the wizard's SetLegend, which comes back here), then the end of the wizard. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="legend" value="${currentTheme.legend}"/><c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p><img src="${ctx}/map.tools.themes.LegendOverviewImage.do" alt="legend"/></p>
<form method="post" action="${ctx}/map.tools.themes.UpdateLegendTitle.do"><input name="legendTitle" value="<c:out value="${legend.title}"/>"/><input type="submit" value="title"/></form>
<form method="post" action="${ctx}/map.tools.themes.UpdateLegendSubTitle.do"><input name="legendSubTitle" value="<c:out value="${legend.subTitle}"/>"/><input type="submit" value="subtitle"/></form>
<form method="post" action="${ctx}/map.tools.themes.UpdateLegendOrder.do"><select name="legendOrder"><option value="true"${legend.ascending ? ' selected' : ''}>ascending</option><option value="false"${legend.ascending ? '' : ' selected'}>descending</option></select><input type="submit" value="order"/></form>
<form method="post" action="${ctx}/map.tools.themes.UpdateLegendCount.do"><select name="legendCount"><option value="true"${legend.count ? ' selected' : ''}>with counts</option><option value="false"${legend.count ? '' : ' selected'}>without counts</option></select><input type="submit" value="counts"/></form>
<form method="post" action="SetLegend"><input type="hidden" name="action" value="changeTitle"/><input name="title" value="<c:out value="${legend.title}"/>"/><input type="submit" value="title"/></form>
<form method="post" action="SetLegend"><input type="hidden" name="action" value="changeSubTitle"/><input name="subTitle" value="<c:out value="${legend.subTitle}"/>"/><input type="submit" value="subtitle"/></form>
<form method="post" action="SetLegend"><input type="hidden" name="action" value="changeOrder"/><select name="order"><option value="true"${legend.ascending ? ' selected' : ''}>ascending</option><option value="false"${legend.ascending ? '' : ' selected'}>descending</option></select><input type="submit" value="order"/></form>
<form method="post" action="SetLegend"><input type="hidden" name="action" value="changeCount"/><label><input type="checkbox" name="showRecord"${legend.count ? ' checked' : ''}/>with counts</label><input type="submit" value="counts"/></form>
<ul><li><a href="SetStyle">back</a></li><li><a href="SetLegend?action=finish">OK</a></li></ul>
