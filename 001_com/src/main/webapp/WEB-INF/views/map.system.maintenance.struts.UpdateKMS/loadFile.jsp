<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<jsp:include page="${empty content ? '/ui/base/admin/maintenance/UpdateContent.jsp' : content}"/>
</body></html>
