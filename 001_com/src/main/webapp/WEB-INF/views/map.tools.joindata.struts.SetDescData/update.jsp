<%-- The join data wizard after a table or folder was chosen in the file dialog: its form, updated. --%>
<%@ page contentType="text/html; charset=UTF-8" %><jsp:include page="/WEB-INF/views/ui.base.pub.joindata/form.jsp"/>
