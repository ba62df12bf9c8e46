<%-- A new WMS table's form, made by CreateWMSTableForm from the server's capabilities. --%>
<%@ page contentType="text/html; charset=UTF-8" %><jsp:include page="/ui/base/geobase/WMSTableService.jsp"/>
