<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Send to a friend</title></head><body>
<form method="post" action="${pageContext.request.contextPath}/servlet/tools.sendtofriend.server./Mail">
<input type="hidden" name="mapInstanceKey" value="${fn:escapeXml(param.mapInstanceKey)}">
<p>To: <input name="mailto"> Subject: <input name="subject"></p>
<p>Your name: <input name="namefrom"> Your e-mail: <input name="mailfrom"></p>
<p><textarea name="mailtext"></textarea></p>
<p><input type="submit" value="Send"></p>
</form>
</body></html>
