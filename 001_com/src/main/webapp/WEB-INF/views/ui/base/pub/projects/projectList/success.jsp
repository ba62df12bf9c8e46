<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<ul class="years"><c:forEach var="year" items="${yearList}"><li>${year}</li></c:forEach></ul>
<form action="${pageContext.request.contextPath}/map.projects.struts.SearchProjects.do"><input name="searchText"/><input type="hidden" name="searchMode" value="simpleSearch"/><input type="hidden" name="resultType" value="search"/></form>
</body></html>
