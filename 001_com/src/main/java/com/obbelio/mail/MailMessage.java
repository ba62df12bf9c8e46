package com.obbelio.mail;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A mail message made of several body parts (an HTML text, images it refers to by Content-ID),
 * sent through the SMTP server of the given host. Other JavaMail settings, such as
 * mail.smtp.port, are taken from the system properties.
 */
public class MailMessage {

    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String from;
    private String host;
    private MimeMultipart multipart = new MimeMultipart("related");

    /**
     * @param to comma-separated recipients
     * @param cc comma-separated copy recipients, may be empty
     * @param bcc comma-separated blind copy recipients, may be empty
     * @param subject the subject
     * @param from the sender address, or a name shown for the default sender address (the
     *            mail.from system property, else the user at the local host)
     * @param host the SMTP server
     */
    public MailMessage(String to, String cc, String bcc, String subject, String from, String host) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.from = from;
        this.host = host;
    }

    public void addBodyPart(BodyPart part) throws MessagingException {
        multipart.addBodyPart(part);
    }

    public void send() throws MessagingException, UnsupportedEncodingException {
        Properties props = new Properties(System.getProperties());
        if (host != null) {
            props.setProperty("mail.smtp.host", host);
        }
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        if (from != null && from.indexOf('@') != -1) {
            message.setFrom(new InternetAddress(from));
        } else {
            // a sender given by name only is shown as the name of the default sender address
            InternetAddress sender = InternetAddress.getLocalAddress(session);
            if (sender != null) {
                if (from != null && from.length() > 0) {
                    sender.setPersonal(from, "utf-8");
                }
                message.setFrom(sender);
            }
        }
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if (cc != null && cc.length() > 0) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        if (bcc != null && bcc.length() > 0) {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        }
        message.setSubject(subject, "utf-8");
        message.setContent(multipart);
        message.saveChanges();
        Transport.send(message);
    }
}
