/*
 * Builds and sends an email over SMTP with SSL, supplying its own credentials as the
 * Authenticator. Callers add HTML table rows with addMessage, close the markup with finishMessage,
 * and set recipients, sender and subject. They may add file attachments, then call send.
 * sendSimple instead sends a plain-text body passed in. Body parts and attachments collect in one
 * shared multipart, which each send adds to.
 */
package com.pelmenix;

import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailUtils extends Authenticator  {

    /**
     * Starts with the opening html, body and table tags; addMessage appends to it and
     * finishMessage appends the closing tags, so finishMessage belongs after the last addMessage
     * and before send.
     */
    private StringBuilder message = new StringBuilder("<html><body><table border='0' width='100%' cellspacing='2' cellpadding='2'>");

    private String _host = "smtp.gmail.com";
    private String _port = "465";
    /**
     * Port used by the SSL socket factory; setPort keeps it equal to _port.
     */
    private String _sport = "465";
    private String _user = "";
    private String _pass = "";

    private String from = "";
    private String subject = "";
    private String _body = "";

    private boolean _debuggable = false;
    private boolean _auth = true;

    private Multipart _multipart = new MimeMultipart();
    private String[] to;

    public EmailUtils() {
        // Registers content handlers for the HTML, XML, plain-text, multipart and message types in
        // the process-wide default CommandMap, so JavaMail can write those body types; each new
        // instance registers them again.
        MailcapCommandMap mailcap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mailcap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mailcap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mailcap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mailcap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mailcap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mailcap);
    }

    public EmailUtils(String user, String pass) {
        this();

        _user = user;
        _pass = pass;
    }

    /**
     * Returns false without sending when user, password, sender or subject is empty or there are
     * no recipients. setTo must be called first, because to has no default and to.length is read.
     */
    public boolean sendSimple(String body)  throws Exception {
        Properties props = _setProperties();

        if(_user.equals("") || _pass.equals("") || to.length <= 0 || from.equals("") || subject.equals(""))
            return false;

        // Passing this as the Authenticator makes the session call getPasswordAuthentication for
        // the stored user and password.
        Session session = Session.getInstance(props, this);

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));

        InternetAddress[] addressTo = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            addressTo[i] = new InternetAddress(to[i]);
        }
        msg.setRecipients(MimeMessage.RecipientType.TO, addressTo);
        msg.setSubject(subject);
        msg.setSentDate(new Date());

        // setup message body
        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(body);
        // The body joins any attachments already in _multipart, and a second send on the same
        // instance would also carry the parts added by the first.
        _multipart.addBodyPart(messageBodyPart);

        // Put parts in message
        msg.setContent(_multipart);

        // send email
        Transport.send(msg);

        return true;
    }

    public boolean send() throws Exception {
        Properties props = _setProperties();

        // Same checks as sendSimple: false if user, password, sender or subject is empty or to is
        // empty.
        if(_user.equals("") || _pass.equals("") || to.length <= 0 || from.equals("") || subject.equals(""))
            return false;

        Session session = Session.getInstance(props, this);

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));

        InternetAddress[] addressTo = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            addressTo[i] = new InternetAddress(to[i]);
        }
        msg.setRecipients(MimeMessage.RecipientType.TO, addressTo);
        msg.setSubject(subject);
        msg.setSentDate(new Date());

        // setup message body
        BodyPart messageBodyPart = new MimeBodyPart();
        // getBody rebuilds the HTML from message, replacing anything passed to setBody.
        messageBodyPart.setContent(getBody(), "text/html");
        // The HTML body is appended after the attachments added so far, so those attachments come
        // before the body in the message.
        _multipart.addBodyPart(messageBodyPart);

        // Put parts in message
        msg.setContent(_multipart);

        // send email
        Transport.send(msg);

        return true;
    }

    public void addMessage(String _message, boolean appendTR) {
        // _message goes into the markup as-is, so any HTML in it is rendered rather than shown as
        // text; with appendTR false, the caller supplies the row tags.
        if (appendTR) message.append("<tr><td>" + _message + "</td></tr>");
        else message.append(_message);
    }

    public void addMessage(String _message) {

        addMessage(_message, true);
    }

    public void finishMessage() {

        message.append("</table></body></html>");


    }

    /**
     * The filename is both the path read from disk and the attachment name shown to the recipient,
     * so a full path appears as the name.
     */
    public void addAttachment(String filename) throws Exception {
        BodyPart messageBodyPart = new MimeBodyPart();
        FileDataSource source = new FileDataSource(filename);
        messageBodyPart.setDataHandler(new DataHandler(source));
        messageBodyPart.setFileName(filename);

        _multipart.addBodyPart(messageBodyPart);
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(_user, _pass);
    }

    /**
     * Connects through an SSL socket on the configured port; fallback false stops JavaMail from
     * retrying without SSL if the SSL connection fails. The auth and debug properties follow _auth
     * and _debuggable.
     */
    private Properties _setProperties() {
        Properties props = new Properties();

        props.put("mail.smtp.host", _host);

        if(_debuggable) {
            props.put("mail.debug", "true");
        }

        if(_auth) {
            props.put("mail.smtp.auth", "true");
        }

        props.put("mail.smtp.port", _port);
        props.put("mail.smtp.socketFactory.port", _sport);
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.socketFactory.fallback", "false");
        return props;
    }

    public void setBody(String _body) {
        this._body = _body;
    }

    public String getBody() {
        setBody(message.toString());
        return _body;
    }



    public String[] getTo() {
        return to;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPort() {
        return _port;
    }

    /**
     * Sets both the SMTP port and the SSL socket-factory port, so this setter keeps the two in
     * step.
     */
    public void setPort(String _port) {
        this._port = _port;
        this._sport = _port;
    }

    public String getHost() {
        return _host;
    }

    public void setHost(String _host) {
        this._host = _host;
    }
}
