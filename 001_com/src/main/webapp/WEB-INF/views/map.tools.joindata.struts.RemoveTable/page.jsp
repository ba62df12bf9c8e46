<%-- The join data tool's geographic tables of a project (workspaceKey), after RemoveTable: done (error=ok) or not, back to the tool's page. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body><c:if test="${empty param.error}"><p>Nothing changed.</p></c:if><kms:setLocale/><kms:error/>
<c:url var="back" value="/ui/base/edit/design/tools/joindata/JoinDataService.jsp"><c:param name="workspaceKey" value="${param.workspaceKey}"/></c:url>
<p><a href="${back}">Back to the join data tool</a></p>
</body></html>
