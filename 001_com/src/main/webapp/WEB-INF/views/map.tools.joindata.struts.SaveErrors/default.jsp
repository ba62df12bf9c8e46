<%-- The join data wizard's errors, kept in the session by SaveErrors, above its form. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:forEach var="message" items="${sessionScope['org.apache.struts.action.ERROR'].get()}"><p>Error: <c:out value="${message.key}"/></p></c:forEach>
<jsp:include page="/WEB-INF/views/ui.base.pub.joindata/form.jsp"/>
