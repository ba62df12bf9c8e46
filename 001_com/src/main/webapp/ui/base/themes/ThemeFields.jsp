<%-- Thematic wizard: the columns of the bar or pie chart theme opened for modification or come back to from its style page, their order changed (map.tools.themes.UpdateFieldsOrder), and where to go on. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<p class="theme"><c:out value="${currentTheme.themeName}"/></p>
<table class="fields"><tr><c:forEach var="column" items="${currentTheme.themeColumns}"><td><c:out value="${column}"/></td></c:forEach></tr></table>
<form method="post" action="${pageContext.request.contextPath}/map.tools.themes.UpdateFieldsOrder.do"><input name="fieldNames" value="<c:forEach var="column" items="${currentTheme.themeColumns}" varStatus="s"><c:out value="${s.first ? '' : ','}${column}"/></c:forEach>"/><input type="submit" value="fields in this order"/></form>
<ul><li><a href="SetStyle">style</a></li><li><a href="Legend">legend</a></li><li><a href="InsertNewTheme">OK</a></li><li><a href="WizardNavigation?pageSource=ThemeAction">back</a></li></ul>
