<%-- After map.tools.themes.UpdateLegendCount: the current theme's legend, changed, and the way back to the legend page. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p class="done">Legend with counts: <c:out value="${currentTheme.legend.count}"/></p><a href="servlet/tools.themes.server./Legend">legend</a></body></html>
