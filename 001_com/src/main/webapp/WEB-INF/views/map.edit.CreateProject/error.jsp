<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><body><p id="error">${fn:escapeXml(message)}</p></body></html>
