<%-- Where WSSampleCheckFilter sends a sample's request when the project WORLD or one of its layers is missing. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<p class="error">The samples need the project WORLD with its layers WORLDCAP, GRID10, WORLD and OCEAN, and the server has none.</p>
<p>Publish a project WORLD with these layers as the user admin, then come back to the <a href="<%= request.getContextPath() %>/ui/base/pub/samplesws/index.jsp">samples</a>.</p>
</body></html>
