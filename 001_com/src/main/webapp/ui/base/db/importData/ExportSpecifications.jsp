<%-- The import's delimiters (Redirect found them in the sent file): string, field and decimal delimiters, sent to ParseFieldAndTypeData. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<form method="get" action="${pageContext.request.contextPath}/servlet/db.imprt./ParseFieldAndTypeData">
<input type="hidden" name="fileName" value="<c:out value="${requestScope.fileName}"/>"><input type="hidden" name="significantName" value="<c:out value="${requestScope.significantName}"/>">
<input type="hidden" name="fileEncoding" value="<c:out value="${requestScope.fileEncoding}"/>">
<c:if test="${not empty requestScope.frame}"><input type="hidden" name="frame" value="<c:out value="${requestScope.frame}"/>"><input type="hidden" name="mapInstanceKey" value="<c:out value="${requestScope.mapInstanceKey}"/>"></c:if>
<p>File: <c:out value="${requestScope.significantName}"/></p>
<p>String delimiter: <select name="dString"><option value="noStringDelimiter">none</option>
<option<c:if test="${requestScope.stringDelimiter == '\"'}"> selected</c:if>>&quot;</option><option<c:if test="${requestScope.stringDelimiter == \"'\"}"> selected</c:if>>'</option></select></p>
<p>Field delimiter: <input type="text" name="dField" value="<c:out value="${requestScope.fieldDelimiter.trim().isEmpty() ? 'tab' : requestScope.fieldDelimiter}"/>"> (tab for a tabulation)</p>
<p>Decimal delimiter: <input type="text" name="dDecimal" value="<c:out value="${requestScope.decimalDelimiter}"/>"></p>
<input type="submit" value="Next"></form>
