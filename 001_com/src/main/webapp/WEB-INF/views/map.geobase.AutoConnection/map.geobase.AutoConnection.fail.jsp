<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>Connection failed</p></body></html>
