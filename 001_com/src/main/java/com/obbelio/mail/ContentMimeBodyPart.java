package com.obbelio.mail;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * A mail body part holding a text content of the given MIME type (e.g. "text/html"), in UTF-8.
 */
public class ContentMimeBodyPart {

    private String content;
    private String mimeType;

    public ContentMimeBodyPart(String content, String mimeType) {
        this.content = content;
        this.mimeType = mimeType;
    }

    public BodyPart getBodyPart() throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(content, mimeType + "; charset=utf-8");
        return part;
    }
}
