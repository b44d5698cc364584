// Stands in for the SMTP server that spring.mail.* names: the served GreenMail package (com.icegreen:greenmail)
// receiving on a local port; what it received is read back through GreenMail's own API, and main prints each mail.
// Run: java -cp <classpath of stubs with com.icegreen:greenmail> stubs.mail.MailServer PORT
package stubs.mail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.HashSet;
import java.util.Set;

public final class MailServer {

    private MailServer() {
    }

    /** Starts an SMTP server on 127.0.0.1:port that takes mail for any address, from any login */
    public static GreenMail start(int port) {
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        return mail;
    }

    public static void main(String[] args) throws Exception {
        GreenMail mail = start(Integer.parseInt(args[0]));
        System.out.println("SMTP stand-in on port " + mail.getSmtp().getPort());
        // GreenMail keeps a copy per recipient's inbox: one line per Message-ID
        Set<String> printed = new HashSet<>();
        for (MimeMessage[] received = {}; ; ) {
            mail.waitForIncomingEmail(Long.MAX_VALUE, received.length + 1);
            received = mail.getReceivedMessages();
            for (MimeMessage message : received) {
                if (printed.add(message.getMessageID())) {
                    System.out.println("mail stand-in: from " + InternetAddress.toString(message.getFrom())
                            + " to " + InternetAddress.toString(message.getAllRecipients())
                            + ", subject " + message.getSubject() + ": " + String.valueOf(message.getContent()).replaceAll("\\R", " "));
                }
            }
        }
    }
}
