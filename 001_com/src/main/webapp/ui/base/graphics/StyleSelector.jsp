<%-- The style selector's page of one kind of style (param rendition: Region, Pen, Symbol, Font; error
     when the caller left no style). It edits copies "<sequenceid>_temp_<kind>" of the styles that the
     caller put in the session as "<sequenceid>_<kind>", so the caller's own styles change only on OK; the
     map.graphics.Set* actions change those copies and come back here, which shows the sample of the style
     edited; map.graphics.RemoveStyleObjects keeps (ok) or drops them and goes on to action. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %><%
  String kind = request.getParameter("rendition");
  String name = "Region".equals(kind) ? "brush" : kind == null ? null : kind.toLowerCase();
  String seq = request.getParameter("sequenceid");
  for (String k : new String[] {"brush", "pen", "symbol", "font"}) {
    Object style = session.getAttribute(seq + "_" + k);
    if (name != null && style != null && session.getAttribute(seq + "_temp_" + k) == null) {
      session.setAttribute(seq + "_temp_" + k, style.getClass().getMethod("clone").invoke(style));
    }
  }
  request.setAttribute("style", name == null ? null : session.getAttribute(seq + "_temp_" + name));
  request.setAttribute("pen", session.getAttribute(seq + "_temp_pen"));
%><html><head><title>Style</title></head><body>
<p id="style"><c:out value="${param.rendition}"/>: <c:out value="${style}"/><c:if test="${param.rendition == 'Region' && pen != null}"> <c:out value="${pen}"/></c:if></p>
<c:set var="ctx" value="${pageContext.request.contextPath}"/><c:set var="hidden"><input type="hidden" name="sequenceid" value="<c:out value="${param.sequenceid}"/>"/><input type="hidden" name="action" value="<c:out value="${param.action}"/>"/><input type="hidden" name="target" value="<c:out value="${param.target}"/>"/><input type="hidden" name="type" value="${param.rendition == 'Pen' ? 'stroke' : 'region'}"/></c:set>
<c:if test="${style != null}"><c:url var="sample" value="/map.graphics.samples.StyleOverviewImage.do"><c:param name="mapbasicString" value="${style}${param.rendition == 'Region' && pen != null ? ' ' : ''}${param.rendition == 'Region' ? pen : ''}"/></c:url><p><img src="${sample}" alt="sample"/></p></c:if>
<c:set var="rgb"> red <input name="red" size="3"/> green <input name="green" size="3"/> blue <input name="blue" size="3"/></c:set>
<c:set var="card"><input type="image" name="ColorCard" src="${ctx}/ui/base/graphics/ColorCard.png" alt="colour card"/></c:set>
<c:set var="samples" value="${ctx}/map.graphics.samples.SampleSelectionImage.do?mimeType=image/png&amp;type="/>
<c:choose><c:when test="${param.rendition == 'Symbol'}">
<form method="post" action="${ctx}/map.graphics.SetSymbolSize.do">${hidden}<input name="symbolSize" value="${style.size}"/><input type="submit" value="size"/></form>
<form method="post" action="${ctx}/map.graphics.SetSymbolColorRGB.do">${hidden}${rgb}<input type="submit" value="colour"/></form>
<form method="post" action="${ctx}/map.graphics.SetSymbolColorImage.do">${hidden}colour ${card}</form>
<form method="post" action="${ctx}/map.graphics.SetSymbolStyle.do">${hidden}<label><input type="checkbox" name="symbolEffect" value="1"/>bold</label> <label><input type="checkbox" name="symbolEffect" value="32"/>shadow</label>
<label><input type="radio" name="symbolBg" value="0" checked/>no background</label> <label><input type="radio" name="symbolBg" value="16"/>border</label> <label><input type="radio" name="symbolBg" value="256"/>halo</label><input type="submit" value="effects"/></form>
<c:forEach var="font" items="MapInfo Symbols Unicode,MapInfo Cartographic Unicode,MapInfo Transportation Unicode,MapInfo Arrows Unicode,Custom symbols"><c:url var="shapes" value="/map.graphics.samples.SampleSelectionImage.do"><c:param name="type" value="symbol"/><c:param name="fontName" value="${font}"/><c:param name="mimeType" value="image/png"/></c:url>
<form method="post" action="${ctx}/map.graphics.SetShape.do">${hidden}<input type="hidden" name="fontName" value="${font}"/>${font} <input type="image" name="shapeImage" src="${shapes}" alt="${font}"/></form></c:forEach>
<form method="post" action="${ctx}/map.graphics.SetShape.do">${hidden}<input name="symbolURL" value="<c:out value="${style.bitmapName}"/>"/><input type="submit" value="image"/></form>
<c:if test="${param.errorMessage != null}"><p class="error"><c:out value="${param.errorMessage}"/></p></c:if></c:when>
<c:when test="${param.rendition == 'Region'}">
<form method="post" action="${ctx}/map.graphics.SetForegroundColorRGB.do">${hidden}${rgb}<input type="submit" value="colour"/></form>
<form method="post" action="${ctx}/map.graphics.SetForegroundColorImage.do">${hidden}colour ${card}</form>
<form method="post" action="${ctx}/map.graphics.SetBackgroundColorRGB.do">${hidden}${rgb}<input type="submit" value="background colour"/></form>
<form method="post" action="${ctx}/map.graphics.SetBackgroundColorImage.do">${hidden}background colour ${card}</form>
<form method="post" action="${ctx}/map.graphics.SetBackground.do">${hidden}<label><input type="checkbox" name="background" value="on"${style.backgroundColor == -1 ? '' : ' checked'}/>background</label><input type="submit" value="background"/></form>
<form method="post" action="${ctx}/map.graphics.SetPattern.do">${hidden}pattern <input type="image" name="patternImage" src="${samples}pattern" alt="patterns"/></form></c:when>
<c:when test="${param.rendition == 'Font'}">
<form method="post" action="${ctx}/map.graphics.SetFontSize.do">${hidden}<input name="fontSize" value="${style.size}"/><input type="submit" value="size"/></form>
<form method="post" action="${ctx}/map.graphics.SetFontColorRGB.do">${hidden}${rgb}<input type="submit" value="colour"/></form>
<form method="post" action="${ctx}/map.graphics.SetFontColorImage.do">${hidden}colour ${card}</form>
<form method="post" action="${ctx}/map.graphics.SetFontDescription.do">${hidden}<select name="fontName"><c:forEach var="font" items="Arial,Courier New,Times New Roman,Verdana,MapInfo Symbols Unicode"><option${font == style.description ? ' selected' : ''}>${font}</option></c:forEach></select><input type="submit" value="font"/></form>
<form method="post" action="${ctx}/map.graphics.SetFontStyle.do">${hidden}<c:forTokens var="e" items="1 bold,2 italic,4 underline,16 outline,32 shadow,512 capitals,1024 expanded" delims=","><c:set var="value" value="${fn:substringBefore(e, ' ')}"/><label><input type="checkbox" name="fontEffect" value="${value}"/>${fn:substringAfter(e, ' ')}</label> </c:forTokens>
<label><input type="radio" name="fontBg" value="0" checked/>no background</label> <label><input type="radio" name="fontBg" value="16"/>box</label> <label><input type="radio" name="fontBg" value="256"/>halo</label> of colour <input name="bgColor" value="${style.backcolor}"/><input type="submit" value="effects"/></form>
<form method="post" action="${ctx}/map.graphics.SetFontBackgroundColorRGB.do">${hidden}${rgb}<input type="submit" value="background colour"/></form>
<form method="post" action="${ctx}/map.graphics.SetFontBackgroundColorImage.do">${hidden}background colour ${card}</form></c:when></c:choose>
<c:if test="${pen != null && (param.rendition == 'Pen' || param.rendition == 'Region')}">
<form method="post" action="${ctx}/map.graphics.SetPenThickness.do">${hidden}<input type="hidden" name="unit" value="pixel"/><input name="pi_thickness" value="${pen.thickness}"/><input type="submit" value="thickness"/></form>
<form method="post" action="${ctx}/map.graphics.SetPenThickness.do">${hidden}<input type="hidden" name="unit" value="point"/><input name="po_thickness" value="${pen.thickness}"/><input type="submit" value="thickness in points"/></form>
<form method="post" action="${ctx}/map.graphics.SetPenColorRGB.do">${hidden}${rgb}<input type="submit" value="line colour"/></form>
<form method="post" action="${ctx}/map.graphics.SetPenColorImage.do">${hidden}line colour ${card}</form>
<form method="post" action="${ctx}/map.graphics.SetStyle.do">${hidden}line style <input type="image" name="penImage" src="${samples}pen" alt="line styles"/></form></c:if>
<form method="post" action="${pageContext.request.contextPath}/map.graphics.RemoveStyleObjects.do">
<input type="hidden" name="sequenceid" value="<c:out value="${param.sequenceid}"/>"/><input type="hidden" name="action" value="<c:out value="${param.action}"/>"/><input type="hidden" name="target" value="<c:out value="${param.target}"/>"/>
<button name="buttonAction" value="ok">OK</button><button name="buttonAction" value="cancel">Cancel</button>
</form>
<form method="post" action="${ctx}/map.graphics.StyleSelectorTestInit.do"><input type="hidden" name="target" value="_self"/><input type="hidden" name="lang" value="<c:out value="${sessionScope.preferredLocale.language}" default="en"/>"/>
<select name="type"><c:forEach var="t" items="symbol,compatible,stroke,region,brush,font1,font2"><option>${t}</option></c:forEach></select><input type="submit" value="try the selector on a sample style"/></form>
</body></html>
