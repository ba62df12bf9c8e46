<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p class="error">The password is not changed: it is empty or was used recently.</p></body></html>
