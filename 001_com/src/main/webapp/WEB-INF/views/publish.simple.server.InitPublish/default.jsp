<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Publish</title></head><body>
<p id="progress" data-profile="${profileCurrentWeight}/${profileMaxWeight}" data-group="${groupCurrentWeight}/${groupMaxWeight}">Publish a project</p>
<p><a href="${pageContext.request.contextPath}/servlet/publisher.server./RetrieveFilesTransferParameters">Transfer parameters</a></p>
</body></html>
