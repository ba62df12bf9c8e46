<%-- The sessions tool: the map saved as a new session, and the user's sessions of this project, each loaded, renamed, overwritten with the map or deleted. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.security.Principal,javax.servlet.http.Cookie,com.obbelio.jsptags.GetCookieTag,com.obbelio.map.session.SessionInfoType,com.obbelio.util.StringUtil,com.obbelio.map.server.MapStore,com.obbelio.map.session.SessionInfo,com.obbelio.map.session.SessionInfoFactory,org.apache.commons.lang.StringEscapeUtils" %><%@ taglib uri="/kms-tags" prefix="kms" %>
<% String key = StringEscapeUtils.escapeHtml(request.getParameter("mapInstanceKey"));
   Principal caller = (Principal) session.getAttribute("user.principal");
   SessionInfo[] sessions = SessionInfoFactory.getSessionInfos(StringUtil.decode(MapStore.getMapWrapper(request.getParameter("mapInstanceKey"), session).getWorkspace().getKey()));
   String base = request.getContextPath();
   // the local sessions saved from this browser are in its cookie, the others the caller owns
   Cookie cookie = GetCookieTag.getCookie(request, "SessionInfoObbelio");
   String local = "," + (cookie == null ? "" : StringUtil.decode(cookie.getValue())) + ","; %>
<html><body>
<kms:errors basename="com.obbelio.map.session.LocalStrings"/>
<%-- "load" makes the session's map under a new key, releases this one and answers the new key as JSON: the form is posted
     by this script, which then opens the navigator on the loaded map in this window --%>
<script>function load(form) { var answer = new XMLHttpRequest(); answer.open('POST', form.action);
  answer.onload = function () { location.href = '<%= base %>/map.navigator.InitMap.do?mapInstanceKey=' + encodeURIComponent(JSON.parse(answer.responseText).mapInstanceKey); };
  answer.send(new URLSearchParams(new FormData(form))); return false; }</script>
<form method="post" action="<%= base %>/map.session.ui.SaveSessionInfo.do"><input type="hidden" name="mapInstanceKey" value="<%= key %>"/><input name="name"/><input name="description"/><input type="submit" value="save"/></form>
<table id="sessions">
<% for (int i = 0; sessions != null && i < sessions.length; i++) { SessionInfo s = sessions[i];
     if (SessionInfoType.LOCAL.equals(s.getSessionInfoType()) ? local.indexOf("," + s.getSessionInfoId() + ",") < 0
         : caller == null || s.getAcl() == null || !s.getAcl().isOwner(caller)) continue; %>
<tr><td>
<form method="post" action="<%= base %>/ui/base/pub/session/loadClientSessionInfo.do" onsubmit="return load(this)"><input type="hidden" name="mapInstanceKey" value="<%= key %>"/><input type="hidden" name="sessionId" value="<%= s.getSessionInfoId() %>"/><input type="submit" value="load"/></form>
</td><td>
<form method="post" action="<%= base %>/map.session.ui.ModifySessionInfo.do"><input type="hidden" name="mapInstanceKey" value="<%= key %>"/><input type="hidden" name="sessionId" value="<%= s.getSessionInfoId() %>"/>
<input name="name" value="<%= StringEscapeUtils.escapeHtml(s.getName()) %>"/><input name="description" value="<%= StringEscapeUtils.escapeHtml(s.getDescription()) %>"/><input type="submit" value="modify"/></form>
</td><td>
<form method="post" action="<%= base %>/map.session.ui.OverwriteSessionInfo.do"><input type="hidden" name="mapInstanceKey" value="<%= key %>"/><input type="hidden" name="sessionId" value="<%= s.getSessionInfoId() %>"/><input type="submit" value="overwrite"/></form>
</td><td>
<form method="post" action="<%= base %>/map.session.ui.DeleteSessionInfo.do"><input type="hidden" name="mapInstanceKey" value="<%= key %>"/><input type="hidden" name="sessionId" value="<%= s.getSessionInfoId() %>"/><input type="submit" value="delete"/></form>
</td></tr>
<% } %>
</table>
<a href="<%= base %>/map.navigator.InitMap.do?mapInstanceKey=<%= key %>">map</a>
</body></html>
