<%-- The style selector, cancelled (map.graphics.RemoveStyleObjects): its copy of the style is dropped, the caller's style is unchanged. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Style</title></head><body><p class="done">The style was left unchanged; this window can be closed.</p></body></html>
