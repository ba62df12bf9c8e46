<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><body>
<p>${fn:escapeXml(param.namefrom)} (${fn:escapeXml(param.mailfrom)}) sends you this map:</p>
<p>${fn:escapeXml(param.mailtext)}</p>
<p><img src="cid:23abc@pc27" alt="map"></p>
<p><a href="${fn:escapeXml(param.www)}">${fn:escapeXml(param.webname)}</a></p>
</body></html>
