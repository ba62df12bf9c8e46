<%-- The trial sign-up form: TryItServlet/process makes the user (login: the mail address). --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<form method="post" action="<%= request.getContextPath() %>/servlet/com.obbelio.map.publisher.server.tryit.TryItServlet/process">
<input name="firstname"><input name="lastname"><input name="company"><input name="mail"><input type="submit">
</form>
