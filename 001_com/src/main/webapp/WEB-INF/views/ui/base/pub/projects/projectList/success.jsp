<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body>
<c:set var="base" value="${pageContext.request.contextPath}"/><c:if test="${adminOrAuthor}"><p><a href="${base}/map.edit.NewProjectDisplay.do">New project</a></p></c:if>
<p><a href="${base}/map.projects.struts.SearchProjects.do?listType=text&amp;resultType=all">All projects</a></p>
<ul class="years"><c:forEach var="year" items="${yearList}"><li><a href="${base}/map.projects.struts.SearchProjects.do?listType=text&amp;resultType=search&amp;searchMode=advancedSearch&amp;projectDateType=P&amp;startDate=${year}-01-01&amp;endDate=${year}-12-31">${year}</a></li></c:forEach></ul>
<form action="${base}/map.projects.struts.SearchProjects.do"><input name="searchText"/><input type="hidden" name="listType" value="text"/><input type="hidden" name="searchMode" value="simpleSearch"/><input type="hidden" name="resultType" value="search"/><input type="submit" value="Search"/></form>
</body></html>
