<%-- After map.tools.themes.UpdateSymbolThemeValue: the current theme's setting, changed, and the way back to its style page. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p class="done">The largest size stands for <c:out value="${currentTheme.atValue}"/></p><a href="servlet/tools.themes.server./SetStyle">style</a></body></html>
