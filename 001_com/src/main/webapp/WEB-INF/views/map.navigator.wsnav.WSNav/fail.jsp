<%@ page contentType="text/html; charset=UTF-8" %><html><body>The map could not be shown.</body></html>
