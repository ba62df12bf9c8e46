<%-- Whether the project's map may be laid over Google's maps, with its key and transparency. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<html><body><h1>Google Maps</h1><c:set var="key"><c:out value="${param.workspaceKey}"/></c:set>
<kms:setLocale/><kms:error/>
<c:if test="${errorGoogle != 'ok'}"><p><fmt:bundle basename="serverLang"><fmt:message key="${errorGoogle}"/></fmt:bundle></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/map.edit.struts.SaveGoogleAPI.do"><input type="hidden" name="workspaceKey" value="${key}">
<input type="hidden" name="transparencyEnabledHidden" value="${transparencyEnabled == 'true'}">
<p><label><input type="checkbox" name="useGoogleAPI" value="true"<c:if test="${gmapsAPIEnabled == 'true'}"> checked</c:if>> use Google Maps</label></p>
<p><label><input type="checkbox" name="transparencyEnabled" value="true"<c:if test="${transparencyEnabled == 'true'}"> checked</c:if>> transparent</label>
<input name="transparencyValue" value="<c:out value="${transparencyValue}"/>"></p>
<p><label><input type="radio" name="keyType" value="global"<c:if test="${keyType == 'global'}"> checked</c:if>> the server's key<c:if test="${global == 'true'}"> (<c:out value="${globalPrivateKey}${globalEnterpriseKey}"/>)</c:if></label>
<input name="globalKeyType" value="<c:out value="${globalKeyType}"/>"></p>
<p><label><input type="radio" name="keyType" value="local"<c:if test="${keyType == 'local'}"> checked</c:if>> the project's key</label>
<input name="localKeyType" value="<c:out value="${localKeyType}"/>"> <input name="localKeyNumber" value="<c:out value="${localKeyNumber}"/>"></p>
<p><input type="submit" value="Save"></p></form>
<p><a href="${pageContext.request.contextPath}/map.edit.struts.EmbedGoogleAPI.do?workspaceKey=${key}">Embed</a></p>
<p><a href="${pageContext.request.contextPath}/ui/base/edit/access/AccessService.jsp?workspaceKey=${key}">Deployment</a></p>
</body></html>
