<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>Table not loaded</p></body></html>
