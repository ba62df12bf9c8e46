<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- The classic navigator: the map and, for each tool the project shows, a link to the page its tag opens (the url it joins to baseHREF);
     the tools that take a point of the map (capture XY, drill down, info, ...) post the point clicked on its image, the others the points or
     the fields that their action reads. --%>
<html><head><title>map</title></head><body>
<img id="map" width="${mapConfig.mapWidth}" height="${mapConfig.mapHeight}" src="${pageContext.request.contextPath}/servlet/tools.nav.server./Map?mapInstanceKey=<c:out value="${mapInstanceKey}"/>">
<%-- the frame that the select and named view tools answer to, and what their answers call: a script answer calls
     parent.toolbars.refreshMap() and sets parent.scriptLoading to false; the others (OK, or nothing) are followed by the redrawn map --%>
<script>var remoteScriptQueue = [], scriptLoading = true, toolbars = {refreshMap: function () { var map = document.getElementById('map'); map.src = map.src.split('&t=')[0] + '&t=' + new Date().getTime(); }};</script>
<iframe name="answer" width="0" height="0" onload="if (scriptLoading) toolbars.refreshMap(); scriptLoading = true"></iframe>
<%-- what the layers window's answer to "apply the options" calls on this page, its opener: the map redrawn, then this page shown again
     with the map's layers as they now are --%>
<script>function refreshMap() { toolbars.refreshMap(); } function reloadLayerControl(layerID) { location.href = '${pageContext.request.contextPath}/map.navigator.InitMap.do?mapInstanceKey=<c:out value="${mapInstanceKey}"/>'; }</script>
<c:set var="start">baseHREF+'</c:set><c:set var="q">'</c:set>
<c:set var="c" value="${pageContext.request.contextPath}"/><c:set var="map">${c}/servlet/tools.nav.server./Map?mapInstanceKey=<c:out value="${mapInstanceKey}"/></c:set>
<c:set var="k"><input type="hidden" name="mapInstanceKey" value="<c:out value="${mapInstanceKey}"/>"></c:set>
<c:set var="layers"><select name="layerID"><c:forEach var="layer" items="${mapConfig.layers}"><option value="${layer.id}"><c:out value="${layer.name}"/></option></c:forEach></select></c:set>
<c:set var="rect">from x <input name="initialX" size="4"> y <input name="initialY" size="4"> to x <input name="lastX" size="4"> y <input name="lastY" size="4"> <input type="submit"></c:set>
<ul id="tools">
<c:forTokens var="list" items="navigationItems,toolItems,optionItems,otherItems" delims=","><c:forEach var="tool" items="${mapConfig[list]}">
<c:set var="url" value="${fn:substringBefore(fn:substringAfter(tool.OLControlInitObject, start), q)}"/><c:if test="${fn:startsWith(url, '/')}"><c:set var="url" value="${fn:substring(url, 1, -1)}"/></c:if>
<li><c:choose><c:when test="${tool.mapToolInfo.name == 'xy' || tool.mapToolInfo.name == 'expand'}"><%-- the point clicked on the map (x, y) --%>
<form method="post" action="${pageContext.request.contextPath}/${tool.mapToolInfo.name == 'xy' ? 'servlet/tools.capturexy.server./CaptureXYPage' : 'map.tools.drilldown.DrilldownToolBean.do'}"><input type="hidden" name="mapInstanceKey" value="<c:out value="${mapInstanceKey}"/>">
<c:out value="${tool.mapToolInfo.displayName}"/> <input type="image" src="${pageContext.request.contextPath}/servlet/tools.nav.server./Map?mapInstanceKey=<c:out value="${mapInstanceKey}"/>"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'contract'}"><a href="${pageContext.request.contextPath}/map.tools.drilldown.RollupToolBean.do?mapInstanceKey=<c:out value="${mapInstanceKey}"/>"><c:out value="${tool.mapToolInfo.displayName}"/></a></c:when>
<c:when test="${tool.mapToolInfo.name == 'zoomIn'}"><%-- in or out to the rectangle of two points (a point: by two), recentre on a click --%>
<c:out value="${tool.mapToolInfo.displayName}"/>
<c:forTokens var="zoom" items="ZoomIn,ZoomOut" delims=","><form method="post" action="${c}/map.tools.nav.${zoom}Tool.do">${k}<c:out value="${zoom}"/> ${rect}</form></c:forTokens>
<form method="post" action="${c}/map.tools.nav.RecenterTool.do">${k}Recenter <input type="image" name="mapimage" src="${map}"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'info' || tool.mapToolInfo.name == 'selectByPoint'}"><%-- the point clicked on the map: info reads mapimage.x and .y, the selection x and y --%>
<form method="post" action="${c}/${tool.mapToolInfo.name == 'info' ? 'map.tools.info.client.InfoToolBean.do' : 'map.tools.browse.SelectByPointTool.do'}">${k}<span<c:if test="${tool.mapToolInfo.name == 'info'}"> data-config="<c:out value="${tool.OLControlInitObject}"/>"</c:if>><c:out value="${tool.mapToolInfo.displayName}"/></span>
<c:if test="${fn:contains(tool.OLControlInitObject, 'CHOOSE')}"><input type="hidden" name="pop" value="pop">${layers}</c:if>
<input type="image"${tool.mapToolInfo.name == 'info' ? ' name="mapimage"' : ' formtarget="answer"'} src="${map}"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'annotation'}"><%-- the point clicked on the map, then the note's text on the page it leads to --%>
<form method="post" action="${c}/servlet/tools.annotation./Annotation">${k}<c:out value="${tool.mapToolInfo.displayName}"/> <input type="image" name="mapimage" src="${map}"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'hotlink'}"><%-- the point's links (the one link followed at once), or its tooltip: a script that the answer frame runs, which
     calls the tool's setTooltipLayer(x, y, tool, layerX, layerY, text) and reads myContainer.doc --%>
<script>toolbars.tools = {hotlink: {setTooltipLayer: function (x, y, tool, layerX, layerY, text) { document.getElementById('tooltip').textContent = text.replace(/&nbsp;/g, '\u00a0'); }}}; var myContainer = {doc: document};</script>
<c:forTokens var="search" items="SearchFeatureHotlink,SearchFeatureTootip" delims=",">
<form method="post" action="${c}/map.tools.hotlink.${search}.do"${search == 'SearchFeatureTootip' ? ' target="answer"' : ''}>${k}<c:out value="${search}"/> x <input name="cursorX" size="4"> y <input name="cursorY" size="4"> <input type="submit"></form></c:forTokens>
<span id="tooltip"></span></c:when>
<c:when test="${tool.mapToolInfo.name == 'selectByRectangle'}"><form method="post" action="${c}/map.tools.browse.SelectByRectangleTool.do">${k}<input type="hidden" name="pop" value="${fn:contains(tool.OLControlInitObject, 'CHOOSE') ? 'pop' : ''}">${fn:contains(tool.OLControlInitObject, 'CHOOSE') ? layers : ''}
<c:out value="${tool.mapToolInfo.displayName}"/> ${fn:replace(rect, 'submit"', 'submit" formtarget="answer"')}</form></c:when>
<c:when test="${tool.mapToolInfo.name == 'radiusSelect'}"><form method="post" action="${c}/map.tools.browse.SelectByRadiusTool.do">${k}<input type="hidden" name="shift" value="false"><%-- the radius entered (TYPE_CHOOSE) or drawn --%>
<c:out value="${tool.mapToolInfo.displayName}"/> centre x <input name="initialX" size="4"> y <input name="initialY" size="4"> <c:choose><c:when test="${fn:contains(tool.OLControlInitObject, '.TYPE_CHOOSE')}">radius <input name="radius" size="4"> ${layers}</c:when>
<c:otherwise><input type="hidden" name="radius" value="null">to x <input name="endX" size="4"> y <input name="endY" size="4"></c:otherwise></c:choose> <input type="submit" formtarget="answer"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'polygonSelect' || tool.mapToolInfo.name == 'rule'}"><%-- points: x,y,x,y,... of the image --%>
<form method="post" action="${c}/${tool.mapToolInfo.name == 'rule' ? 'map.tools.rule.GetDistance.do' : 'map.tools.browse.SelectByPolygonTool.do'}">${k}<c:if test="${tool.mapToolInfo.name != 'rule'}"><input type="hidden" name="pop" value="${fn:contains(tool.OLControlInitObject, 'CHOOSE') ? 'pop' : ''}">${fn:contains(tool.OLControlInitObject, 'CHOOSE') ? layers : ''}<input type="hidden" name="shift" value="false"></c:if>
<c:out value="${tool.mapToolInfo.displayName}"/> <input name="points"> <input type="submit"${tool.mapToolInfo.name == 'rule' ? '' : ' formtarget="answer"'}></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'zoomandcenter'}"><%-- the project's mode: classic, or embed (its answer is empty: the map is then redrawn) --%>
<c:set var="embed" value="${tool.workspace.getProperty('tool.com.obbelio.map.tools.status.ZoomAndCenterComponentMapToolInfo.mode') == 'embed'}"/>
<a href="${c}/map.tools.status.${embed ? 'ZoomAndCenterEmbedUpdate' : 'ZoomAndCenterUpdate'}.do?mapInstanceKey=<c:out value="${mapInstanceKey}"/>"><c:out value="${tool.mapToolInfo.displayName}"/></a>
<form method="post" action="${c}/map.tools.status.${embed ? 'SetZoomAndCenterEmbed' : 'ZoomAndCenterToolBean'}.do"${embed ? ' target="answer"' : ''}>${k}zoom <input name="zoom" size="6"> centre x <input name="centerX" size="8"> y <input name="centerY" size="8"> <input type="submit"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'unselectAll' || tool.mapToolInfo.name == 'cursor' || tool.mapToolInfo.name == 'refresh'}">
<c:set var="every" value="${fn:substringBefore(fn:substringAfter(tool.OLControlInitObject, 'automaticRefreshInterval:'), ' ')}"/><c:if test="${not empty every}"><meta http-equiv="refresh" content="<c:out value="${every}"/>;url=${c}/map.navigator.InitMap.do?mapInstanceKey=<c:out value="${mapInstanceKey}"/>"></c:if>
<c:if test="${!fn:contains(tool.OLControlInitObject, 'hidden:true')}"><a href="${c}/${tool.mapToolInfo.name == 'unselectAll' ? 'map.tools.browse.UnselectAllTool' : (tool.mapToolInfo.name == 'cursor' ? 'map.tools.cursor.CursorInfo' : 'map.navigator.InitMap')}.do?mapInstanceKey=<c:out value="${mapInstanceKey}"/>"><c:out value="${tool.mapToolInfo.displayName}"/></a></c:if></c:when>
<c:when test="${tool.mapToolInfo.name == 'overview'}"><%-- the overview's own map, made for this page and drawn around the map's view at the project's ratio; a click on it centres the map there --%>
<c:import var="made" url="/map.tools.overview.InitMapOverview.do"><c:param name="mapInstanceKey" value="${mapInstanceKey}"/><c:param name="width" value="150"/><c:param name="height" value="100"/></c:import>
<form method="post" action="${c}/map.tools.overview.OverviewTool.do">${k}<input type="hidden" name="overview.key" value="<c:out value="${fn:trim(fn:substringBefore(fn:substringAfter(made, 'overviewKey:'), ','))}"/>">
<c:out value="${tool.mapToolInfo.displayName}"/> <input type="image" name="overview" src="${c}/servlet/tools.overview./Image?mapInstanceKey=<c:out value="${fn:trim(fn:substringBefore(fn:substringAfter(made, 'overviewKey:'), ','))}"/>&amp;sourceKey=<c:out value="${mapInstanceKey}"/>"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'compassandscale'}"><%-- the zoom bar's range: map units a pixel, from its scale reference --%>
<span data-min-resolution="${mapConfig.minResolution}" data-max-resolution="${mapConfig.maxResolution}"><c:out value="${tool.mapToolInfo.displayName}"/></span></c:when>
<c:when test="${tool.mapToolInfo.name == 'print'}"><form method="post" action="${c}/map.tools.print.server.GeneratePdf.do">${k}<input type="hidden" name="width" value="${mapConfig.mapWidth}"><input type="hidden" name="height" value="${mapConfig.mapHeight}">
<c:out value="${tool.mapToolInfo.displayName}"/> <select name="orientation"><option>portrait</option><option>landscape</option></select> <select name="dimension"><option>a4</option><option>letter</option><option>legal</option></select> <input type="submit"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'searchpanel' && not empty tool.OLControlInitObject}"><%-- the words searched in the project's indexed text: the
     search reads the navigator's state that its token names in the session, which the base navigator keeps there through the state service
     (putState); this page keeps the state of its map's project the same way, under a token of its map --%>
<c:set var="token">search<c:out value="${mapInstanceKey}"/></c:set>
<c:import var="kept" url="/rest/State"><c:param name="m" value="putState"/><c:param name="mapInstanceKey" value=""/><c:param name="state" value='{"token":"${token}","mapKey":"${tool.workspace.key}"}'/></c:import>
<form method="post" action="${c}/map.tools.search.SearchProject.do"><input type="hidden" name="token" value="${token}"><input type="hidden" name="maxResults" value="<c:out value="${tool.workspace.getProperty('baseSearch.results', '10')}"/>">
<input type="hidden" name="embedHeight" value="${mapConfig.mapHeight}"><input type="hidden" name="unit" value="<c:out value="${mapConfig.unit}"/>"><input type="hidden" name="mapWidth" value="${mapConfig.mapWidth}"><input type="hidden" name="mapHeight" value="${mapConfig.mapHeight}">
<span data-config="<c:out value="${tool.OLControlInitObject}"/>"><c:out value="${tool.mapToolInfo.displayName}"/></span> <input name="searchValue"> <input type="submit"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'namedView'}"><%-- the project's saved views, as GetPropertiesCommand lists them from the project's
     stored properties (named_view.<n>.*, numbered from 1 to the first gap), as "longitude;latitude;zoom": the map goes to the one chosen --%>
<jsp:useBean id="namedViews" class="com.obbelio.map.tools.nv.server.GetPropertiesCommand"/>${namedViews.setWorkspace(tool.workspace)}${namedViews.execute()}<c:set var="views" value="${namedViews.properties}"/>
<form method="post" action="${c}/map.tools.nv.NameViewToolBean.do" target="answer">${k}<c:out value="${tool.mapToolInfo.displayName}"/> <select name="selection">
<c:forEach var="n" begin="1" end="${fn:length(views) / 4}"><c:set var="view">named_view.${n}.</c:set>
<option value="<c:out value="${views[view.concat('longitude')]};${views[view.concat('latitude')]};${views[view.concat('zoom')]}"/>"><c:out value="${views[view.concat('description')]}"/></option></c:forEach>
</select> <input type="submit"></form></c:when>
<c:when test="${tool.mapToolInfo.name == 'sendtofriend'}"><a href="${c}/servlet/tools.sendtofriend.server./SendTofriend?mapInstanceKey=<c:out value="${mapInstanceKey}"/>"><c:out value="${tool.mapToolInfo.displayName}"/></a></c:when>
<c:when test="${tool.mapToolInfo.name == 'layers'}"><%-- the layers page in a window of its own, whose answers call this page's functions above --%>
<a href="${c}/<c:out value="${url}?mapInstanceKey=${mapInstanceKey}"/>" target="_blank" rel="opener"><c:out value="${tool.mapToolInfo.displayName}"/></a></c:when>
<c:when test="${empty url}"><c:out value="${tool.mapToolInfo.displayName}"/></c:when>
<c:otherwise><c:set var="sep" value="${fn:endsWith(url, '=') ? '' : (fn:contains(url, '?') ? '&' : '?mapInstanceKey=')}"/><c:if test="${sep == '&'}"><c:set var="sep" value="&mapInstanceKey="/></c:if>
<a href="${pageContext.request.contextPath}/<c:out value="${url}${sep}${mapInstanceKey}"/>"<c:if test="${tool.mapToolInfo.name == 'find'}"> target="_blank" rel="opener"</c:if>><c:out value="${tool.mapToolInfo.displayName}"/></a></c:otherwise></c:choose></li>
</c:forEach></c:forTokens>
</ul>
</body></html>
