<jsp:include page="/WEB-INF/views/map.edit.attachments.AddAttachments/map.edit.attachments.AddAttachmentsAction.success.jsp"/>
