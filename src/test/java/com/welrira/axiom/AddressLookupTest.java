/*
 * Drives the postcode lookup of an AddressDetails panel against an AddressLookupServer run on this
 * machine. startService opens the test database, appends the server's URL to the definition file
 * and rereads it, and stores an access token, so the panel's lookup calls that server; stopService
 * shuts it down. The test clicks through the Addresses dialog, polling with waitForLookup until
 * its table shows each expected row count, and the find helpers walk the component tree to reach
 * buttons and tables by position.
 */
package com.welrira.axiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import addresslookup.AddressLookupServer;

public class AddressLookupTest {

    private static AddressLookupServer server;

    /**
     * The stand-in lookup service runs on this machine; the definition file's PostcodeService entry
     * points the program at it.
     */
    @BeforeClass
    public static void startService() throws Exception {
        TestDatabase.open();
        if (Params.frame == null) {
            Params.frame = new JFrame();
        }
        server = new AddressLookupServer(new FileInputStream(AddressLookupServer.defaultAddressFile), "gbr");
        // The port that start returns is written into the URL below.
        int port = server.start(0);
        // Opened with append true, so the entry goes after the existing definitions and
        // OpenDefinitionFile rereads the file with it.
        try (FileWriter writer = new FileWriter(Params.definitionFile, true)) {
            writer.write("PostcodeService=http://localhost:" + port + "/address/1.1/\n");
        }
        Params.OpenDefinitionFile();
        DatabaseManager.executeUpdate("db_statement", "update tblParameters set PostcodeAccessToken = 'test-token' where ID = 1");
        DatabaseManager.commit("db");
    }

    @AfterClass
    public static void stopService() {
        server.stop();
    }

    /**
     * The postcode button of an address panel: the lookup finds the postcode's group of addresses,
     * Ok opens the group, Ok again takes its first address into the panel.
     */
    @Test
    public void postcodeLookupFillsAddress() throws Exception {
        JFrame frame = new JFrame();
        // A one-element array carries the panel out of the lambda run on the event thread.
        AddressDetails[] address = new AddressDetails[1];
        SwingUtilities.invokeAndWait(() -> {
            address[0] = new AddressDetails(this, frame, 19);
            frame.getContentPane().add(address[0]);
            frame.pack();
            frame.setVisible(true);
            address[0].setAddress(new Address(null, null, null, null, null, "ex1 1aa", null));
            // The first JButton in the panel, depth first, is clicked as the postcode button.
            find(address[0], JButton.class, 0).doClick();
        });
        // One row is the postcode's group; after Ok opens it the dialog shows three rows, its
        // addresses.
        JDialog lookup = waitForLookup(1);
        SwingUtilities.invokeAndWait(() -> okButton(lookup).doClick());
        waitForLookup(3);
        SwingUtilities.invokeAndWait(() -> okButton(lookup).doClick());

        Address found = address[0].getAddress();
        assertEquals("1 Example Street", found.getLine1());
        assertEquals("Sampleton", found.getTown());
        assertEquals("Exampleshire", found.getCounty());
        assertEquals("EX1 1AA", found.getPostcode());
        assertEquals("United Kingdom", found.getCountry());
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * Waits for the lookup window to show the given number of result rows.
     */
    private static JDialog waitForLookup(int rows) throws Exception {
        // Up to 100 polls 100 ms apart, about 10 s, before the AssertionError.
        for (int i = 0; i < 100; i++) {
            JDialog[] lookup = new JDialog[1];
            int[] shown = new int[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // Window.getWindows also lists hidden and disposed windows, so only a visible
                    // JDialog titled Addresses counts; a later match in the list replaces an
                    // earlier one.
                    if (window.isVisible() && window instanceof JDialog && "Addresses".equals(((JDialog) window).getTitle())) {
                        lookup[0] = (JDialog) window;
                        // The row count is read on the event thread inside the same invokeAndWait
                        // and carried out through the array.
                        shown[0] = find(window, JTable.class, 0).getRowCount();
                    }
                }
            });
            if (lookup[0] != null && shown[0] == rows) {
                return lookup[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The lookup did not show " + rows + " addresses");
    }

    private static JButton okButton(Container container) {
        // No upper bound: if no button reads Ok, find's assertNotNull fails once the index passes
        // the last button, which ends the loop.
        for (int i = 0; ; i++) {
            JButton button = find(container, JButton.class, i);
            if ("Ok".equals(button.getText())) {
                return button;
            }
        }
    }

    /**
     * The n-th component of the type inside the container, in layout order.
     */
    private static <T> T find(Container container, Class<T> type, int n) {
        // One counter shared by the whole recursive walk numbers matches across nested containers,
        // depth first.
        int[] count = {0};
        T found = find(container, type, n, count);
        assertNotNull(type.getSimpleName() + " " + n, found);
        return found;
    }

    private static <T> T find(Container container, Class<T> type, int n, int[] count) {
        for (Component component : container.getComponents()) {
            // The post-increment compares before counting, so n = 0 returns the first match; a
            // match that is not the n-th but is a Container still has its children searched.
            if (type.isInstance(component) && count[0]++ == n) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, n, count);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null tells the caller to keep searching; only the three-argument find turns a final null
        // into a failure.
        return null;
    }
}
