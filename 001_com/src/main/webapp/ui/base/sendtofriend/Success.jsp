<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p id="sent">The map was sent.</p></body></html>
