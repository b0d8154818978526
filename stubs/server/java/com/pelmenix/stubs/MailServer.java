// Stands in for the mail server the app sends through (smtp.gmail.com:465, SMTP over SSL):
// GreenMail's SMTPS on 127.0.0.1:465 with the stand-ins' key, accepting only the login the app
// gives. Each message received is kept in memory and written to <out>/mail/<n>.eml.
package com.pelmenix.stubs;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.mail.MovingMessage;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.mail.internet.MimeMessage;

public class MailServer {
    /** The login the app's Alerts and EmailUtils give. */
    public static final String USER = "alerts@mailer.example";
    public static final String PASSWORD = "<SMTP_PASSWORD>";

    /** Each message received, once however many recipients it has. */
    final List<MimeMessage> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<MovingMessage> seen = Collections.newSetFromMap(new WeakHashMap<>());
    private GreenMail greenMail;

    public synchronized void start(File keyStore, String password, File mailDir) {
        // GreenMail's own certificate has no SAN and has expired: it serves this key instead.
        System.setProperty("greenmail.tls.keystore.file", keyStore.getAbsolutePath());
        System.setProperty("greenmail.tls.keystore.password", password);
        received.clear();
        mailDir.mkdirs();
        greenMail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        greenMail.withConfiguration(GreenMailConfiguration.aConfig().withUser(USER, USER, PASSWORD));
        greenMail.start();
        UserManager users = greenMail.getUserManager();
        MessageDeliveryHandler deliver = users.getMessageDeliveryHandler();
        // Called once for each recipient: the message is kept and written at its first delivery.
        users.setMessageDeliveryHandler((message, recipient) -> {
            synchronized (seen) {
                if (seen.add(message)) {
                    received.add(message.getMessage());
                    File eml = new File(mailDir, received.size() + ".eml");
                    try (OutputStream os = new FileOutputStream(eml)) {
                        message.getMessage().writeTo(os);
                    } catch (Exception e) {
                        throw new IllegalStateException("Cannot write " + eml, e);
                    }
                }
            }
            return deliver.handle(message, recipient);
        });
    }

    public synchronized void stop() {
        if (greenMail != null) greenMail.stop();
        greenMail = null;
    }
}
