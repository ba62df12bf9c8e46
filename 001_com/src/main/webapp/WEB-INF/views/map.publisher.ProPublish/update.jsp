<%-- The publisher opened from the desktop on the workspace file given (workspace), its first steps done. --%>
<jsp:include page="/ui/base/publisher/Publisher.jsp"/>
