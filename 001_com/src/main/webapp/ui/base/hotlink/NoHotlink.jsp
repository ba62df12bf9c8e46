<%-- The hotlink tool: no feature clicked has a link. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p id="none">No link here.</p></body></html>
