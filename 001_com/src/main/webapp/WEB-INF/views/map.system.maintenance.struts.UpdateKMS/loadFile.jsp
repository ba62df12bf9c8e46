<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<fmt:setLocale value="${sessionScope.preferredLocale}" scope="session"/>
<html><body>
<c:if test="${not empty error}"><p class="error">Result: <c:out value="${error}"/></p></c:if>
<c:choose>
<c:when test="${not empty fullFilePath}">
<p>Update <c:out value="${patchName}"/>, version <c:out value="${patchVersion}"/> for <c:out value="${baseVersion}"/>: <c:out value="${filesQuantity}"/> files</p>
${filesList}
<form method="post" action="${pageContext.request.contextPath}/map.system.maintenance.struts.UpdateKMS.do">
<input type="hidden" name="operation" value="installUpdate"/>
<input type="hidden" name="fileName" value="<c:out value='${fullFilePath}'/>"/>
<input type="hidden" name="patchVersion" value="<c:out value='${patchVersion}'/>"/>
<input type="submit" value="Install"/>
</form>
</c:when>
<c:when test="${error == 'ok'}">
<p>Modified files: <c:out value="${modifiedFile}"/></p>
<p>New files: <c:out value="${newFile}"/></p>
<p>Deleted files: <c:out value="${deletedFile}"/></p>
<p>Queries executed: <c:out value="${queriesExecuted}"/></p>
</c:when>
<c:otherwise>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/map.system.maintenance.struts.UpdateKMS.do?operation=verifyUpdateFile">
<input type="file" name="updateFile"/><input type="submit" value="Verify"/>
</form>
</c:otherwise>
</c:choose>
</body></html>
