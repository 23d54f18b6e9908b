/*
 * Installer window that collects the database settings and then builds the database in a
 * background thread. The constructor starts the fields from an existing definition file, or from
 * local defaults if that file cannot be opened. Ok disables both buttons and starts SetupThread,
 * which checks the input, writes the definition file and reloads it into Params. If the database
 * is Derby, it then starts the server, opens and closes the database connections, and creates the
 * shortcuts. Progress and results are posted back to the event thread. The program exits on
 * success, while a failure re-enables the buttons so the user can retry.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Title:		Setup
 * Description:	The installer (/setup). The user chooses the database (Params.supportedDatabaseNames;
 *				"Internal" is Derby), its server, port, name, user and password. Setup writes them
 *				to the definition file, starts the Derby network server as Application does,
 *				creates the database from Params.databaseSchemaFile and creates the shortcuts.
 */
class Setup extends JFrame {

    /**
     * The definition file keys Setup writes; other lines of an existing file are kept.
     */
    private static final String[] keys = {"Database", "DBServer", "DBPort", "DBName", "DBUsername", "DBPassword", "Environment"};

    /**
     * The selected index is also used in Params.supportedDatabases when the file is written, so
     * that array and supportedDatabaseNames must list the databases in the same order.
     */
    private JComboBox database = new JComboBox(Params.supportedDatabaseNames);
    private TextField server = new TextField(25);
    private TextField port = new TextField(6);
    private TextField name = new TextField(25);
    private TextField user = new TextField(15);
    private JPasswordField password = new JPasswordField(15);
    private JLabel progressLabel = new JLabel(" ");
    private JButton ok = new JButton("Ok");
    private JButton cancel = new JButton("Cancel");

    Setup(byte applicationLF, String definitionFile) {
        // A null path keeps whatever definition file Params already names.
        if (definitionFile != null) {
            Params.definitionFile = definitionFile;
        }
        Params.applicationLF = applicationLF;
        Params.frame = this;

        // A definition file already there gives the starting values.
        int databaseIndex = 0;
        // Any exception from opening the file leaves databaseIndex at 0 and fills in local
        // defaults. A name matching several entries picks the last one.
        try {
            Params.OpenDefinitionFile();
            for (int i = 0; i < Params.supportedDatabases.length; i++) {
                if (Params.supportedDatabases[i].equalsIgnoreCase(Params.database)) databaseIndex = i;
            }
        } catch (Exception e) {
            Params.db_server = "localhost";
            // 1527 is the Derby network server's default port. The username and password keep
            // whatever values Params already holds.
            Params.db_port = "1527";
            Params.db_name = Params.internalDBName;
        }
        setTitle(Params.applicationTitle + " - Setup");
        database.setSelectedIndex(databaseIndex);
        server.setText(Params.db_server == null ? "" : Params.db_server);
        port.setText(Params.db_port == null ? "" : Params.db_port);
        name.setText(Params.db_name == null ? "" : Params.db_name);
        user.setText(Params.db_username);
        password.setText(Params.db_password);

        Images.loadImages();
        setIconImage(Images.iconImage);
        // While setup runs, Cancel is disabled, so closing the window is ignored and the work
        // cannot be cut off halfway.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (cancel.isEnabled()) System.exit(0);
            }
        });

        ok.setToolTipText("Write the definition file and create the database");
        ok.setMnemonic('O');
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Disabling both buttons stops a second SetupThread from starting while one is
                // still running.
                ok.setEnabled(false);
                cancel.setEnabled(false);
                // The work runs off the event thread so the window can still repaint progressLabel
                // while it proceeds.
                new SetupThread().start();
            }
        });
        cancel.setMnemonic('C');
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });

        // The label rows and the fields array must stay the same length and in the same order,
        // since each grid places one per row.
        String[] labels = {"Database: ", "Server: ", "Port: ", "Name: ", "User: ", "Password: "};
        JPanel labelPanel = new JPanel(new GridLayout(labels.length, 0, 0, 8));
        for (String label : labels) labelPanel.add(new JLabel(label));
        JPanel fieldPanel = new JPanel(new GridLayout(labels.length, 0, 0, 3));
        Component[] fields = {database, server, port, name, user, password};
        for (Component field : fields) {
            // The left-aligned FlowLayout wrapper keeps each field at its preferred width instead
            // of stretching it across the grid cell.
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            panel.add(field);
            fieldPanel.add(panel);
        }
        JPanel detailPanel = new JPanel(new BorderLayout(5, 0));
        detailPanel.add(labelPanel, BorderLayout.WEST);
        detailPanel.add(fieldPanel, BorderLayout.CENTER);
        detailPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel buttonPanel = new JPanel(new GridLayout(2, 0, 0, 5));
        buttonPanel.add(ok);
        buttonPanel.add(cancel);
        JPanel controlPanel = new JPanel(new BorderLayout());
        controlPanel.add(buttonPanel, BorderLayout.NORTH);
        controlPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        progressLabel.setBorder(new EmptyBorder(0, 10, 10, 10));

        getContentPane().add(new JLabel(Images.setupTitleIcon), BorderLayout.NORTH);
        getContentPane().add(detailPanel, BorderLayout.CENTER);
        getContentPane().add(controlPanel, BorderLayout.EAST);
        getContentPane().add(progressLabel, BorderLayout.SOUTH);
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window, e.g. a 1920 wide screen and a 400 wide window give x = (1920 - 400)
        // / 2 = 760.
        setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
        setVisible(true);
    }

    /**
     * Writes the chosen values to the definition file, keeping its other lines.
     */
    private void writeDefinitionFile() throws IOException {
        // Lines whose key matches one of keys are dropped. The new key lines are then written
        // first, followed by the kept lines in their old order.
        Vector<String> lines = new Vector<String>();
        File file = new File(Params.definitionFile);
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                boolean replaced = false;
                for (String key : keys) {
                    // The text before the first '=' is trimmed and compared ignoring case. So "
                    // dbport = 1600" is dropped, while a line with no '=', or one starting with
                    // '=', is kept.
                    if (line.indexOf('=') > 0 && line.substring(0, line.indexOf('=')).trim().equalsIgnoreCase(key)) replaced = true;
                }
                if (!replaced) lines.addElement(line);
            }
            reader.close();
        }
        // A null or empty environment falls back to Params.internalDBEnvironment.
        String environment = (Params.environment == null || Params.environment.equals("")) ? Params.internalDBEnvironment : Params.environment;
        // The values must stay in the same order as keys, since the write loop pairs them by
        // index.
        String[] values = {Params.supportedDatabases[database.getSelectedIndex()], server.getText().trim(), port.getText().trim(),
                name.getText().trim(), user.getText().trim(), new String(password.getPassword()), environment};
        // The old file is fully read and closed before FileWriter truncates it, so the kept lines
        // are not lost.
        FileWriter writer = new FileWriter(file);
        for (int i = 0; i < keys.length; i++) {
            writer.write(keys[i] + "=" + values[i] + System.lineSeparator());
        }
        for (String line : lines) {
            writer.write(line + System.lineSeparator());
        }
        writer.close();
    }

    /**
     * Starts the Derby network server unless one already answers, as Application does. The server
     * answers a moment after start returns.
     */
    private void startDerbyServer() throws Exception {
        // The host and port come from Params, so this must run after OpenDefinitionFile has loaded
        // the values just written.
        NetworkServerControl serverControl = new NetworkServerControl(InetAddress.getByName(Params.db_server), Integer.parseInt(Params.db_port));
        try {
            // A ping that answers means a server is already running, and that server is used as it
            // is.
            serverControl.ping();
            return;
        } catch (Exception e) {
        }
        serverControl.start(null);
        // Pings up to 51 times at 100 ms intervals, about five seconds in all, and then rethrows
        // the last ping failure.
        for (int i = 0; ; i++) {
            try {
                serverControl.ping();
                return;
            } catch (Exception e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    private void setProgressLabel(final String text) {
        // Called from SetupThread, so the label change is posted to the event thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                progressLabel.setText(text);
            }
        });
    }

    class SetupThread extends Thread {

        public void run() {
            try {
                // Each check throws an Exception whose message is shown to the user by failed.
                if (name.getText().trim().equals("")) throw new Exception("Please enter the name of the database");
                // Only the first database entry needs a server and a port made of digits only. For
                // example "1527" passes, while "" or "15 27" fail.
                if (database.getSelectedIndex() == 0 && (server.getText().trim().equals("") || !port.getText().trim().matches("[0-9]+"))) {
                    throw new Exception("Please enter the server and the port number of the database");
                }
                setProgressLabel("Writing " + Params.definitionFile);
                writeDefinitionFile();
                // Reloading puts the values just written into Params, where startDerbyServer and
                // DatabaseManager read them.
                Params.OpenDefinitionFile();
                if (Params.database.equalsIgnoreCase("DERBY")) {
                    setProgressLabel("Starting the database server");
                    startDerbyServer();
                }
                setProgressLabel("Creating the database");
                try {
                    DatabaseManager.OpenDBConnections(true);
                } catch (Exception ex) {
                    // The cause's message is kept under a heading the user can read.
                    throw new Exception("Could Not Create The Database\n" + ex.getMessage());
                }
                DatabaseManager.CloseDBConnections();
            } catch (Exception ex) {
                // Connections are closed on every failure, including ones raised before they were
                // opened.
                DatabaseManager.CloseDBConnections();
                failed(ex.getMessage());
                return;
            }

            // Shortcut errors do not fail setup; their message is added to the success notice. If
            // the desktop shortcut fails, the remaining shortcuts are not attempted.
            String shortcutMessage = "";
            try {
                Shortcut.createShortcut(Shortcut.LOCATION_DESKTOP);
                Shortcut.createShortcut(Shortcut.LOCATION_STARTMENU_GROUP);
                if (Params.database.equalsIgnoreCase("DERBY")) {
                    Shortcut.createStartDerbyServerShortcut(Shortcut.LOCATION_STARTMENU_GROUP);
                    Shortcut.createStopDerbyServerShortcut(Shortcut.LOCATION_STARTMENU_GROUP);
                }
            } catch (Exception ex) {
                shortcutMessage = "\n" + ex.getMessage();
            }

            final String message = "The database has been created" + shortcutMessage;
            // The dialog is modal, so the program exits only after the user dismisses the message.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(Setup.this, message, getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    System.exit(0);
                }
            });
        }

        /**
         * Clears the progress text, shows the error and re-enables both buttons so the user can
         * correct the input and press Ok again.
         */
        private void failed(final String message) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    progressLabel.setText(" ");
                    JOptionPane.showMessageDialog(Setup.this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
                    ok.setEnabled(true);
                    cancel.setEnabled(true);
                }
            });
        }
    }
}
