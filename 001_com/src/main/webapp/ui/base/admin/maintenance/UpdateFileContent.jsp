<%-- A verified update file: its name, versions and files, and its installation (UpdateKMS, installUpdate). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<c:set var="action" value="${pageContext.request.contextPath}/map.system.maintenance.struts.UpdateKMS.do"/>
<kms:setLocale/><kms:error/>
<p>Update <c:out value="${patchName}"/>, version <c:out value="${patchVersion}"/> for <c:out value="${baseVersion}"/>: <c:out value="${filesQuantity}"/> files</p>
${filesList}
<form method="post" action="${action}">
<input type="hidden" name="operation" value="installUpdate"/>
<input type="hidden" name="fileName" value="<c:out value='${fullFilePath}'/>"/>
<input type="hidden" name="patchVersion" value="<c:out value='${patchVersion}'/>"/>
<input type="submit" value="Install"/>
</form>
<p><a href="${action}?operation=cancelUpdate">Cancel</a></p>
