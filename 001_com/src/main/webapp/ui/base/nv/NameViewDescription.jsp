<%-- Named views: the form that names the current view (its centre and zoom). --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<form action="SaveDescription" method="post">
<input type="hidden" name="mapInstanceKey" value="<%= request.getAttribute("mapInstanceKey") %>"/>
<input type="hidden" name="longitude" value="<%= request.getAttribute("longitude") %>"/>
<input type="hidden" name="latitude" value="<%= request.getAttribute("latitude") %>"/>
<input type="hidden" name="zoom" value="<%= request.getAttribute("zoom") %>"/>
<input type="text" name="description"/><input type="submit"/>
</form>
</body></html>
