<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p class="error">The profile is not saved.</p></body></html>
