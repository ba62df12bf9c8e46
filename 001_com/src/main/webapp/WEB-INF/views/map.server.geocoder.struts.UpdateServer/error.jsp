<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>The geocoding server could not be saved.</p></body></html>
