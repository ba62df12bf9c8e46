<%-- After map.tools.themes.UpdateIndividualValueColorScheme: the current theme's setting, changed, and the way back to its style page. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><p class="done">The colours are now of the scheme <c:out value="${thematicInfos.colorType}"/></p><a href="servlet/tools.themes.server./SetStyle">style</a></body></html>
