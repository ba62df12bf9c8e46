<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib uri="/kms-tags" prefix="kms" %><kms:setLocale/>
<html><head><base href="<c:out value='${fullPathInJsp}'/>"/></head><body>
<form method="post" action="home.do">
<input name="keyword" value="<c:out value='${sessionScope.keyword}'/>"/>
<select name="filter"><option value="date">date</option><option value="title">title</option></select>
<select name="order"><option value="desc">desc</option><option value="asc">asc</option></select>
<input type="submit"/>
</form>
<a href="${pageContext.request.contextPath}/mobile.ProjectList.do?projectListNumber=10&amp;page=0">Projects</a>
</body></html>
