<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p id="error">The map could not be sent.</p></body></html>
