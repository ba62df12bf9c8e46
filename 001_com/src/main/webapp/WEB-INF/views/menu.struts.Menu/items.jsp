<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="items" value="${requestScope.menuItems}"/>
<ul>
<c:forEach var="item" items="${items}">
<li class="<c:out value='${item.type}'/>"><a href="<c:out value='${item.url}'/>"><c:out value="${item.label}"/></a>
<c:if test="${not empty item.children}"><c:set var="menuItems" value="${item.children}" scope="request"/><jsp:include page="items.jsp"/></c:if>
</li>
</c:forEach>
</ul>
