<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<jsp:include page="/ui/base/admin/maintenance/HistoryContent.jsp"/>
</body></html>
