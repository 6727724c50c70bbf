/*
 * Builds an HTML email over SMTP, with optional file attachments, and sends it using the server
 * host, port and sender address from the hbparam properties. Callers set the subject, content and
 * recipients, add attachments, then call send. Each send reads the configuration again and builds
 * a multipart message: the first part is the body text, and the attachments follow in the order
 * they were added.
 */
package com.torravio.common;

import com.torravio.common.properties.PropertiesHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.configuration.Configuration;

/**
 * Correo enviado por SMTP con el servidor y remitente de hbparam
 */
public class MailMessage {

    private String subject;

    private String content;

    private String to;

    /**
     * The list is never cleared, so every send includes each attachment added so far.
     */
    private List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();

    public MailMessage(String pSubject, String pContent, String pTo) {
        this.subject = pSubject;
        this.content = pContent;
        this.to = pTo;
    }

    public void setTo(String pTo) {
        this.to = pTo;
    }

    public void addAttachment(String pName, String pPath) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.attachFile(new File(pPath));
        part.setFileName(pName);
        attachments.add(part);
    }

    public void send() throws Exception {
        Configuration conf = PropertiesHandler.getConfig("hbparam");
        Properties props = new Properties();
        props.put("mail.smtp.host", conf.getString("mail.smtp.host"));
        props.put("mail.smtp.port", conf.getString("mail.smtp.port"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(conf.getString("mail.from")));
        // The recipient text is parsed as a comma-separated address list, so one string can name
        // several recipients; a malformed address makes send throw before anything is sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject);
        MimeMultipart body = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setContent(content, "text/html; charset=UTF-8");
        body.addBodyPart(text);
        for (MimeBodyPart part : attachments) {
            body.addBodyPart(part);
        }
        message.setContent(body);
        Transport.send(message);
    }

}
