package app.files;

import androidx.fragment.app.v;

import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Properties;

import datasource.ContentHolder;

import mailapi.MailAddress;
import mailapi.MailException;
import mailapi.MailSession;
import mailapi.MailTransport;

import mailmime.EmailAddress;
import mailmime.HeaderText;
import mailmime.MailMessage;
import mailmime.MessagePart;

public final class MailSender extends v {

    static {
        // Runs once when the class loads, adding this provider to the JVM-wide security provider
        // list used for the SSL connection.
        Security.addProvider(new JsseProvider());
    }

    public final MailSession session;

    /**
     * Synchronized on the sender, so messages go out one at a time through the shared session.
     */
    public final synchronized void sendMail(String subject, String body, String sender, String
            recipients) throws MailException {

        MailMessage message = new MailMessage(session);

        ContentHolder handler = new ContentHolder(
                new ByteArrayDataSource(body.getBytes()));
        message.setHeader("From", new EmailAddress(sender).toString());
        message.setHeader("Sender", new EmailAddress(sender).toString());
        if (subject == null) {
            message.headers.removeHeader("Subject");
        } else {
            try {
                // The fold offset of 9 accounts for the length of the "Subject: " prefix already
                // on the line.
                message.setHeader("Subject", HeaderText.fold(9, HeaderText.encodeText(subject, false)));
            } catch (UnsupportedEncodingException e) {
                throw new MailException("Encoding error", e);
            }
        }
        // set the content and drop the headers that described the old one
        synchronized (message) {
            // Locked on the message so the content and its describing headers change together.
            message.content = handler;
            boolean cacheContent = MessagePart.cacheContent;
            message.headers.removeHeader("Content-Type");
            message.headers.removeHeader("Content-Transfer-Encoding");
        }
        // A comma after the first character switches to list parsing. Otherwise the whole string
        // is taken as one address.
        if (recipients.indexOf(',') > 0)
            message.setRecipients(EmailAddress.parse(recipients, true, false));
        else
            message.setRecipients(new MailAddress[]{new EmailAddress(recipients)});
        MailTransport.send(message);
    }

    public MailSender() {

        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.host", "ssl0.ovh.net");
        props.put("mail.smtp.auth", "true");
        // Port 465 uses implicit SSL. Disabling fallback means the connection fails instead of
        // retrying in plain text.
        props.put("mail.smtp.port", "465");
        props.put("mail.smtp.socketFactory.port", "465");
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.socketFactory.fallback", "false");
        props.setProperty("mail.smtp.quitwait", "false");

        // Passing this as the authenticator makes the session ask this sender for credentials.
        session = MailSession.getDefault(props, this);
    }
}
