/*
 * Checks the warehouse transmission of sales orders end to end, and the file screen's delete. The
 * first test starts an in-process FTP server on a free port with one writable account, and points
 * the parameter row at it. It seeds one waiting order with its stock, swaps the working directory
 * for a temporary one, and opens the dialog on the event thread. It then clicks Start and polls
 * the open windows for the closing message, and checks the uploaded file and the rows afterwards.
 * The second test drives the files screen's init, find and delete directly, then commits.
 */
package com.welrira.axiom;

import static com.welrira.axiom.TransferOrdersTest.all;
import static com.welrira.axiom.TransferOrdersTest.sql;
import static com.welrira.axiom.TransferOrdersTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

import com.welrira.textfields.TextField;

/**
 * The transmission of waiting sales orders to the bonded warehouse, and its files screen.
 */
public class TransmissionTest {

    /**
     * Warehouse > Transmit sales orders: the file of the waiting order goes to the warehouse's FTP
     * server set in the parameters, and the order and its file are marked as sent.
     */
    @Test
    public void waitingOrderIsUploadedAndMarkedSent() throws Exception {
        TestDatabase.open();
        File ftpHome = Files.createTempDirectory("lcb").toFile();
        // Binding port 0 lets the system pick a free port; the socket is closed straight away so
        // the FTP listener can bind that same port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        // The account saved here must match the name and password written into tblParameters
        // below, or the program's login is refused.
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("lcb");
        user.setPassword("secret");
        user.setHomeDirectory(ftpHome.getPath());
        // Without write permission the server refuses the upload, and the run would end in its
        // error box.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        FtpServer server = serverFactory.createServer();
        server.start();

        // The transmission files are written under the working directory.
        String workingDirectory = System.getProperty("user.dir");
        // The run writes its file under the working directory, so a temporary one is used; the
        // transmissions subdirectory is made in it up front.
        File work = Files.createTempDirectory("work").toFile();
        new File(work, Params.ediTransmissionsDirectory).mkdir();
        try {
            // The hostname carries the port as "host:port", since the server listens on the random
            // port found above.
            sql("update tblParameters set LCBFTPHostname = 'localhost:" + port + "', LCBFTPUsername = 'lcb',"
                    + " LCBFTPPassword = 'secret', CustomerSalesOrderContactPositionID = 0 where ID = 1");
            sql("insert into tblWarehouse (ID, Name) values (1181, 'LCB bond')");
            sql("insert into tblCustomer (ID, TradingName, AccountNumber, DutyStatusID) values (1182, 'Transmit Customer', 'TX01', 1)");
            sql("insert into tblProduct (ID, ProductCode, ProductName, BottlesPerCase) values (1183, 'TX-A', 'Sent wine', 12)");
            sql("insert into tblStock (ID, ProductID, WarehouseID, WholeCases, LooseBottles, TotalBottles) values (1183, 1183, 1181, 8, 0, 96)");
            sql("insert into tblStockItem (ID, StockID, RotationNumber, WholeCases, LooseBottles, TotalBottles) values (1184, 1183, 'RTX-1', 8, 0, 96)");
            // TransmitToLCB 'T' with no TransmittedToLCBFileID makes this the waiting order the
            // run should pick up.
            sql("insert into tblSalesOrder (ID, SalesOrderNumber, OrderPlacedDate, WarehouseID, CustomerID, TransmitToLCB, PayCustomsDuty)"
                    + " values (1185, 'STX0001', CURRENT_DATE, 1181, 1182, 'T', 'T')");
            sql("insert into tblSalesOrderItem (SalesOrderID, ItemID, ProductID, StockItemID, CasesOrdered, BottlesOrdered, UnitPrice)"
                    + " values (1185, 1, 1183, 1184, 2, 0, 60)");
            // The rows are committed before the dialog opens, and only then is user.dir switched;
            // the finally block restores it.
            DatabaseManager.commit("db");
            System.setProperty("user.dir", work.getPath());

            // The dialog is built with invokeLater, not invokeAndWait, so a modal dialog cannot
            // block the test thread.
            SwingUtilities.invokeLater(() -> new TransmitSalesOrdersToLCBDialog());
            JDialog dialog = null;
            // This polls for up to 100 × 100 ms, about 10 seconds, for a showing dialog whose
            // title ends with the screen's name.
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getTitle().endsWith("Transmit Sales Orders")) {
                        dialog = (JDialog) window;
                    }
                }
            }
            JButton start = all(dialog, JButton.class, new Vector<JButton>()).stream().filter(b -> "Start".equals(b.getText())).findFirst().get();
            // The click runs on the event thread; the run then reports through a message box that
            // is looked for below.
            SwingUtilities.invokeAndWait(start::doClick);
            // The run ends with its message box (or its error box), titled as the dialog is.
            String message = null;
            // The upload may be slow, so this waits up to 600 × 100 ms, about 60 seconds.
            for (int i = 0; i < 600 && message == null; i++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    Vector<JOptionPane> panes = all(window, JOptionPane.class, new Vector<JOptionPane>());
                    if (window.isShowing() && window instanceof JDialog && !panes.isEmpty()
                            && ((JDialog) window).getTitle().endsWith("Transmit Sales Orders")) {
                        message = String.valueOf(panes.get(0).getMessage());
                    }
                }
            }
            // Windows are closed before the assertion so a failed run does not leave its boxes
            // open for later tests.
            ContactHistoryTest.closeWindows();
            assertEquals("The sales orders have been transmitted", message);
        } finally {
            System.setProperty("user.dir", workingDirectory);
            // The server is stopped even when the run fails; the uploaded file is then read
            // straight from its home directory on disk.
            server.stop();
        }

        File[] uploaded = ftpHome.listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName(), uploaded[0].getName().startsWith("SO") && uploaded[0].getName().endsWith(".AXIOMB"));
        assertTrue(new String(Files.readAllBytes(uploaded[0].toPath())).contains("STX0001"));
        // A file id above 0 shows the order was linked to the transmission file row checked next.
        int fileID = value("select TransmittedToLCBFileID from tblSalesOrder where ID = 1185");
        assertTrue(fileID > 0);
        assertEquals(1, value("select count(*) from tblLCBTransmissionFile where TransmittedDateTime is not null and ID = " + fileID));
    }

    /**
     * Warehouse > Sales order transmission files: deleting a file's record frees its orders for the
     * next transmission.
     */
    @Test
    public void deletedFileRecordFreesItsOrders() throws Exception {
        TestDatabase.open();
        sql("insert into tblLCBTransmissionFile (ID, Filename, FileType) values (1191, 'SO1191.AXIOMB', 1)");
        // The order is already linked to file 1191 and is not waiting ('F'); deleting the file
        // must clear that link.
        sql("insert into tblSalesOrder (ID, SalesOrderNumber, TransmitToLCB, TransmittedToLCBFileID) values (1192, 'S1191', 'F', 1191)");
        DatabaseManager.commit("db");

        LCBTransmissionFiles screen = new LCBTransmissionFiles();
        screen.init();
        // The screen's first text field takes the filename search text; "SO1191" matches the start
        // of the file's name.
        all(screen, TextField.class, new Vector<TextField>()).get(0).setText("SO1191");
        screen.find();
        screen.delete();
        DatabaseManager.commit("db");

        // Both the order's link and the file row must be gone after the delete and commit.
        assertEquals(0, value("select TransmittedToLCBFileID from tblSalesOrder where ID = 1192"));
        assertEquals(0, value("select count(*) from tblLCBTransmissionFile where ID = 1191"));
    }
}
