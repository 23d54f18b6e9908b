/*
 * Sends an email either through the SMTP server stored for the current user in tblUserEmail, or by
 * driving Outlook through COM. sendEmail reads that user's row, turns it into JavaMail properties
 * for the smtp or smtps protocol, builds an HTML MIME message, and then connects and sends it. The
 * three sendOutlookMsg overloads all end in the Vector version, which creates an Outlook mail
 * item, sets its fields, importance, account and attachments, and then shows or sends it. A single
 * Outlook instance is created on first use and kept in Params.outlookApplication for later calls.
 */
package com.welrira.axiom;

import com.moyosoft.connector.com.ComUtil;
import com.moyosoft.connector.com.Dispatch;
import com.moyosoft.connector.com.Variant;
import com.moyosoft.connector.ms.outlook.Outlook;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Title:		SendEmail
 * Description:	Sends emails, either as an Outlook message (sendOutlookMsg) or through the SMTP
 *				server set up for the current user in tblUserEmail (sendEmail). Address lists may
 *				separate the addresses with ";" or ",". Attachments are Files or file paths.
 */
class SendEmail
{
	// Outlook's importance values for the entries of Params.emailImportanceTypes (Normal, High, Low)
	private static final int[]	outlookImportance	= {1, 2, 0};

	/**
	 * Send an HTML email through the current user's SMTP server.
	 */
	public static void sendEmail(String toList, String ccList, String bccList, String subject,
			String message, Vector attachments) throws Exception
	{
		// These stay null or false when the user has no tblUserEmail row, and the hostname and
		// address check below then rejects the send.
		String emailAddress = null;
		String emailName = null;
		String hostname = null;
		String port = null;
		boolean requiresTLS = false;
		boolean requiresSSL = false;
		boolean requiresAuthentication = false;
		String username = null;
		String password = null;
		String userBCCList = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try
		{
			statement = DatabaseManager.prepareStatement("db",
					" select SMTPEmailAddress," +
					"        SMTPEmailName," +
					"        SMTPHostname," +
					"        SMTPPort," +
					"        SMTPRequiresTLS," +
					"        SMTPRequiresSSL," +
					"        SMTPRequiresAuthentication," +
					"        SMTPUsername," +
					"        SMTPPassword," +
					"        SMTPBCCEmailAddress" +
					" from   tblUserEmail" +
					" where  UserID = ?");
			statement.setString(1, Params.userID);
			resultSet = statement.executeQuery();

			// Only the first matching row is read.
			if (resultSet.next())
			{
				emailAddress = trim(resultSet.getString(1));
				emailName = trim(resultSet.getString(2));
				hostname = trim(resultSet.getString(3));
				port = trim(resultSet.getString(4));
				// A flag is true only for "T" after trimming, so "t", "Y" or a null column all
				// give false.
				requiresTLS = "T".equals(trim(resultSet.getString(5)));
				requiresSSL = "T".equals(trim(resultSet.getString(6)));
				requiresAuthentication = "T".equals(trim(resultSet.getString(7)));
				username = trim(resultSet.getString(8));
				// The password is not trimmed, so any leading or trailing spaces are sent as part
				// of it.
				password = resultSet.getString(9);
				userBCCList = trim(resultSet.getString(10));
			}

			resultSet.close();
			statement.close();
		}
		catch (SQLException ex)
		{
			// An SQLException becomes a plain Exception whose message carries the SQL state in
			// brackets and the vendor error code.
			throw (new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode()));
		}
		finally
		{
			if (resultSet != null) try { resultSet.close(); } catch (SQLException ex) { }
			if (statement != null) try { statement.close(); } catch (SQLException ex) { }
		}

		// This runs after the query, so it covers both a missing row and a row with a blank host
		// or sender address.
		if ((hostname == null) || hostname.equals("") || (emailAddress == null) || emailAddress.equals(""))
			throw new Exception("No email server and address have been set up for user " + Params.userID);

		// the smtps protocol connects over SSL from the start, STARTTLS upgrades a plain connection
		String protocol = requiresSSL ? "smtps" : "smtp";

		Properties properties = new Properties();
		// The keys depend on the protocol, so requiresSSL gives "mail.smtps.host". The transport
		// at 376 must be opened with the same protocol, or these settings would not be read.
		properties.put("mail." + protocol + ".host", hostname);
		// A blank port is left out, so JavaMail uses the protocol's default port.
		if ((port != null) && !port.equals("")) properties.put("mail." + protocol + ".port", port);
		if (requiresAuthentication) properties.put("mail." + protocol + ".auth", "true");
		if (requiresTLS)
		{
			properties.put("mail." + protocol + ".starttls.enable", "true");
			properties.put("mail." + protocol + ".starttls.required", "true");
		}
		// A 60000 ms connect and read timeout makes an unreachable server fail after a minute
		// instead of blocking the caller.
		properties.put("mail." + protocol + ".connectiontimeout", "60000");
		properties.put("mail." + protocol + ".timeout", "60000");

		try
		{
			Session session = Session.getInstance(properties);

			MimeMessage email = new MimeMessage(session);
			email.setFrom(new InternetAddress(emailAddress, emailName, "UTF-8"));
			email.setRecipients(Message.RecipientType.TO, getAddresses(toList));
			email.setRecipients(Message.RecipientType.CC, getAddresses(ccList));
			// The user's own BCC list from tblUserEmail is added to every message, after the
			// caller's BCC list.
			email.setRecipients(Message.RecipientType.BCC, getAddresses(join(bccList, userBCCList)));
			email.setSubject(subject == null ? "" : subject, "UTF-8");
			email.setSentDate(new Date());

			// getAllRecipients counts TO, CC and BCC together, so a message that has only BCC
			// addresses still passes.
			if ((email.getAllRecipients() == null) || (email.getAllRecipients().length == 0))
				throw new Exception("No email address has been entered to send the email to");

			// Without attachments the body is a single HTML part. With attachments it is a
			// multipart with the HTML text first and then one part for each attachment, in Vector
			// order.
			if ((attachments == null) || attachments.isEmpty())
			{
				email.setText(message == null ? "" : message, "UTF-8", "html");
			}
			else
			{
				MimeMultipart content = new MimeMultipart();

				MimeBodyPart text = new MimeBodyPart();
				text.setText(message == null ? "" : message, "UTF-8", "html");
				content.addBodyPart(text);

				for (Object attachment : attachments)
				{
					MimeBodyPart file = new MimeBodyPart();
					// Entries that are not Files are turned into paths with toString. An
					// unreadable file raises an IOException, which is not a MessagingException, so
					// it reaches the caller without the "could not be sent" prefix.
					file.attachFile(attachment instanceof File ? (File) attachment : new File(attachment.toString()));
					content.addBodyPart(file);
				}

				email.setContent(content);
			}

			// saveChanges updates the message headers from its content before the transport sends
			// it.
			email.saveChanges();

			Transport transport = session.getTransport(protocol);
			// The finally block closes the transport even when connect or sendMessage fails.
			try
			{
				if (requiresAuthentication)
					transport.connect(username, password);
				else
					transport.connect();

				transport.sendMessage(email, email.getAllRecipients());
			}
			finally
			{
				transport.close();
			}
		}
		catch (MessagingException ex)
		{
			throw new Exception("The email could not be sent: " + ex.getMessage());
		}
	}

	/**
	 * Create an Outlook message with no attachments; display shows it to the user to send,
	 * otherwise it is sent at once.
	 */
	public static void sendOutlookMsg(String toList, String ccList, String bccList, String subject,
			String message, int importanceType, String outlookAccount, boolean display) throws Exception
	{
		// An empty Vector lets the Vector overload handle this case with nothing to attach.
		sendOutlookMsg(toList, ccList, bccList, subject, message, new Vector<String>(), importanceType,
				outlookAccount, display);
	}

	/**
	 * Create an Outlook message with one attachment given by its path.
	 */
	public static void sendOutlookMsg(String toList, String ccList, String bccList, String subject,
			String message, String attachmentPath, int importanceType, String outlookAccount, boolean display)
			throws Exception
	{
		Vector<String> attachments = new Vector<String>();
		// A null or empty path means no attachment is added.
		if ((attachmentPath != null) && !attachmentPath.equals("")) attachments.addElement(attachmentPath);

		sendOutlookMsg(toList, ccList, bccList, subject, message, attachments, importanceType, outlookAccount,
				display);
	}

	/**
	 * Create an Outlook message with attachments (Files or file paths).
	 */
	public static void sendOutlookMsg(String toList, String ccList, String bccList, String subject,
			String message, Vector attachments, int importanceType, String outlookAccount, boolean display)
			throws Exception
	{
		// Created on first use and then shared by every later call.
		if (Params.outlookApplication == null) Params.outlookApplication = new Outlook();

		Dispatch application = Params.outlookApplication.getApplicationDispatch();

		// 0 = olMailItem
		Dispatch mail = application.invokeMethod("CreateItem",
				new Variant[] {ComUtil.createVariant(application, 0)}).getDispatch();

		if (toList != null) mail.invokeSetter("To", ComUtil.createVariant(mail, toList));
		if (ccList != null) mail.invokeSetter("CC", ComUtil.createVariant(mail, ccList));
		if (bccList != null) mail.invokeSetter("BCC", ComUtil.createVariant(mail, bccList));
		mail.invokeSetter("Subject", ComUtil.createVariant(mail, subject == null ? "" : subject));
		mail.invokeSetter("HTMLBody", ComUtil.createVariant(mail, message == null ? "" : message));

		// An out-of-range importanceType leaves Outlook's default importance. For example, index 1
		// (High) maps to Outlook value 2.
		if ((importanceType >= 0) && (importanceType < outlookImportance.length))
			mail.invokeSetter("Importance", ComUtil.createVariant(mail, outlookImportance[importanceType]));

		// send using the chosen account, found by its display name
		if ((outlookAccount != null) && !outlookAccount.equals(""))
		{
			Dispatch accounts = application.invokeGetter("Session").getDispatch().invokeGetter("Accounts").getDispatch();
			int accountCount = accounts.invokeGetter("Count").getInt();

			// Outlook collections start at index 1. If no account's DisplayName matches, the mail
			// keeps the profile's default account.
			for (int i = 1; i <= accountCount; i++)
			{
				Dispatch account = accounts.invokeMethod("Item",
						new Variant[] {ComUtil.createVariant(accounts, i)}).getDispatch();

				if (outlookAccount.equals(account.invokeGetter("DisplayName").getString()))
				{
					mail.invokeSetter("SendUsingAccount", ComUtil.createVariant(mail, account));
					break;
				}
			}
		}

		if (attachments != null)
		{
			Dispatch mailAttachments = mail.invokeGetter("Attachments").getDispatch();

			for (Object attachment : attachments)
			{
				String path = (attachment instanceof File) ? ((File) attachment).getPath() : attachment.toString();
				mailAttachments.invokeMethod("Add", new Variant[] {ComUtil.createVariant(mailAttachments, path)});
			}
		}

		// Display opens the item for the user to edit and send. Send sends it at once.
		mail.invokeMethod(display ? "Display" : "Send", new Variant[0]);
	}

	private static InternetAddress[] getAddresses(String list) throws Exception
	{
		// A null or blank list gives an empty array, so setRecipients gets no addresses for that
		// field instead of failing.
		if ((list == null) || list.trim().equals("")) return new InternetAddress[0];

		return InternetAddress.parse(list.replace(';', ','));
	}

	private static String join(String list1, String list2)
	{
		// When one list is blank the other is returned unchanged. "a@x" and "b@y" give "a@x,b@y",
		// and two null lists give null.
		if ((list1 == null) || list1.trim().equals("")) return list2;
		if ((list2 == null) || list2.trim().equals("")) return list1;
		return list1 + "," + list2;
	}

	private static String trim(String value)
	{
		return (value == null) ? null : value.trim();
	}
}
