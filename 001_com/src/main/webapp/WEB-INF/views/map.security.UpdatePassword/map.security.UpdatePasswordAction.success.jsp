<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p class="success">The password is changed.</p></body></html>
