<%-- The annotation tool's styles after the style selector (ResumeStyle): the symbol and the font. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<form method="post" action="${pageContext.request.contextPath}/map.tools.annotation.ModifyStyle.do"><input type="hidden" name="workspaceKey" value="<c:out value="${param.workspaceKey}"/>"/>
<input name="symbol" value="<c:out value="${param.symbol}"/>"/><input name="font" value="<c:out value="${param.font}"/>"/>
<button name="annotationAction" value="symbol">Symbol</button><button name="annotationAction" value="font">Font</button></form>
</body></html>
