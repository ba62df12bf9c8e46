<%-- The metadata kept under metadataKey in the session, as the geobase shows a table's. --%>
<jsp:include page="/WEB-INF/views/map.geobase.struts.TableMetadata/default.jsp"/>
