<%-- The import's first step: a data file sent to servlet/db.imprt./UploadFile with its name and encoding. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/servlet/db.imprt./UploadFile">
<c:if test="${not empty requestScope.frame}"><input type="hidden" name="frame" value="<c:out value="${requestScope.frame}"/>"><input type="hidden" name="mapInstanceKey" value="<c:out value="${requestScope.mapInstanceKey}"/>"></c:if>
<p>Data file: <input type="file" name="file"></p>
<p>Name: <input type="text" name="significantName"> Encoding: <input type="text" name="dEncoding" value="UTF-8"></p>
<input type="submit" value="Send"></form>
