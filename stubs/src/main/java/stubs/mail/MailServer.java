// Stands in for the SMTP server that spring.mail.* names: the served GreenMail package (com.icegreen:greenmail)
// receiving on a local port; what it received is read back through GreenMail's own API.
// Run: java -cp <classpath of stubs with com.icegreen:greenmail> stubs.mail.MailServer PORT
package stubs.mail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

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

    public static void main(String[] args) {
        GreenMail mail = start(Integer.parseInt(args[0]));
        System.out.println("SMTP stand-in on port " + mail.getSmtp().getPort());
    }
}
