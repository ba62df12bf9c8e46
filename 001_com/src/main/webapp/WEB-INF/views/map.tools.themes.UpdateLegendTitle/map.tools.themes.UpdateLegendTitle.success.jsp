<%-- After map.tools.themes.UpdateLegendTitle: the current theme's legend, changed, and the way back to the legend page. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p class="done">The legend's title is now <c:out value="${currentTheme.legend.title}"/></p><a href="servlet/tools.themes.server./Legend">legend</a></body></html>
