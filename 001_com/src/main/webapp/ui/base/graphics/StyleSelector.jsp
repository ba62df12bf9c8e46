<%-- The style selector's page of one kind of style (param rendition: Region, Pen, Symbol, Font; error
     when the caller left no style). It edits a copy "<sequenceid>_temp_<kind>" of the style that the
     caller put in the session as "<sequenceid>_<kind>"; the map.graphics.Set* actions (size, thickness, colour) change that copy
     and come back here, map.graphics.RemoveStyleObjects keeps (ok) or drops it and goes on to action. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%
  String kind = request.getParameter("rendition");
  String name = "Region".equals(kind) ? "brush" : kind == null ? null : kind.toLowerCase();
  String seq = request.getParameter("sequenceid");
  if (name != null && session.getAttribute(seq + "_temp_" + name) == null && session.getAttribute(seq + "_" + name) != null) {
    session.setAttribute(seq + "_temp_" + name, session.getAttribute(seq + "_" + name));
  }
  request.setAttribute("style", name == null ? null : session.getAttribute(seq + "_temp_" + name));
%><html><head><title>Style</title></head><body>
<p id="style"><c:out value="${param.rendition}"/>: <c:out value="${style}"/></p>
<c:set var="ctx" value="${pageContext.request.contextPath}"/><c:set var="hidden"><input type="hidden" name="sequenceid" value="<c:out value="${param.sequenceid}"/>"/><input type="hidden" name="action" value="<c:out value="${param.action}"/>"/><input type="hidden" name="target" value="<c:out value="${param.target}"/>"/><input type="hidden" name="type" value="${param.rendition == 'Pen' ? 'stroke' : 'region'}"/></c:set>
<c:set var="rgb"> red <input name="red" size="3"/> green <input name="green" size="3"/> blue <input name="blue" size="3"/></c:set>
<c:choose><c:when test="${param.rendition == 'Symbol'}">
<form method="post" action="${ctx}/map.graphics.SetSymbolSize.do">${hidden}<input name="symbolSize" value="${style.size}"/><input type="submit" value="size"/></form>
<form method="post" action="${ctx}/map.graphics.SetSymbolColorRGB.do">${hidden}${rgb}<input type="submit" value="colour"/></form></c:when>
<c:when test="${param.rendition == 'Pen'}">
<form method="post" action="${ctx}/map.graphics.SetPenThickness.do">${hidden}<input type="hidden" name="unit" value="pixel"/><input name="pi_thickness" value="${style.thickness}"/><input type="submit" value="thickness"/></form>
<form method="post" action="${ctx}/map.graphics.SetPenColorRGB.do">${hidden}${rgb}<input type="submit" value="colour"/></form></c:when>
<c:when test="${param.rendition == 'Region'}">
<form method="post" action="${ctx}/map.graphics.SetForegroundColorRGB.do">${hidden}${rgb}<input type="submit" value="colour"/></form></c:when>
<c:when test="${param.rendition == 'Font'}">
<form method="post" action="${ctx}/map.graphics.SetFontSize.do">${hidden}<input name="fontSize" value="${style.size}"/><input type="submit" value="size"/></form>
<form method="post" action="${ctx}/map.graphics.SetFontColorRGB.do">${hidden}${rgb}<input type="submit" value="colour"/></form></c:when></c:choose>
<form method="post" action="${pageContext.request.contextPath}/map.graphics.RemoveStyleObjects.do">
<input type="hidden" name="sequenceid" value="<c:out value="${param.sequenceid}"/>"/><input type="hidden" name="action" value="<c:out value="${param.action}"/>"/><input type="hidden" name="target" value="<c:out value="${param.target}"/>"/>
<button name="buttonAction" value="ok">OK</button><button name="buttonAction" value="cancel">Cancel</button>
</form>
</body></html>
