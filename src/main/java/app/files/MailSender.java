package app.files;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc_collection.R;

import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public final class MailSender extends Authenticator {

    static {
        // Runs once when the class loads, adding this provider to the JVM-wide security provider
        // list used for the SSL connection.
        Security.addProvider(new JsseProvider());
    }

    public final javax.mail.Session session;

    /**
     * Synchronized on the sender, so messages go out one at a time through the shared session.
     */
    public final synchronized void sendMail(String subject, String body, String sender, String
            recipients) throws MessagingException {

        MimeMessage message = new MimeMessage(session);

        DataHandler handler = new DataHandler(
                new ByteArrayDataSource(body.getBytes()));
        message.setHeader("From", new InternetAddress(sender).toString());
        message.setHeader("Sender", new InternetAddress(sender).toString());
        // encoded and folded after the "Subject: " prefix; a null subject removes the header
        message.setSubject(subject);
        // set the content and drop the headers that described the old one
        message.setDataHandler(handler);
        // A comma after the first character switches to list parsing. Otherwise the whole string
        // is taken as one address.
        if (recipients.indexOf(',') > 0)
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        else
            message.setRecipients(Message.RecipientType.TO, new Address[]{new InternetAddress(recipients)});
        Transport.send(message);
    }

    public MailSender() {

        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.host", Session.appContext.getString(R.string.smtp_host));
        props.put("mail.smtp.auth", "true");
        // The port uses implicit SSL. Disabling fallback means the connection fails instead of
        // retrying in plain text.
        props.put("mail.smtp.port", Session.appContext.getString(R.string.smtp_port));
        props.put("mail.smtp.socketFactory.port", Session.appContext.getString(R.string.smtp_port));
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.socketFactory.fallback", "false");
        props.setProperty("mail.smtp.quitwait", "false");

        // Passing this as the authenticator makes the session ask this sender for credentials. A
        // session of its own (not the process-wide default one, which keeps the first settings and
        // refuses other authenticators) follows the settings of each send.
        session = javax.mail.Session.getInstance(props, this);
    }

    /**
     * The account on the mail server, from the settings.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(Session.appContext.getString(R.string.smtp_user),
                Session.appContext.getString(R.string.smtp_password));
    }
}
