package com.moyosoft.connector.com;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a COM object of the Java Outlook Connector (com.moyosoft.connector), here an object of the
 * Outlook object model (Outlook is a Windows host program and is not rebuilt). The objects and members held:
 * <ul>
 * <li>Application: Session (a NameSpace); CreateItem(0) makes a MailItem.</li>
 * <li>NameSpace: Accounts, one Account for the operating system's user (DisplayName, UserName,
 *     SmtpAddress); a collection has Count and Item(i), i from 1.</li>
 * <li>MailItem: the properties set with invokeSetter (To, CC, BCC, Subject, HTMLBody, Importance,
 *     SendUsingAccount (an Account)...); Attachments, a collection whose Add(path) attaches a file;
 *     Send() or Display() writes the message into a new folder "Message NNN" in the folder "Outlook Outbox"
 *     under java.io.tmpdir: message.txt (lines From (the account's DisplayName, else the user), To, CC, BCC,
 *     Subject, Importance and Attachments (file names), a blank line, then the body) and a copy of each
 *     attached file.</li>
 * </ul>
 * Property names are matched without regard to case, as COM does.
 */
public class Dispatch {

    private final String type;
    private final Map<String, Object> properties = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private final List<Object> items = new ArrayList<Object>();

    public Dispatch(String type) {
        this.type = type;
    }

    public Variant invokeGetter(String name) {
        if (name.equalsIgnoreCase("Count")) return new Variant(items.size());
        if (!properties.containsKey(name)) properties.put(name, create(name));
        return new Variant(properties.get(name));
    }

    public void invokeSetter(String name, Variant value) {
        properties.put(name, value.value);
    }

    public Variant invokeMethod(String name, Variant[] args) {
        switch (name) {
        case "CreateItem":
            return new Variant(new Dispatch("MailItem"));
        case "Item":
            return new Variant(items.get(args[0].getInt() - 1));
        case "Add":
            items.add(args[0].getString());
            return new Variant(null);
        case "Send":
        case "Display":
            writeMessage();
            return new Variant(null);
        default:
            throw new UnsupportedOperationException(type + "." + name);
        }
    }

    /** The value a property has before it is set: the objects Outlook itself provides. */
    private Object create(String name) {
        String user = System.getProperty("user.name");
        switch (type + "." + name) {
        case "Application.Session":
            return new Dispatch("NameSpace");
        case "NameSpace.Accounts":
            Dispatch account = new Dispatch("Account");
            account.properties.put("DisplayName", user);
            account.properties.put("UserName", user);
            account.properties.put("SmtpAddress", user + "@localhost");
            Dispatch accounts = new Dispatch("Accounts");
            accounts.items.add(account);
            return accounts;
        case "MailItem.Attachments":
            return new Dispatch("Attachments");
        default:
            return null;
        }
    }

    private void writeMessage() {
        try {
            File outbox = new File(System.getProperty("java.io.tmpdir"), "Outlook Outbox");
            outbox.mkdirs();
            Path folder = Files.createTempDirectory(outbox.toPath(), "Message ");
            String names = "";
            for (Object path : invokeGetter("Attachments").getDispatch().items) {
                File file = new File((String) path);
                Files.copy(file.toPath(), folder.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
                names += (names.isEmpty() ? "" : "; ") + file.getName();
            }
            Dispatch account = invokeGetter("SendUsingAccount").getDispatch();
            String from = account == null ? System.getProperty("user.name")
                                          : account.invokeGetter("DisplayName").getString();
            Object body = properties.get("HTMLBody");
            List<String> lines = new ArrayList<String>();
            lines.add("From: " + from);
            for (String header : new String[] {"To", "CC", "BCC", "Subject", "Importance"}) {
                lines.add(header + ": " + (properties.get(header) == null ? "" : properties.get(header)));
            }
            lines.add("Attachments: " + names);
            lines.add("");
            lines.add(body == null ? "" : body.toString());
            Files.write(folder.resolve("message.txt"), lines);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
