<%-- The import's end (SaveAs): the table made. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<p>Table saved: <c:out value="${sessionScope.dataFileDialog.nodeList.pathname}"/>/<c:forEach var="name" items="${sessionScope.dataFileDialog.selectedFiles}"><c:out value="${name}"/></c:forEach></p>
<p><a href="${pageContext.request.contextPath}/servlet/db.imprt./UploadForm">Import another file</a></p>
