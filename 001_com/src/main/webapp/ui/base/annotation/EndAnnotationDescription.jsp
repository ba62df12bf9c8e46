<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>annotation</title></head><body>
<div id="annotation" data-map="${fn:escapeXml(param.mapInstanceKey)}">done</div>
</body></html>
