<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<form method="post" action="${pageContext.request.contextPath}/map.session.ui.SaveSessionInfo.do"><input type="hidden" name="mapInstanceKey" value="<c:out value="${param.mapInstanceKey}"/>"/><input name="name"/><input name="description"/><input type="submit"/></form>
<form method="post" action="loadClientSessionInfo.do"><input type="hidden" name="mapInstanceKey" value="<c:out value="${param.mapInstanceKey}"/>"/><input name="sessionId"/><input type="submit"/></form>
</body></html>
