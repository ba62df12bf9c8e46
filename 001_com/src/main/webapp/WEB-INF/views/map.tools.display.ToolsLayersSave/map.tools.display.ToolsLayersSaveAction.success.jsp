<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Layers and tools</title></head><body>
<p id="result" data-error="${fn:escapeXml(param.error)}">${param.error == 'ok' ? 'Saved.' : param.error == 'owner' ? 'Only the project owner may change its settings.' : 'Not saved.'}</p>
<p><a href="${pageContext.request.contextPath}/map.tools.display.layerDisplayConfigAction.do?workspaceKey=${fn:escapeXml(param.workspaceKey)}">Back</a></p>
</body></html>
