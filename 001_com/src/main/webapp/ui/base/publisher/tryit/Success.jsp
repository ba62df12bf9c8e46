<%@ page contentType="text/html; charset=UTF-8" %><p id="success">Your account is made; its password was sent to you by mail.</p>
