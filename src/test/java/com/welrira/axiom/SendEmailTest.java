/*
 * Runs the email sending code end to end. Two tests drive the contacts mailshot dialog
 * (EntityMailshot) against an in-process GreenMail SMTP server and read back what arrived. One
 * calls SendEmail.sendEmail for a user with no SMTP settings, and one calls
 * SendEmail.sendOutlookMsg and finds the message folder it writes under the temp directory. The
 * SMTP tests change the static Params.useOutlookEmail and Params.userID, insert and commit the
 * user's tblUserEmail row before the mailshot starts, and restore the flag and stop the server in
 * finally. The database is opened once per class, and leftover windows are closed after every
 * test.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

public class SendEmailTest {

    @BeforeClass
    public static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    @After
    public void closeWindows() throws Exception {
        // Closes the windows a test left open, using ContactHistoryTest's helper, so dialogs one
        // test looks up by title are not left showing into the next.
        ContactHistoryTest.closeWindows();
    }

    /**
     * The customers' email job without Outlook: the mailshot goes out through SendEmail's SMTP path
     * (the user's server from tblUserEmail, with authentication, the user's BCC copy and an
     * attachment) and is recorded in the contact's history.
     */
    @Test
    public void mailshotIsSentBySmtpAndRecorded() throws Exception {
        // A dynamic port keeps the server off a fixed port that something else may hold; the
        // chosen port is written into the settings row below.
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        // The login must match the SMTPUsername and SMTPPassword of the row inserted next, because
        // that row sets SMTPRequiresAuthentication to 'T'.
        greenMail.setUser("sales@welrira.test", "sales", "secret");
        greenMail.start();
        // Params is static and shared by every test, so the flag is saved here and put back in
        // finally whatever the outcome.
        boolean useOutlookEmail = Params.useOutlookEmail;
        try {
            Params.useOutlookEmail = false;
            // Matches the UserID of the tblUserEmail row inserted below.
            Params.userID = "MAILER";
            PreparedStatement statement = DatabaseManager.prepareStatement("db",
                    "insert into tblUserEmail (UserID, SMTPEmailAddress, SMTPEmailName, SMTPHostname, SMTPPort,"
                    + " SMTPRequiresTLS, SMTPRequiresSSL, SMTPRequiresAuthentication, SMTPUsername, SMTPPassword,"
                    + " SMTPBCCEmailAddress) values ('MAILER', 'sales@welrira.test', 'Sales', '127.0.0.1', ?,"
                    + " 'F', 'F', 'T', 'sales', 'secret', 'copies@welrira.test')");
            // Bound with setString, so the int port is turned into text first.
            statement.setString(1, greenMail.getSmtp().getPort() + "");
            statement.executeUpdate();
            statement.close();
            long contactID = ContactHistoryTest.addContact(601, "Ann", "ann@example.com");
            // Commits the settings and the contact before the dialog is built, so the mailshot
            // works on saved rows.
            DatabaseManager.commit("db");

            // createTempFile adds a unique part to the name, so the expected attachment name is
            // read back from the file rather than written out.
            File attachment = File.createTempFile("price list", ".txt");
            Files.write(attachment.toPath(), "Prices".getBytes());
            Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
            // One mailshot row: contactID links the sent email to the history checked below, and
            // the last value is the address the email goes to, as the recipient assertion checks.
            rows.add(new Vector<Object>(List.of(601L, 0L, contactID, "Ann Smith\nann@example.com", "ann@example.com")));

            // Built on the event thread since it creates Swing components; the dialog it opens is
            // then looked up by its title.
            SwingUtilities.invokeAndWait(() -> new EntityMailshot(new Object(), (byte) 0, (byte) 4, rows));
            EscapeDialog dialog = ContactHistoryTest.window("Send An Email To The Contacts");
            SwingUtilities.invokeAndWait(() -> {
                ContactHistoryTest.component(dialog, TextField.class, null).setText("Spring prices");
                ContactHistoryTest.component(dialog, HTMLEditor.class, null).setText("<p>New prices attached</p>");
                ContactHistoryTest.component(dialog, EmailMessageAttachments.class, null)
                        .addAttachments(new File[] {attachment});
            });
            // invokeLater rather than invokeAndWait, so the test thread does not wait for the Ok
            // handler and can go on to wait for the mail at the server.
            SwingUtilities.invokeLater(() -> ContactHistoryTest.component(dialog, JButton.class, "Ok").doClick());

            // Waits up to 20 seconds for at least one message; false here means nothing was
            // delivered.
            assertTrue(greenMail.waitForIncomingEmail(20000, 1));
            MimeMessage email = greenMail.getReceivedMessages()[0];
            assertEquals("Spring prices", email.getSubject());
            // The From header joins SMTPEmailName and SMTPEmailAddress from the settings row.
            assertEquals("Sales <sales@welrira.test>", email.getFrom()[0].toString());
            assertEquals("ann@example.com", email.getAllRecipients()[0].toString());
            // A message with an attachment is multipart: part 0 carries the HTML text and part 1
            // the file under its own name.
            Multipart content = (Multipart) email.getContent();
            assertTrue(GreenMailUtil.getBody(content.getBodyPart(0)).contains("New prices attached"));
            assertEquals(attachment.getName(), content.getBodyPart(1).getFileName());

            // The history row is awaited rather than read at once; the query joins it to its
            // tblEmail row and counts that email's tblEmailAttachment rows, which should be 1 for
            // the one file.
            ResultSet resultSet = ContactHistoryTest.waitForHistory(contactID,
                    "select h.ContactType, e.Subject, e.ToList, (select count(*) from tblEmailAttachment a"
                    + " where a.EmailID = e.ID) from tblContactHistory h join tblEmail e on e.ID = h.EmailID"
                    + " where h.ContactID = ?");
            assertEquals(Params.contactType_EMAIL, resultSet.getInt(1));
            assertEquals("Spring prices", resultSet.getString(2));
            assertEquals("ann@example.com", resultSet.getString(3));
            assertEquals(1, resultSet.getInt(4));
            resultSet.close();
            // one for the contact, one for the user's BCC address
            assertEquals(2, greenMail.getReceivedMessages().length);
        } finally {
            Params.useOutlookEmail = useOutlookEmail;
            // Stopping in finally frees the port even when an assertion fails.
            greenMail.stop();
        }
    }

    /**
     * A mailshot by SMTP to two contacts adds the user's stored signature to each email once.
     */
    @Test
    public void mailshotSignatureIsAddedOncePerEmail() throws Exception {
        // No setUser here, because this settings row sets SMTPRequiresAuthentication to 'F'.
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        boolean useOutlookEmail = Params.useOutlookEmail;
        try {
            Params.useOutlookEmail = false;
            Params.userID = "SIGNER";
            // The stored signature is a whole HTML document; the check below counts its phrase in
            // each received body.
            PreparedStatement statement = DatabaseManager.prepareStatement("db",
                    "insert into tblUserEmail (UserID, SMTPEmailAddress, SMTPHostname, SMTPPort, SMTPRequiresTLS,"
                    + " SMTPRequiresSSL, SMTPRequiresAuthentication, SMTPEmailSignature) values ('SIGNER',"
                    + " 'sales@welrira.test', '127.0.0.1', ?, 'F', 'F', 'F', '<html><body><p>Kind regards</p></body></html>')");
            statement.setString(1, greenMail.getSmtp().getPort() + "");
            statement.executeUpdate();
            statement.close();
            Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
            // Two contacts, 9711 and 9712, each with an address built from its id, so two separate
            // emails are expected.
            for (long contactID = 9711; contactID <= 9712; contactID++) {
                rows.add(new Vector<Object>(List.of(602L, 0L, contactID, "Contact", contactID + "@example.com")));
            }
            DatabaseManager.commit("db");

            // A one-element array lets the lambda on the event thread hand the created instance
            // back, since a captured local must be effectively final.
            EntityMailshot[] mailshot = new EntityMailshot[1];
            SwingUtilities.invokeAndWait(() -> mailshot[0] = new EntityMailshot(new Object(), (byte) 0, (byte) 4, rows));
            EscapeDialog dialog = ContactHistoryTest.window("Send An Email To The Contacts");
            SwingUtilities.invokeAndWait(() -> {
                ContactHistoryTest.component(dialog, TextField.class, null).setText("Autumn prices");
                ContactHistoryTest.component(dialog, HTMLEditor.class, null).setText("<p>New prices</p>");
            });
            SwingUtilities.invokeLater(() -> ContactHistoryTest.component(dialog, JButton.class, "Ok").doClick());

            assertTrue(greenMail.waitForIncomingEmail(20000, 2));
            for (MimeMessage email : greenMail.getReceivedMessages()) {
                String body = GreenMailUtil.getBody(email);
                // The limit -1 keeps trailing empty strings, so the number of pieces minus one
                // counts every occurrence: "x Kind regards" splits into "x " and "", giving 1;
                // without the limit a phrase at the very end would count 0. The body serves as the
                // failure message.
                assertEquals(body, 1, body.split("Kind regards", -1).length - 1);
            }
            ContactHistoryTest.waitForMailshot(mailshot[0]);
        } finally {
            Params.useOutlookEmail = useOutlookEmail;
            greenMail.stop();
        }
    }

    /**
     * Without SMTP settings for the user nothing is sent, and the caller is told why.
     */
    @Test
    public void smtpWithoutSettingsIsRefused() {
        Params.userID = "NOMAIL";
        try {
            // No tblUserEmail row is inserted for NOMAIL, so there are no SMTP settings to send
            // with.
            SendEmail.sendEmail("ann@example.com", "", "", "Subject", "<p>Text</p>", null);
            // fail() throws AssertionError, which catch (Exception) does not catch, so a send that
            // returns normally fails the test.
            fail();
        } catch (Exception e) {
            // The message must name the user whose settings are missing; it is also the failure
            // message.
            assertTrue(e.getMessage(), e.getMessage().contains("NOMAIL"));
        }
    }

    /**
     * Through Outlook (the stand-in) a message with one attachment path is written to the Outlook
     * Outbox: recipients, subject, importance (High is Outlook's 2), HTML text and the file.
     */
    @Test
    public void outlookMessageIsWritten() throws Exception {
        File attachment = File.createTempFile("order", ".pdf");
        Files.write(attachment.toPath(), "%PDF".getBytes());
        // nanoTime makes the subject unique, so the search below picks this run's message out of
        // any others already in the outbox folder.
        String subject = "Order " + System.nanoTime();

        // There is no BCC; the attachment is given by path and the importance as the Params
        // constant for High.
        SendEmail.sendOutlookMsg("lcb@example.com", "cc@example.com", "", subject, "<p>Order attached</p>",
                attachment.getPath(), Params.emailImportanceType_HIGH, null, true);

        // Each message gets its own subfolder holding a message.txt of "Name: value" header lines
        // and the body, plus a copy of each attached file.
        File[] messages = new File(System.getProperty("java.io.tmpdir"), "Outlook Outbox").listFiles();
        for (File message : messages) {
            List<String> lines = Files.readAllLines(new File(message, "message.txt").toPath());
            if (lines.contains("Subject: " + subject)) {
                assertTrue(lines.contains("To: lcb@example.com"));
                assertTrue(lines.contains("CC: cc@example.com"));
                assertTrue(lines.contains("Importance: 2"));
                assertTrue(lines.contains("Attachments: " + attachment.getName()));
                assertTrue(lines.contains("<p>Order attached</p>"));
                assertTrue(new File(message, attachment.getName()).exists());
                // Returns at the first folder with the subject; the fail after the loop is reached
                // only when no folder has it.
                return;
            }
        }
        fail("No message written");
    }
}
