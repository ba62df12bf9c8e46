<%-- The import's first step: a data file sent to servlet/db.imprt./UploadFile with its name and encoding; in the wizard, its frame and
     map in the address's query, where the command reads them (its multipart body isn't read as parameters). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:url var="upload" value="/servlet/db.imprt./UploadFile"><c:if test="${not empty requestScope.frame}"><c:param name="frame" value="${requestScope.frame}"/><c:param name="mapInstanceKey" value="${requestScope.mapInstanceKey}"/></c:if></c:url>
<form method="post" enctype="multipart/form-data" action="<c:out value="${upload}"/>">
<p>Data file: <input type="file" name="file"></p>
<p>Name: <input type="text" name="significantName"> Encoding: <input type="text" name="dEncoding" value="UTF-8"></p>
<input type="submit" value="Send"></form>
