<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<p class="error">This map can't be shown.</p>
<p><a href="${pageContext.request.contextPath}/ui/base/pub/mobile/home.do">Home</a></p>
</body></html>
