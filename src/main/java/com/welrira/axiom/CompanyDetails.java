package com.welrira.axiom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Title:		CompanyDetails
 * Description:	Dialog that adds or edits one company record (a warehouse or a transport company) in
 *				SupplierDetails' shape: the record panel with Ok and Cancel, a save prompt on close,
 *				and a commit on Ok. The subclass builds the record panel and hands its calls on. It
 *				reports to its parent list by reflection, so the parent must declare public
 *				companySaved(Integer, Long, String, String, String), Integer companyAdded(Long,
 *				String, String, String), previousRecord(CompanyDetails, Integer), nextRecord
 *				(CompanyDetails, Integer) and dialogClosed(). The record panel calls the public
 *				actionSave(), previousRecord() and nextRecord() here.
 */
abstract class CompanyDetails {

    private static final byte mode_ADD = 0;
    private static final byte mode_VIEW = 1;

    private Object parent;
    private String title;
    JFrame dialog;
    private JButton okay = new JButton("Ok");
    private JButton cancel = new JButton("Cancel");
    private JPanel details;
    private long companyID = 0;
    private int rowID = 0;
    private byte mode;
    private boolean checkModified = true;

    CompanyDetails(Object parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    /**
     * Builds the record panel, with this dialog as its parent and frame.
     */
    abstract JPanel createPanel();

    abstract void initPanel();

    abstract void clearPanel();

    abstract void addPanel();

    abstract void findPanel(long companyID, boolean enablePrevious, boolean enableNext) throws Exception;

    abstract boolean panelModified();

    abstract long savePanel() throws Exception;

    abstract String getCompanyName();

    abstract Address getAddress();

    abstract String getPhoneNumber();

    abstract String getFaxNumber();

    abstract String getEmailAddress();

    public void add() {

        // A new company has no row or ID yet; save and companyAdded fill them in.
        rowID = 0;
        companyID = 0;
        mode = mode_ADD;
        createDialog();
        clearPanel();
        addPanel();
        dialog.setVisible(true);

    }

    public void find(int rowID, long companyID, boolean enablePrevious, boolean enableNext) throws Exception {

        this.rowID = rowID;
        this.companyID = companyID;
        mode = mode_VIEW;
        checkModified = true;
        // The dialog built on the first call is reused for the previous and next records.
        if (dialog == null) {
            createDialog();
        }
        findPanel(companyID, enablePrevious, enableNext);
        dialog.setVisible(true);

    }

    private void createDialog() {

        dialog = new JFrame(title);
        okay = new JButton("Ok");
        cancel = new JButton("Cancel");
        dialog.setIconImage(Params.iconImage);
        // Closing is handled by the listener below, which offers to save the changes.
        dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        details = createPanel();
        initPanel();

        dialog.addWindowListener(new WindowAdapter() {

            public void windowOpened(WindowEvent e) {
                details.requestFocus();
            }

            public void windowClosing(WindowEvent e) {
                close();
            }

            // Also reached after dispose; checkModified is false by then on the paths that dispose.
            public void windowClosed(WindowEvent e) {
                close();
            }
        });

        okay.setMnemonic('O');
        okay.setPreferredSize(new Dimension(80, 25));
        okay.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                okayAction();
            }
        });

        cancel.setMnemonic('C');
        cancel.setPreferredSize(new Dimension(80, 25));
        cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                close();
            }
        });

        JPanel okayPanel = new JPanel();
        okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        okayPanel.add(okay);

        JPanel cancelPanel = new JPanel();
        cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        cancelPanel.add(cancel);

        Box buttonBox = Box.createVerticalBox();
        buttonBox.add(okayPanel);
        buttonBox.add(Box.createVerticalStrut(2));
        buttonBox.add(cancelPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(buttonBox, BorderLayout.NORTH);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BorderLayout(5, 5));
        controlPanel.add(buttonPanel, BorderLayout.NORTH);
        controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        dialog.getContentPane().add(details, BorderLayout.CENTER);
        dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
        dialog.pack();

        // Centres the dialog on the main frame.
        Point point = Params.frame.getLocation();
        point.translate((Params.frame.getWidth() / 2) - (dialog.getWidth() / 2),
                (Params.frame.getHeight() / 2) - (dialog.getHeight() / 2));
        dialog.setLocation(point);

    }

    /**
     * Closes the dialog, offering first to save the changes; changes not saved are rolled back.
     */
    private void close() {

        if (!checkModified) {
            return;
        }
        if (panelModified()) {
            int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made", "Save Changes",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
                okayAction();
                return;
            }
            try {
                DatabaseManager.rollback("db");
            } catch (Exception ex) {
            }
        }
        // Cleared before dispose, which fires windowClosed.
        checkModified = false;
        dialog.dispose();
        dialogClosed();

    }

    private void okayAction() {

        try {
            actionSave();
            // Disposed only after a successful save; on a failure the dialog stays open.
            checkModified = false;
            dialog.dispose();
            dialogClosed();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Saves and commits the record, and shows it in the parent's list. After the first save of a
     * new record, later saves update its row.
     */
    public void actionSave() throws Exception {

        save();
        if (mode == mode_VIEW) {
            companySaved();
        } else {
            rowID = companyAdded();
            mode = mode_VIEW;
        }

    }

    private void save() throws Exception {

        try {
            companyID = savePanel();
            DatabaseManager.commit("db");
        } catch (SQLException ex) {
            try {
                DatabaseManager.rollback("db");
            } catch (Exception ex1) {
            }
            throw (new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()));
        } catch (Exception ex) {
            try {
                DatabaseManager.rollback("db");
            } catch (Exception ex1) {
            }
            throw (ex);
        }

    }

    /**
     * The address on one line and the contact details as "Phone: ...", "Fax: ...", "Email: ..."
     * lines, as the list shows them.
     */
    private Object[] getListDetails() {

        Address address = getAddress();
        String contactDetails = "";
        String[] labels = {"Phone: ", "Fax: ", "Email:   "};
        String[] values = {getPhoneNumber(), getFaxNumber(), getEmailAddress()};
        for (int i = 0; i < values.length; i++) {
            if ((values[i] != null) && (!values[i].equals(""))) {
                contactDetails += (contactDetails.equals("") ? "" : "\n") + labels[i] + values[i];
            }
        }
        return new Object[] {new Long(companyID), getCompanyName(),
            Params.formatAddress(address.getLine1(), address.getLine2(), address.getLine3(), address.getTown(),
                    address.getCounty(), address.getPostcode(), address.getCountry()), contactDetails};

    }

    private void companySaved() throws Exception {

        Object[] listDetails = getListDetails();
        Object arguments[] = {new Integer(rowID), listDetails[0], listDetails[1], listDetails[2], listDetails[3]};
        invoke("companySaved", new Class[] {Integer.class, Long.class, String.class, String.class, String.class}, arguments);

    }

    private int companyAdded() throws Exception {

        Object[] listDetails = getListDetails();
        Object result = invoke("companyAdded", new Class[] {Long.class, String.class, String.class, String.class}, listDetails);
        return ((Integer) result).intValue();

    }

    private void dialogClosed() {

        // A missing or failing dialogClosed on the parent is only printed; closing carries on.
        try {
            invoke("dialogClosed", new Class[] {}, new Object[] {});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void previousRecord() throws Exception {
        invoke("previousRecord", new Class[] {CompanyDetails.class, Integer.class}, new Object[] {this, new Integer(rowID)});
    }

    public void nextRecord() throws Exception {
        invoke("nextRecord", new Class[] {CompanyDetails.class, Integer.class}, new Object[] {this, new Integer(rowID)});
    }

    /**
     * Calls the parent's public method by reflection; the parent's own exception is rethrown.
     */
    private Object invoke(String methodName, Class[] parameterTypes, Object[] arguments) throws Exception {

        try {
            Method method = parent.getClass().getMethod(methodName, parameterTypes);
            return method.invoke(parent, arguments);
        } catch (NoSuchMethodException ex) {
            throw (new Exception("No " + methodName + " method found"));
        } catch (IllegalAccessException ex) {
            throw (new Exception("The " + methodName + " method could not be accessed"));
        } catch (InvocationTargetException ex) {
            throw (Exception) ex.getCause();
        }

    }
}
