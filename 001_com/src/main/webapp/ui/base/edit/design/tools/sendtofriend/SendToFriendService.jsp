<%-- The send-to-friend tool: used, its mail host, site and reply address. --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><html><body><c:set var="name" value="com.obbelio.map.tools.sendtofriend.client.SendToFriendMapToolInfo"/>
<jsp:include page="../ToolUse.jsp"><jsp:param name="tool" value="${name}"/></jsp:include>
<form method="post" action="${pageContext.request.contextPath}/servlet/Edit/UpdateSendToFriend/${ws.key}"><input type="hidden" name="customizer" value="com.obbelio.map.tools.sendtofriend.SendToFriendMapToolCustomizer">
<p><label><input type="checkbox" name="use${name}" value="true"<c:if test="${toolUsed}"> checked</c:if>> use</label></p>
<p>mail host <input name="mailhost" value="<c:out value="${ws.getProperty('sendtofriend.mailhost')}"/>"> site <input name="www" value="<c:out value="${ws.getProperty('sendtofriend.www')}"/>">
name <input name="webname" value="<c:out value="${ws.getProperty('sendtofriend.webname')}"/>"> reply to <input name="mailreply" value="<c:out value="${ws.getProperty('sendtofriend.mailreply')}"/>"></p>
<p><input type="submit" value="Save"></p></form>
</body></html>
