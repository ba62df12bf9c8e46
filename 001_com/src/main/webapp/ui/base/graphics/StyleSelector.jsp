<%-- The style selector's page of one kind of style (param rendition: Region, Pen, Symbol, Font; error
     when the caller left no style). It edits a copy "<sequenceid>_temp_<kind>" of the style that the
     caller put in the session as "<sequenceid>_<kind>"; the map.graphics.Set* actions change that copy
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
<form method="post" action="${pageContext.request.contextPath}/map.graphics.RemoveStyleObjects.do">
<input type="hidden" name="sequenceid" value="<c:out value="${param.sequenceid}"/>"/><input type="hidden" name="action" value="<c:out value="${param.action}"/>"/><input type="hidden" name="target" value="<c:out value="${param.target}"/>"/>
<button name="buttonAction" value="ok">OK</button><button name="buttonAction" value="cancel">Cancel</button>
</form>
</body></html>
