/*
 * Runs a dialog that lets the user pick a file type, start a sales-order export to a timestamped
 * file, optionally transmit it, and watch progress. Pressing Start builds the output file name,
 * swaps which button is enabled and hands the settings to a TransmitSalesOrdersToLCB, which then
 * calls back into setProgress, setProgressLabel, processCompleted, processAborted and the message
 * methods. Stop and closing the window both call cancel() on that worker once it exists. Message
 * boxes and progress-bar updates are posted to the Swing event queue so those callbacks can come
 * from outside the event thread.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class TransmitSalesOrdersToLCBDialog {

    private EscapeDialog transmitDialog;
    private JComboBox fileType = new javax.swing.JComboBox(TransmitSalesOrdersToLCB.fileTypes);
    private JCheckBox transmitFile = new JCheckBox(" Transmit the file", true);
    /**
     * Customer code passed to the worker and used as the export file's extension.
     */
    private String companyLCBCustomerCode = "AXIOMB";
    private JButton startProcess;
    private JButton cancelProcess;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    /**
     * Stays null until Start is pressed; the window listeners check for null so closing before any
     * run touches no worker.
     */
    private TransmitSalesOrdersToLCB transmitSalesOrdersToLCB = null;

    TransmitSalesOrdersToLCBDialog() {
        createDialog();
        // The dialog becomes visible only after its components are built and the progress bar
        // reset to zero.
        init();
        transmitDialog.setVisible(true);
    }

    private void createDialog() {
        transmitDialog = new EscapeDialog(Params.frame, Params.applicationTitle + " - Transmit Sales Orders", true);
        transmitDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {

            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Cancellation runs on both closing and closed so the worker is told to stop
                // however the window goes away, including the dispose() calls in the completion
                // callbacks.
                if (transmitSalesOrdersToLCB != null) {
                    transmitSalesOrdersToLCB.cancel();
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {
                if (transmitSalesOrdersToLCB != null) {
                    transmitSalesOrdersToLCB.cancel();
                }
            }
        });

        transmitDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        transmitDialog.getContentPane().add(setupPanel());
        transmitDialog.pack();

        // An over-tall dialog is treated as half the screen height and an over-wide one as the
        // screen width, only for the centring sum; the real size is unchanged. With a 1920x1080
        // screen and a 600x200 dialog the location is (660, 440).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = transmitDialog.getSize();

        if (dialogSize.height > screenSize.height) {
            dialogSize.height = screenSize.height / 2;
        }

        if (dialogSize.width > screenSize.width) {
            dialogSize.width = screenSize.width;
        }

        transmitDialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }

    private JPanel setupPanel() {
        fileType.setEditable(false);
        fileType.setBackground(Color.white);
        fileType.setFont(fileType.getFont().deriveFont(Font.PLAIN));
        fileType.setPreferredSize(new Dimension((int) fileType.getPreferredSize().getWidth(), 20));
        // Index 1 is the default selection and is also the only index that gives file names the SO
        // prefix in startProcess.
        fileType.setSelectedIndex(1);

        startProcess = new JButton("Start");
        startProcess.setPreferredSize(new Dimension(75, 25));
        startProcess.setToolTipText("Transmit sales orders");
        startProcess.setMnemonic(KeyEvent.VK_A);
        startProcess.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    startProcess();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), Params.applicationTitle + " - Transmit Sales Orders", javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        cancelProcess = new JButton("Stop");
        cancelProcess.setPreferredSize(new Dimension(75, 25));
        cancelProcess.setToolTipText("Cancel the transmission of sales orders");
        cancelProcess.setMnemonic(KeyEvent.VK_O);
        // Stop starts disabled and startProcess enables it in the same event-thread step that
        // creates the worker, so stopProcess is reached only after a worker exists.
        cancelProcess.setEnabled(false);
        cancelProcess.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopProcess();
            }
        });

        // The 0 to 100 range matches the percentage computed in
        // setProgress.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(500, 25));
        progressBar.setStringPainted(true);

        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        JPanel fileTypePanel = new JPanel();
        fileTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        fileTypePanel.add(new JLabel("File type: "));
        fileTypePanel.add(fileType);
        fileTypePanel.add(new JLabel("    "));
        fileTypePanel.add(transmitFile);

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        progressPanel.add(progressBar);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        labelPanel.add(progressLabel);

        Box panelBox = Box.createHorizontalBox();
        Box buttonBox = Box.createVerticalBox();
        Box detailBox = Box.createVerticalBox();
        Box fileTypeBox = Box.createHorizontalBox();
        Box progressBox = Box.createHorizontalBox();
        Box labelBox = Box.createHorizontalBox();

        fileTypeBox.add(fileTypePanel);
        progressBox.add(progressPanel);
        labelBox.add(labelPanel);

        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(fileTypeBox);
        detailBox.add(Box.createVerticalStrut(5));
        detailBox.add(progressBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelBox);

        buttonBox.add(startProcess);
        buttonBox.add(Box.createVerticalStrut(9));
        buttonBox.add(cancelProcess);
        buttonBox.add(Box.createVerticalStrut(15));

        panelBox.add(detailBox);
        panelBox.add(Box.createHorizontalStrut(10));
        panelBox.add(buttonBox);

        JPanel detailPanel = new JPanel();
        detailPanel.add(panelBox);

        return detailPanel;
    }

    private void init() {
        progressBar.setValue(0);
    }

    private void startProcess() throws Exception {
        // Output goes under the working directory in the configured EDI transmissions subfolder.
        File transmissionDirectory = new File(System.getProperty("user.dir"), Params.ediTransmissionsDirectory);
        Calendar now = Params.getCurrentTime();
        // Calendar.MONTH counts from 0, hence the +1; month, day, hour, minute and second are
        // zero-padded to two digits, so month index 2 becomes 03 and hour 9 becomes 09, while the
        // year is used as is.
        String date = now.get(Calendar.YEAR) + StringManager.padStringLeft("" + (now.get(Calendar.MONTH) + 1), 2, '0')
                + StringManager.padStringLeft("" + now.get(Calendar.DAY_OF_MONTH), 2, '0');
        String time = StringManager.padStringLeft("" + now.get(Calendar.HOUR_OF_DAY), 2, '0')
                + StringManager.padStringLeft("" + now.get(Calendar.MINUTE), 2, '0')
                + StringManager.padStringLeft("" + now.get(Calendar.SECOND), 2, '0');
        String filenamePrefix = "";

        // Other file types get no prefix, so their names begin with the date.
        if (fileType.getSelectedIndex() == 1) {
            filenamePrefix = "SO";
        }
        
        // File name: [prefix]yyyyMMdd_HHmmss.<customer code>
        File exportFile = new File(transmissionDirectory, filenamePrefix + date + "_" + time + "." + companyLCBCustomerCode);
        // Buttons are switched before the worker starts so Start cannot be pressed again during a
        // run.
        startProcess.setEnabled(false);
        cancelProcess.setEnabled(true);

        // The worker receives this dialog for callbacks, the customer code, the selected file-type
        // index, the target file and whether to transmit it.
        transmitSalesOrdersToLCB = new TransmitSalesOrdersToLCB(this, companyLCBCustomerCode, fileType.getSelectedIndex(), exportFile, transmitFile.isSelected());
        transmitSalesOrdersToLCB.start();
    }

    private void stopProcess() {
        transmitSalesOrdersToLCB.cancel();
    }
    
    public void setProgressLabel(String text) {
        progressLabel.setText(text);
    }

    /**
     * Both Longs are unboxed, so null arguments throw. The percentage is count/total*100 rounded:
     * 37 of 120 gives 30.83 and shows 31%; 0 of 0 gives NaN, which Math.round turns into 0.
     */
    public void setProgress(Long itemCountParam, Long numberOfItemsParam) {
        long itemCount = itemCountParam;
        long numberOfItems = numberOfItemsParam;
        Double progressPct = new Double(Math.round(((double) itemCount / (double) numberOfItems) * 100));
        final int progress = progressPct.intValue();

        // The value is computed on the caller's thread and only the bar update is queued to the
        // event thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setValue(progress);
                progressBar.setString(progress + "%");
            }
        });
    }

    public void processAborted() {
        // The message is queued on the event thread, so dispose() below runs before the box
        // appears; the box uses the main frame as its parent, not this dialog.
        transmitSalesOrdersToLCBMessage("Process aborted", Params.applicationTitle + " - Transmit Sales Orders");
        transmitDialog.dispose();
    }

    public void processCompleted() {
        // The wording depends on the Transmit checkbox's state at the time of completion.
        if (transmitFile.isSelected()) {
            transmitSalesOrdersToLCBMessage("The sales orders have been transmitted", Params.applicationTitle + " - Transmit Sales Orders");
        } else {
            transmitSalesOrdersToLCBMessage("The sales orders have been extracted", Params.applicationTitle + " - Transmit Sales Orders");
        }
        
        transmitDialog.dispose();
    }

    /**
     * The error box and dispose() both run inside the queued task, so the dialog closes only after
     * the user dismisses the message.
     */
    public void transmitSalesOrdersToLCBException(final String exceptionMessage, final String exceptionTitle) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, javax.swing.JOptionPane.ERROR_MESSAGE);
                transmitDialog.dispose();
            }
        });
    }

    /**
     * Information box parented to the main frame; it is queued rather than shown directly so
     * callers on other threads can use it.
     */
    public void transmitSalesOrdersToLCBMessage(final String messageText, final String messageTitle) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(Params.frame, messageText, messageTitle, javax.swing.JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }
}
