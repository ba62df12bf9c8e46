<%-- Apply with a map: the joined table was made and added to the map. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>The joined table was made and added to the map.</p></body></html>
