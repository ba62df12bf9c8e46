<%-- The custom map symbols (symbols/Custom in the classes folder under filesHome): upload
     (servlet/Admin/UploadCustomMapSymbol), delete (servlet/Admin/DeleteCustomMapSymbol), each one's image
     (servlet/Edit/ShowCustomMapSymbol) and download (servlet/Edit/DownLoadCustomMapSymbol). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.obbelio.util.Tools,com.obbelio.locate.CustomSymbolLocator,java.io.File" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/><%
pageContext.setAttribute("symbols", new CustomSymbolLocator(new File(Tools.getString("filesHome") + "/WEB-INF/classes/symbols/Custom")).listFiles());
%><c:set var="admin" value="${pageContext.request.contextPath}/servlet/Admin"/>
<html><body>
<h1>Custom map symbols</h1>
<c:if test="${param.error == 'ok'}"><p class="success">The change is made.</p></c:if>
<c:if test="${param.error == 'fail'}"><p class="error">The change is not made. <c:out value="${param.errorMessage}"/></p></c:if>
<form method="post" action="${admin}/DeleteCustomMapSymbol">
<ul><c:forEach var="s" items="${symbols}"><li><label><input type="checkbox" name="customSymbol" value="<c:out value='${s.name}'/>"> <c:out value="${s.name}"/></label>
 <c:url var="image" value="/servlet/Edit/ShowCustomMapSymbol"><c:param name="path" value="${s.name}"/></c:url><img src="<c:out value='${image}'/>" alt="<c:out value='${s.name}'/>">
 <c:url var="download" value="/servlet/Edit/DownLoadCustomMapSymbol"><c:param name="symbolName" value="${s.name}"/></c:url><a href="<c:out value='${download}'/>">Download</a></li></c:forEach></ul>
<input type="submit" value="Delete">
</form>
<form method="post" enctype="multipart/form-data" action="${admin}/UploadCustomMapSymbol"><input type="file" name="symbol"> <input type="submit" value="Upload"></form>
</body></html>
