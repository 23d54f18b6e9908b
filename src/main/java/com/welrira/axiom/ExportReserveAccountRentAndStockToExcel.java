/*
 * Lets a user choose a sales rep, customer, warehouse, quarter or date range, then builds reserve
 * account spreadsheets for each matching customer on a background thread and emails them. The
 * combo boxes are filled from the database with a blank first entry that means no filter, and
 * choosing a rep reloads the customer and warehouse lists. Start reads report settings from
 * tblParameters and launches ProcessThread, which counts the matching customers, checks their
 * products for a market value and a product-stocked row, and runs the exporters only if nothing is
 * missing. exportCompleted gathers each customer's finished files and emails them once the stock
 * value file arrives. Cancel and window closing set stop flags on the thread and both exporters.
 */
package com.welrira.axiom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class ExportReserveAccountRentAndStockToExcel
{
    /**
     * Index 0 is blank, so a selected index of 1 to 4 equals the quarter number and setQuarter can
     * ignore index 0.
     */
    private static final String quarters[] = {"", "Q1", "Q2", "Q3", "Q4"};

    private EscapeDialog dialog;
    /**
     * Entry 0 of each of these lists is blank, and every filter tests getSelectedIndex() > 0, so
     * the blank row means no filter on that field.
     */
    private AutoCompleteComboBox salesRepParam 		= new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox customerParam 		= new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox warehouseParam 	= new AutoCompleteComboBox(new Vector());
    private JComboBox quarterParam 					= new JComboBox(quarters);
    private TextField yearParam 					= new TextField(4);
    private JDateChooser dateFromParam 				= new JDateChooser();
    private JDateChooser dateToParam 				= new JDateChooser();
    /**
     * Starts ticked. It decides whether the rent report is exported and whether the report CC
     * address is added to each customer email.
     */
    private JCheckBox includeRent					= new JCheckBox("", true);
    private JButton start             				= new JButton("Start");
    private JButton cancel            				= new JButton("Cancel");
    private JProgressBar progressBar1;
    private JLabel progressLabel1;
    private JProgressBar progressBar2;
    private JLabel progressLabel2;
    /**
     * Written from the worker thread through addLogEntry. It lists each customer checked and each
     * product missing a market value or a product-stocked row.
     */
    private TextArea processLog       				= new TextArea(8, 44);
    /**
     * Parallel vectors: the name at an index belongs to the ID at the same index, and index 0
     * holds the blank no-filter entry in both.
     */
    private Vector<String> userIDs     				= new Vector<String>();
    private Vector<String> userNames   				= new Vector<String>();
    /**
     * Parallel to customerNames. Index 0 pairs ID 0 with the blank name.
     */
    private Vector<Integer> customerIDs			= new Vector<Integer>();
    private Vector<String> customerNames			= new Vector<String>();
    /**
     * Parallel to warehouseNames. Index 0 pairs ID 0 with the blank name.
     */
    private Vector<Integer> warehouseIDs			= new Vector<Integer>();
    private Vector<String> warehouseNames			= new Vector<String>();
    /**
     * Set by ProcessThread.init and used by the no-argument setProgress as the total number of
     * customers.
     */
    private int numberOfRecords       = 0;
    /**
     * Reset to zero at the start of both the check pass and the export pass, so the first progress
     * bar counts from zero again for the second pass.
     */
    private int recordCount           = 0;
    /**
     * Stays null until the first Start. startProcess checks isAlive so a second run can't begin
     * while one is still working.
     */
    private ProcessThread processThread = null;
    /**
     * Built once with this dialog as owner and reused for every customer in every run.
     * cancelProcess stops them through cancel().
     */
    private ExportReserveAccountRentToExcel exportReserveAccountRentToExcel = new ExportReserveAccountRentToExcel(this);
    private ExportReserveAccountStockValueToExcel exportReserveAccountStockValueToExcel = new ExportReserveAccountStockValueToExcel(this);
    /**
     * Read from tblParameters when Start is pressed. Zero skips the contact email lookup, so every
     * customer address stays empty.
     */
    private int reserveAccountReportContactPositionID;
    /**
     * Trimmed, or set to "", whenever a tblParameters row is read. It is used as the CC list only
     * when rent is included.
     */
    private String reserveAccountReportCCEmailAddress;
    /**
     * Replaced by a new vector for each customer with stock, just before that customer's exports,
     * so one email carries only that customer's files.
     */
    private Vector<File> customerFiles;
    /**
     * Passed to every stock value export so that report includes market values.
     */
    private static final boolean includeMarketValue	= true;

    public ExportReserveAccountRentAndStockToExcel()
    {
        // getUsers has to run first because getCustomers and getWarehouses read the sales rep
        // selection. If a load fails, the message is shown and the dialog is still built with
        // whatever lists were filled.
        try
        {
             getUsers();
             getCustomers();
             getWarehouses();
        }
        catch (Exception ex)
        {
             JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
        }

        // Builds the dialog and makes it visible before the constructor returns.
        createDialog();
    }

    private void createDialog()
    {
        dialog = new EscapeDialog(Params.frame, "Reserve Account Rent & Stock", false);

        dialog.addWindowListener(
        new WindowAdapter()
        {
            // Fills in the most recently finished quarter when the dialog opens, then lets
            // setQuarter turn it into from and to dates.
            public void windowOpened(WindowEvent e)
            {
                try
                {
                    LightDateField today 	= new LightDateField();
                    today.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
                    today.setDate(Params.getCurrentDate());
                    // Calendar months count from zero, so January is 0 and December is 11, which
                    // is why the range tests below use the named constants.
                    int currMonth 			= today.getDate().get(GregorianCalendar.MONTH);
                    int currYear  			= today.getDate().get(GregorianCalendar.YEAR);
                    int currQuarter 		= 0;

                    if (currMonth >= GregorianCalendar.JANUARY && currMonth <= GregorianCalendar.MARCH)
                    	currQuarter = 1;
                    else
                    if (currMonth >= GregorianCalendar.APRIL && currMonth <= GregorianCalendar.JUNE)
                    	currQuarter = 2;
                    else
                    if (currMonth >= GregorianCalendar.JULY && currMonth <= GregorianCalendar.SEPTEMBER)
                    	currQuarter = 3;
                    else
                    if (currMonth >= GregorianCalendar.OCTOBER && currMonth <= GregorianCalendar.DECEMBER)
                    	currQuarter = 4;

                    // Picks the quarter before the current one. A May date gives currQuarter 2, so
                    // index 1 (Q1) of the same year is selected. A February date gives currQuarter
                    // 1, which wraps to index 4 (Q4) of the year before.
                    if (currQuarter == 1)
                    {
                    	quarterParam.setSelectedIndex(4);
                    	yearParam.setText("" + (currYear - 1));
                    }
                    else
                    {
                    	quarterParam.setSelectedIndex(currQuarter-1);
                    	yearParam.setText("" + currYear);
                    }

                    setQuarter();
                }
                catch (Exception ex)
                {
                    JOptionPane.showMessageDialog(dialog, ex.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            // Closing and disposing both cancel. A second cancel only clears flags that are
            // already clear, and errors are ignored so they can't block the window from closing.
            public void windowClosing(WindowEvent e)
            {
                try
                {
                    cancelProcess();
                }
                catch (Exception e1)
                {
                    /* ignore */
                }
            }

            public void windowClosed(WindowEvent e)
            {
                try
                {
                    cancelProcess();
                }
                catch (Exception e1)
                {
                    /* ignore */
                }
            }
        }
        );

        salesRepParam.setEditable(true);
        salesRepParam.setBackground(Color.white);
        salesRepParam.setStrict(true);

	    // Choosing a rep reloads the customer and warehouse lists so they show only reserve
	    // accounts linked to that rep. The blank entry lists them all.
	    salesRepParam.addActionListener(
	    new ActionListener()
	    {
	   	    public void actionPerformed(ActionEvent ae)
	   	    {
                try
    		    {
    	             getCustomers();
    	             getWarehouses();
    		    }
    		    catch (Exception ex)
    		    {
    	            JOptionPane.showMessageDialog(dialog, ex.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
    		    }
            }
	    }
	    );

         // Also reloads when the typed text loses focus, so a rep entered by typing rather than by
         // selecting still narrows the lists.
         salesRepParam.getEditor().getEditorComponent().addFocusListener(
         new FocusAdapter()
         {
              public void focusLost(FocusEvent fe)
              {
                  try
                  {
                       getCustomers();
                       getWarehouses();
                  }
                  catch (Exception ex)
                  {
                       JOptionPane.showMessageDialog(dialog, ex.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
                  }
              }
         }
         );

		customerParam.setEditable(true);
		customerParam.setBackground(Color.white);
		customerParam.setStrict(true);

        warehouseParam.setEditable(true);
        warehouseParam.setBackground(Color.white);
        warehouseParam.setStrict(true);

    	quarterParam.setPreferredSize(new Dimension(50, 20));
    	// Not editable, so the selected index can only be 0 to 4.
    	quarterParam.setEditable(false);
    	quarterParam.setBackground(Color.white);
    	quarterParam.setFont(quarterParam.getFont().deriveFont(Font.PLAIN));

	    // Each new quarter choice overwrites both the from date and the to date. Choosing the
	    // blank entry leaves them unchanged.
	    quarterParam.addActionListener(
	    new ActionListener()
	    {
	   	    public void actionPerformed(ActionEvent ae)
	   	    {
                try
    		    {
    	             setQuarter();
    		    }
    		    catch (Exception ex)
    		    {
    	            JOptionPane.showMessageDialog(dialog, ex.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
    		    }
            }
	    }
	    );

		// Leaving the year field rebuilds the dates for the chosen quarter. A year that isn't a
		// number reports an error here.
		yearParam.addFocusListener (
		new FocusAdapter()
		{
		    public void focusLost(FocusEvent fe)
		    {
                try
    		    {
    	             setQuarter();
    		    }
    		    catch (Exception ex)
    		    {
    	            JOptionPane.showMessageDialog(dialog, ex.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
    		    }
            }
		}
		);

        dateFromParam.getJCalendar().setNullDateButtonVisible(true);
        dateFromParam.getJCalendar().setTodayButtonVisible(true);
        dateFromParam.setPreferredSize(new Dimension(140, 20));

		// This local is assigned again for the to-date chooser below. Each listener reads its
		// editor from the event source, so the reassignment doesn't change which field it fixes.
		JTextFieldDateEditor dateField = (JTextFieldDateEditor)dateFromParam.getDateEditor();

		dateField.addFocusListener(
		new FocusAdapter()
		{
	        // Parses the typed text with the application's date format and writes the parsed date
	        // back, so the chooser holds a real date. If parsing fails, the message is shown and
	        // focus returns to the field so the bad text can be corrected.
	        public void focusLost(FocusEvent evt)
	        {
	           JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
	            try
	            {
	            	Date date = null;

	            	date = Params.getDate(dateField.getText());
	                dateField.setDate(date);
	            }
	            catch (Exception ex)
	            {
	                JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	                dateField.requestFocus();
	            }
	        }
        }
        );

        dateToParam.getJCalendar().setNullDateButtonVisible(true);
        dateToParam.getJCalendar().setTodayButtonVisible(true);
        dateToParam.setPreferredSize(new Dimension(140, 20));

		dateField = (JTextFieldDateEditor)dateToParam.getDateEditor();

		dateField.addFocusListener(
		new FocusAdapter()
		{
	        // Same parsing as the from-date listener. It takes its field from the event source
	        // rather than the reused outer variable.
	        public void focusLost(FocusEvent evt)
	        {
	           JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
	            try
	            {
	            	Date date = null;

	            	date = Params.getDate(dateField.getText());
	                dateField.setDate(date);
	            }
	            catch (Exception ex)
	            {
	                JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	                dateField.requestFocus();
	            }
	        }
        }
        );

	    // The first bar counts customers in the check and export passes. The second bar counts
	    // records through the public setProgress.
	    progressBar1 = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
	    progressBar1.setPreferredSize(new Dimension(500, 25));
	    progressBar1.setStringPainted(true);

	    progressLabel1 = new JLabel(" ");
	    progressLabel1.setFont(progressLabel1.getFont().deriveFont(Font.PLAIN));
	    progressLabel1.setForeground(Color.black);

	    progressBar2 = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
	    progressBar2.setPreferredSize(new Dimension(500, 25));
	    progressBar2.setStringPainted(true);

	    progressLabel2 = new JLabel(" ");
	    progressLabel2.setFont(progressLabel2.getFont().deriveFont(Font.PLAIN));
	    progressLabel2.setForeground(Color.black);

        // Read-only with word wrap, so long product names wrap instead of widening the log.
        processLog.setEditable(false);
        processLog.setBackground(Params.noEditColour);
		processLog.setLineWrap(true);
		processLog.setWrapStyleWord(true);

        start.setMnemonic('S');
        start.setPreferredSize(new Dimension(80, 25));

        start.addActionListener(
        new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                     // Any validation or database failure in startProcess is shown here, and no
                     // thread is started.
                     startProcess();
                }
                catch (Exception ex)
                {
                     JOptionPane.showMessageDialog(dialog, ex.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        );

        cancel.setMnemonic('C');
        cancel.setPreferredSize(new Dimension(80, 25));

        cancel.addActionListener(
        new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                	// Sets every stop flag and then disposes the dialog. It doesn't wait for the
                	// worker thread to stop, so a customer already in progress may keep running
                	// briefly.
                	cancelProcess();
                    dialog.dispose();
                }
                catch (Exception ex)
                {
                     JOptionPane.showMessageDialog(dialog, ex.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        );

        JPanel salesRepPanel = new JPanel();
        salesRepPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        salesRepPanel.add(salesRepParam);

        JPanel customerPanel = new JPanel();
        customerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        customerPanel.add(customerParam);

        JPanel warehousePanel = new JPanel();
        warehousePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        warehousePanel.add(warehouseParam);

        JPanel quarterPanel = new JPanel();
        quarterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        quarterPanel.add(quarterParam);
        quarterPanel.add(new JLabel("    Year: "));
        quarterPanel.add(yearParam);

        JPanel datePanel = new JPanel();
        datePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        datePanel.add(dateFromParam);
        datePanel.add(new JLabel("    To: "));
        datePanel.add(dateToParam);

        JPanel includeRentPanel = new JPanel();
        includeRentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        includeRentPanel.add(includeRent);

        // Six rows to match the six rows of fieldsPanel. The 7-pixel gap keeps each label level
        // with its field. The Date from row also holds the To chooser.
        JPanel labelsPanel = new JPanel();
        labelsPanel.setLayout(new GridLayout(6, 0, 0, 7));
        labelsPanel.add(new JLabel("Sales rep: "));
        labelsPanel.add(new JLabel("Customer: "));
        labelsPanel.add(new JLabel("Warehouse: "));
        labelsPanel.add(new JLabel("Quarter: "));
        labelsPanel.add(new JLabel("Date from: "));
        labelsPanel.add(new JLabel("Include rent: "));
        labelsPanel.setBorder(new EmptyBorder(0, 5, 0, 0));

        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(6, 0, 0, 0));
        fieldsPanel.add(salesRepPanel);
        fieldsPanel.add(customerPanel);
        fieldsPanel.add(warehousePanel);
        fieldsPanel.add(quarterPanel);
        fieldsPanel.add(datePanel);
        fieldsPanel.add(includeRentPanel);

        JPanel paramsPanel = new JPanel();
        paramsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        paramsPanel.add(labelsPanel);
        paramsPanel.add(fieldsPanel);

	    JPanel progressPanel1 = new JPanel();
	    progressPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 5,5));
	    progressPanel1.add(progressBar1);

	    JPanel labelPanel1 = new JPanel();
	    labelPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
	    labelPanel1.add(progressLabel1);

	    JPanel progressPanel2 = new JPanel();
	    progressPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 5,5));
	    progressPanel2.add(progressBar2);

	    JPanel labelPanel2 = new JPanel();
	    labelPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
	    labelPanel2.add(progressLabel2);

		// The vertical scrollbar is always shown so the log width stays the same as entries are
		// added.
		JScrollPane logPane = new JScrollPane(processLog);
		logPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		JPanel logPanel = new JPanel();
		logPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		logPanel.add(logPane);
		logPanel.setBorder(new TitledBorder("Log"));

		// Stacks, top to bottom, the parameters, the customer progress bar and its label, the
		// record progress bar and its label, and the log.
		Box detailBox  = Box.createVerticalBox();
		Box paramsBox  = Box.createHorizontalBox();
	    Box progressBox1 = Box.createHorizontalBox();
	    Box labelBox1 = Box.createHorizontalBox();
	    Box progressBox2 = Box.createHorizontalBox();
	    Box labelBox2 = Box.createHorizontalBox();
		Box logBox = Box.createHorizontalBox();

		paramsBox.add(paramsPanel);
	    progressBox1.add(progressPanel1);
	    labelBox1.add(labelPanel1);
	    progressBox2.add(progressPanel2);
	    labelBox2.add(labelPanel2);
		logBox.add(logPanel);

		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(paramsBox);
	    detailBox.add(Box.createVerticalStrut(10));
	    detailBox.add(progressBox1);
	    detailBox.add(Box.createVerticalStrut(5));
	    detailBox.add(labelBox1);
	    detailBox.add(Box.createVerticalStrut(10));
	    detailBox.add(progressBox2);
	    detailBox.add(Box.createVerticalStrut(5));
	    detailBox.add(labelBox2);
	 	detailBox.add(Box.createVerticalStrut(5));
		detailBox.add(logBox);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 10));
		buttonPanel.add(start);
		buttonPanel.add(cancel);

        JPanel dialogPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        dialogPanel.setLayout(layout);

        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(detailBox, constraints);
        dialogPanel.add(detailBox);

		// The 165-pixel top inset drops the Start and Cancel buttons down beside the progress area
		// instead of the parameter rows.
		constraints.insets = new Insets(165, 10, 0, 0);
        layout.setConstraints(buttonPanel, constraints);
        dialogPanel.add(buttonPanel);

        dialogPanel.setBorder(new EmptyBorder(0, 5, 0, 10));

	    dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		dialog.getContentPane().add(dialogPanel);
        dialog.pack();

		// Limits the packed size to the screen, then centres on that size, so the dialog's origin
		// is never pushed off screen.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();

		if (dialogSize.height > screenSize.height)
            dialogSize.height = screenSize.height;

		if (dialogSize.width > screenSize.width)
            dialogSize.width = screenSize.width;

        dialog.setLocation((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2);
        dialog.setVisible(true);
    }

	/**
	 * Fills the sales rep list. With security on, and for any user except SYSTEM, it lists only
	 * the current user and the users that tblTaskAccessRights lets that user act for.
	 */
	private void getUsers() throws Exception
	{
	    userIDs.removeAllElements();
	    userNames.removeAllElements();

	    // Blank first entry so index 0 means no rep filter.
	    userIDs.addElement("");
	    userNames.addElement("");

	    String query = " select UserID,"
	                 + "\t UserName from\t tblUser";

	    if (Params.securityEnabled && !Params.userID.equals("SYSTEM"))
	        query += " where  (UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or"
	               + " UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";

	    query += " order by UserName";

	    try
	    {
	        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

	        while (resultSet.next())
	        {
	            String userID = resultSet.getString(1);
	            String userName = resultSet.getString(2);

	            // Trim any spaces

	            if (userID != null)
	                userID = userID.trim();

	            if (userName != null)
	                userName = userName.trim();

	            // A user with no name is listed under its ID, so no entry is blank except the
	            // no-filter row.
	            if ((userName == null || userName.equals("")) && userID != null)
	                userName = userID;

	            // Two users sharing a name: the second is listed with its ID, so it can be chosen.
	            if (userNames.contains(userName))
	                userName += " (" + userID + ")";

	            userIDs.addElement(userID);
	            userNames.addElement(userName);
	        }

	        resultSet.close();
	    }
	    catch (SQLException ex)
	    {
	        // The SQL state and vendor error code are added to the message so the single dialog
	        // that shows it carries enough to find the failing query.
	        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	    }

	    // The combo shows names only. getUserID maps the selection back through the parallel
	    // vectors.
	    salesRepParam.setDataList(userNames);
	    salesRepParam.setPreferredSize(new Dimension(170, 20));
	}

	/**
	 * Maps a displayed name back to its ID through the parallel vectors. An unknown or null name
	 * yields "". getUsers lists a repeated name with its ID, so each name maps to one ID.
	 */
	private String getUserID(String userName)
	{
	    String userID = "";

	    if (userName == null)
	         userName = "";

	    int index = userNames.indexOf(userName);

	    if (index >= 0)
	         userID = userIDs.elementAt(index);

	    return userID;
	}

    /**
     * Returns 0 for the blank entry, for any name not in the list and for null. indexOf finds the
     * first match, so two customers with the same trading name both resolve to the first one's ID.
     */
    private int getCustomerID(String customerName)
    {
    	Integer customerID = new Integer(0);
        int index = customerNames.indexOf(customerName);

        if (index >= 0)
        	customerID = customerIDs.elementAt(index);

        return customerID;
    }

	/**
	 * Lists only customers that own a warehouse flagged ReserveAccount = 'T'. The rep and user
	 * joins can repeat a customer once per rep, and DISTINCT removes the repeats.
	 */
	private void getCustomers() throws Exception
	{
		customerIDs.removeAllElements();
	    customerNames.removeAllElements();

	    customerIDs.addElement(new Integer(0));
	    customerNames.addElement("");

	    String query = " select DISTINCT tblCustomer.ID,"
                     + "\t tblCustomer.TradingName from\t ((tblWarehouse left join tblCustomer on"
                     + "     tblCustomer.ID = tblWarehouse.ReserveCustomerID) left join tblCustomerSalesRep on"
                     + "     tblCustomerSalesRep.CustomerID = tblCustomer.ID) left join tblUser on"
                     + "     tblUser.UserID = tblCustomerSalesRep.SalesRep"
                     + " where  tblWarehouse.ReserveAccount = 'T'";

	    if (Params.securityEnabled && !Params.userID.equals("SYSTEM"))
	        query += " and    (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or"
	               + " tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";

	    // Narrows to customers served by the chosen rep. This is added on top of the security
	    // filter, not in place of it.
	    if (salesRepParam.getSelectedIndex() > 0)
	    	query += " and    tblUser.UserID = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "'";

	    query += " order by tblCustomer.TradingName";

	    try
	    {
	        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

	        while (resultSet.next())
	        {
	            // A reserve warehouse with no matching customer comes through the left join with a
	            // null ID, which getInt reads as 0.
	            int customerID = resultSet.getInt(1);
	            String customerName = resultSet.getString(2);

	            // Trim any spaces

	            if (customerName != null)
	                customerName = customerName.trim();

	            customerIDs.addElement(new Integer(customerID));
	            customerNames.addElement(customerName);
	        }

	        resultSet.close();
	    }
	    catch (SQLException ex)
	    {
	        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	    }

	    customerParam.setDataList(customerNames);
	    customerParam.setPreferredSize(new Dimension(300, 20));
	}

    /**
     * Same lookup as getCustomerID: blank, unknown or null names give 0, and a repeated name
     * resolves to its first occurrence.
     */
    private int getWarehouseID(String warehouseName)
    {
    	Integer warehouseID = new Integer(0);
        int index = warehouseNames.indexOf(warehouseName);

        if (index >= 0)
        	warehouseID = warehouseIDs.elementAt(index);

        return warehouseID;
    }

	/**
	 * Uses the same joins and filters as getCustomers, so the warehouse list covers the same
	 * customers as the customer list.
	 */
	private void getWarehouses() throws Exception
	{
		warehouseIDs.removeAllElements();
	    warehouseNames.removeAllElements();

	    warehouseIDs.addElement(new Integer(0));
	    warehouseNames.addElement("");

	    String query = " select DISTINCT tblWarehouse.ID,"
			         + "\t tblWarehouse.Name from\t ((tblWarehouse left join tblCustomer on"
			         + "     tblCustomer.ID = tblWarehouse.ReserveCustomerID) left join tblCustomerSalesRep on"
			         + "     tblCustomerSalesRep.CustomerID = tblCustomer.ID) left join tblUser on"
			         + "     tblUser.UserID = tblCustomerSalesRep.SalesRep"
			         + " where  tblWarehouse.ReserveAccount = 'T'";

	    if (Params.securityEnabled && !Params.userID.equals("SYSTEM"))
	        query += " and    (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or"
	               + " tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";

	    if (salesRepParam.getSelectedIndex() > 0)
	    	query += " and    tblUser.UserID = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "'";

	    query += " order by tblWarehouse.Name";

	    try
	    {
	        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

	        while (resultSet.next())
	        {
	            int warehouseID = resultSet.getInt(1);
	            String warehouseName = resultSet.getString(2);

	            // Trim any spaces

	            if (warehouseName != null)
	                warehouseName = warehouseName.trim();

	            warehouseIDs.addElement(new Integer(warehouseID));
	            warehouseNames.addElement(warehouseName);
	        }

	        resultSet.close();
	    }
	    catch (SQLException ex)
	    {
	        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	    }

	    warehouseParam.setDataList(warehouseNames);
	    warehouseParam.setPreferredSize(new Dimension(300, 20));
	}

    /**
     * Acts only when a quarter is chosen and the year isn't blank. Otherwise the date choosers
     * keep whatever they hold.
     */
    private void setQuarter() throws Exception
    {
        if (quarterParam.getSelectedIndex() > 0 && !yearParam.getText().equals(""))
        {
        	try
        	{
        		// Only checks that the year parses. A value such as "12a" raises the message
        		// below, and any number, even a short one, goes on into the date text.
        		Integer.parseInt(yearParam.getText());
        	}
        	catch (Exception ex)
        	{
        		throw new Exception("Please enter a valid year");
        	}

        	LightDateField fromDate = new LightDateField();
            fromDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        	LightDateField toDate = new LightDateField();
            toDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        	// Builds day-month-year text for the quarter's first and last day. Index 3 with year Y
        	// gives 1-Jul-Y to 30-Sep-Y.
        	switch (quarterParam.getSelectedIndex())
        	{
        	 case 1:
        		 fromDate.setDate("1-Jan-" + yearParam.getText());
        		 toDate.setDate(  "31-Mar-" + yearParam.getText());
        		break;
        	 case 2:
        		 fromDate.setDate("1-Apr-" + yearParam.getText());
        		 toDate.setDate(  "30-Jun-" + yearParam.getText());
        		break;
        	 case 3:
        		 fromDate.setDate("1-Jul-" + yearParam.getText());
        		 toDate.setDate(  "30-Sep-" + yearParam.getText());
        		break;
        	 case 4:
        		 fromDate.setDate("1-Oct-" + yearParam.getText());
        		 toDate.setDate(  "31-Dec-" + yearParam.getText());
        		break;
        	}

        	dateFromParam.setDate(fromDate.getDate().getTime());

        	dateToParam.setDate(toDate.getDate().getTime());
        }
    }

	private void startProcess() throws Exception
	{
		if (processThread != null && processThread.isAlive())
			throw new Exception("A run is already in progress");

		// Each missing date stops the run and puts focus on the empty chooser before the message
		// is shown.
		if (dateFromParam.getDate() == null)
		{
            dateFromParam.requestFocus();
			throw new Exception("Please enter a from date");
		}

		if (dateToParam.getDate() == null)
		{
            dateToParam.requestFocus();
			throw new Exception("Please enter a to date");
		}

		// Report settings come from the single parameters row with ID 1 and are read fresh on
		// every Start.
		String query = " select ReserveAccountReportContactPositionID,"
					 + "        ReserveAccountReportCCEmailAddress from   tblParameters where  ID = 1";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            // If no row exists, both fields keep the values from an earlier run, or 0 and null on
            // the first run.
            while (resultSet.next())
            {
            	reserveAccountReportContactPositionID = resultSet.getInt(1);
            	reserveAccountReportCCEmailAddress = resultSet.getString(2);

                // Trim any spaces

                if (reserveAccountReportCCEmailAddress != null)
                	reserveAccountReportCCEmailAddress = reserveAccountReportCCEmailAddress.trim();
                else
                	reserveAccountReportCCEmailAddress = "";
            }

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // A new thread is made for each run because a finished Thread can't be started again.
        processThread = new ProcessThread();
        processThread.start();
	 }

	/**
	 * Only raises stop flags. Each exporter and the worker thread stop when they next check their
	 * flag.
	 */
	private void cancelProcess() throws Exception
	{
		if (exportReserveAccountRentToExcel != null)
	        exportReserveAccountRentToExcel.cancel();

		if (exportReserveAccountStockValueToExcel != null)
	        exportReserveAccountStockValueToExcel.cancel();

		if (processThread != null)
	        processThread.cancel();
	}

	public void processCompleted()
	{
	}

    /**
     * Updates the customer bar from the shared counters and posts the change to the event queue,
     * because it is called from the worker thread.
     */
    private void setProgress()
    {
    	// With 3 of 8 customers done, 3/8 × 100 = 37.5, which rounds to 38, so the bar shows 38%.
    	Double progressPct = new Double(Math.round(((double)recordCount / numberOfRecords) * 100.0));
		final int progress = progressPct.intValue();

	    NumberFormat numberFormat = NumberFormat.getInstance();

	    final String labelText = "    " + numberFormat.format(recordCount) + " customer(s) processed [out of " + numberFormat.format(numberOfRecords) + "]";
	    EventQueue.invokeLater(new Runnable()
	    {
	        public void run()
	        {
	            progressBar1.setValue(progress);
	            progressBar1.setString(progress + "%");
	            progressLabel1.setText(labelText);
	        }
	    });
    }

	/**
	 * Updates the record bar from counts passed in. With 45 of 60, 0.75 × 100 gives 75%. With 0
	 * and 0, the division gives NaN, Math.round turns that into 0, and the bar shows 0%.
	 */
	public void setProgress(Integer numberOfRecords, Integer recordCount)
	{
		Double progressPct = new Double(Math.round(((double)recordCount.intValue() / numberOfRecords.intValue()) * 100.0));
		final int progress = progressPct.intValue();

	    NumberFormat numberFormat = NumberFormat.getInstance();

	    final String labelText = "    " + numberFormat.format(recordCount) + " record(s) exported [out of " + numberFormat.format(numberOfRecords) + "]";
	    EventQueue.invokeLater(new Runnable()
	    {
	        public void run()
	        {
	            progressBar2.setValue(progress);
	            progressBar2.setString(progress + "%");
	            progressLabel2.setText(labelText);
	        }
	    });
	}

	/**
	 * Appends the text exactly as given, so callers add their own newline.
	 */
	public void addLogEntry(String text)
	{
		processLog.append(text);
	}

	/**
	 * Takes a finished file from either exporter type. A rent file is only stored. A stock value
	 * file is stored and then triggers the email, so the email goes out once per customer and
	 * carries whatever files were gathered for that customer by then.
	 */
	public void exportCompleted(Object source, Long customerID, String customerName, String customerAccountNumber, String customerEmailAddress, File exportFile) throws Exception
	{
		if (source instanceof ExportReserveAccountRentToExcel)
			customerFiles.addElement(exportFile);

		if (source instanceof ExportReserveAccountStockValueToExcel)
		{
			customerFiles.addElement(exportFile);

			emailCustomerFiles(customerID, customerAccountNumber, customerEmailAddress);
		}
	}

	/**
	 * Sends one customer's gathered files, either straight through Outlook or through a prefilled
	 * dialog the user finishes.
	 */
	private void emailCustomerFiles(long customerID, String accountNumber, String customerEmailAddress) throws Exception
	{
		LightDateField dateFrom = new LightDateField();
        dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        dateFrom.setDate(dateFromParam.getCalendar());
		// Labels the email with the from date's quarter. A from date in August has month index 7,
		// and 7/3 + 1 = 3, giving "Q3" followed by the year.
		String quarter = "Q" + ((dateFrom.getDate().get(GregorianCalendar.MONTH) / 3) + 1) + " " + dateFrom.getDate().get(GregorianCalendar.YEAR);

        String emailFromName  = "";
        String emailFromList  = "";
        String emailToList    = customerEmailAddress;
        String emailCCList    = "";
        String emailSubject   = "Harbour Vale Wines Private Reserve Account: " + accountNumber + " " + quarter;
        String emailMessage   = "";
		int importanceType    = Params.emailImportanceType_NORMAL;

		// The report CC address is added only when rent is included. Otherwise the CC list stays
		// empty.
		if (includeRent.isSelected())
			emailCCList = reserveAccountReportCCEmailAddress;

        boolean useOutlook = true;

        // Outlook is used only if it is turned on in Params and its current user can be read.
        if (Params.useOutlookEmail)
        {
            try
            {
                // The Outlook application object is created once, kept in Params and reused by
                // later emails.
                if (Params.outlookApplication == null)
                    Params.outlookApplication = new Outlook();

                emailFromName = Params.outlookApplication.getCurrentUser().getName();
                emailFromList = Params.outlookApplication.getCurrentUser().getName();
            }
            catch (Exception ex)
            {
                // Any Outlook failure is printed and the code falls back to the email dialog
                // instead of stopping the run.
                ex.printStackTrace();
                useOutlook = false;
            }
        }
        else
        	useOutlook = false;

        // Sends the customer's files as attachments with an empty message body at normal
        // importance.
        if (useOutlook)
            SendEmail.sendOutlookMsg(emailToList, emailCCList, null, emailSubject, emailMessage, customerFiles, importanceType, null, true);
        else
        {
            // The fallback dialog is prefilled with the same recipients, subject and attachments,
            // and the user completes the send from it.
            EmailParameterDialog email = new EmailParameterDialog(this, useOutlook);

            email.setToList(emailToList);
            email.setCCList(emailCCList);
            email.setSubject(emailSubject);
            email.setMessage(emailMessage);
            email.setAttachments(customerFiles);
            email.setMessage("");

            email.getParameters();
        }
	}

    public void sendEmail(SendEmailParameters parameters) throws Exception
    {
        // A null parameters object sends nothing and shows no confirmation.
        if (parameters == null)
            return;

        String emailFromName        = parameters.getFromName();
        String emailFromList        = parameters.getFromList();
        String emailToList          = parameters.getToList();
        String emailCCList          = parameters.getCCList();
        String emailBCCList         = parameters.getBCCList();
        String emailSubject         = parameters.getSubject();
        String emailMessage         = parameters.getMessage();
        Vector emailAttachments     = parameters.getAttachments();

        // Default any missing values to empty strings

        if (emailFromName == null)
            emailFromName = "";

        if (emailFromList == null)
            emailFromList = "";

        if (emailToList == null)
            emailToList = "";

        if (emailCCList == null)
            emailCCList = "";

        if (emailBCCList == null)
            emailBCCList = "";

        if (emailSubject == null)
            emailSubject = "";

        if (emailMessage == null)
            emailMessage = "";

        SendEmail.sendEmail(emailToList, emailCCList, emailBCCList, emailSubject, emailMessage, emailAttachments);

        // Shown only after SendEmail.sendEmail returns without throwing.
        JOptionPane.showMessageDialog(dialog, "The email has been sent", "Email",  JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Runs the count, check and export passes off the event thread. It reads the dialog's combo
     * selections and date choosers directly.
     */
    class ProcessThread extends Thread
    {
        /**
         * Volatile because cancel() sets it on the event thread while run() reads it on this
         * thread, and the read must see the new value.
         */
        private volatile boolean keepRunning = true;

        /**
         * The order is count, then check, then export. The export pass runs only when every check
         * passed and the run was not cancelled. processCompleted runs after either outcome unless
         * an exception occurs, and an exception is printed and shown in a message.
         */
        public void run()
        {
            try
            {
                init();

                if (checkCustomers() && keepRunning)
                	processCustomers();

                processCompleted();
            }
            catch (Exception e)
            {
                System.out.println(e.getMessage());
                // The error dialog is posted to the event queue because run() is on the worker
                // thread.
                EventQueue.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        JOptionPane.showMessageDialog(dialog, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        }

        /**
         * Only sets the flag. The check and export loops notice it at their next per-customer
         * test.
         */
        public void cancel()
        {
            keepRunning = false;
        }

        /**
         * Counts the customers that the later passes will visit, giving the total for the first
         * progress bar.
         */
        private void init() throws Exception
        {
            numberOfRecords = 0;

            String query = " select DISTINCT tblCustomer.ID from   ((tblWarehouse left join tblCustomer on"
            		     + "     tblCustomer.ID = tblWarehouse.ReserveCustomerID) left join tblCustomerSalesRep on"
            		     + "     tblCustomerSalesRep.CustomerID = tblCustomer.ID) left join tblUser on"
            		     + "     tblUser.UserID = tblCustomerSalesRep.SalesRep";

            // Every pass builds the same clause. First an optional customer ID, then either the
            // chosen warehouse or the reserve account flag, then either the chosen rep or the
            // security filter.
            String whereClause = null;

            if (customerParam.getSelectedIndex() > 0)
            {
	            if (whereClause == null)
	            	whereClause = " where   tblCustomer.ID = " + getCustomerID((String)customerParam.getSelectedItem());
	            else
	            	whereClause += " and    tblCustomer.ID = " + getCustomerID((String)customerParam.getSelectedItem());
            }

            // With a warehouse chosen, only that warehouse is matched and the ReserveAccount flag
            // isn't tested. Without one, every warehouse flagged 'T' is included.
            if (warehouseParam.getSelectedIndex() > 0)
            {
	            if (whereClause == null)
	            	whereClause = " where   tblWarehouse.ID = " + getWarehouseID((String)warehouseParam.getSelectedItem());
	            else
	            	whereClause += " and    tblWarehouse.ID = " + getWarehouseID((String)warehouseParam.getSelectedItem());
            }
            else
            {
	            if (whereClause == null)
	            	whereClause = " where  tblWarehouse.ReserveAccount = 'T'";
	            else
	            	whereClause += " and    tblWarehouse.ReserveAccount = 'T'";
            }

    	    // The warehouse step always sets a clause, so this condition is always joined with
    	    // and. The security filter is added only when no rep is chosen.
    	    if (salesRepParam.getSelectedIndex() > 0)
    	    {
    	    	if (whereClause == null)
    	    		whereClause = " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "')";
    	    	else
    	    		whereClause += " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "')";
    	    }
    	    else
                if (Params.securityEnabled && !Params.userID.equals("SYSTEM"))
                {
        	    	if (whereClause == null)
        	    		whereClause = " where    (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or"
     	                            + " tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
        	    	else
        	    		whereClause += " and      (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or"
     	            	            + " tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
                }

    	   if (whereClause != null)
    		   query += whereClause;

            try
            {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                // Counts by stepping through the rows rather than with count(*), so the count
                // matches the DISTINCT rows the later passes read.
                while (resultSet.next())
                {
                    numberOfRecords++;
                }

                resultSet.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }

        /**
         * Returns true only if every matching customer's products have both a market value row and
         * a product-stocked row. Every gap is logged, and cancelling returns false so the export
         * pass is skipped.
         */
        private boolean checkCustomers() throws Exception
        {
        	boolean missingMarketValues = false;
        	boolean missingProductStocked = false;

            recordCount = 0;

            // Same filters as init, ordered by trading name so the log lists customers
            // alphabetically.
            String query = " select DISTINCT tblCustomer.ID,"
            		     + "        tblCustomer.TradingName,"
            		     + "        tblCustomer.AccountNumber from   ((tblWarehouse left join tblCustomer on"
   	                     + "     tblCustomer.ID = tblWarehouse.ReserveCustomerID) left join tblCustomerSalesRep on"
   	                     + "     tblCustomerSalesRep.CustomerID = tblCustomer.ID) left join tblUser on"
   	                     + "     tblUser.UserID = tblCustomerSalesRep.SalesRep";

   	        String whereClause = null;

   	        if (customerParam.getSelectedIndex() > 0)
   	        {
   	            if (whereClause == null)
   	                whereClause = " where   tblCustomer.ID = " + getCustomerID((String)customerParam.getSelectedItem());
   	            else
   	                whereClause += " and    tblCustomer.ID = " + getCustomerID((String)customerParam.getSelectedItem());
   	        }

   	        if (warehouseParam.getSelectedIndex() > 0)
   	        {
   	            if (whereClause == null)
   	                whereClause = " where   tblWarehouse.ID = " + getWarehouseID((String)warehouseParam.getSelectedItem());
   	            else
   	                whereClause += " and    tblWarehouse.ID = " + getWarehouseID((String)warehouseParam.getSelectedItem());
   	        }
   	        else
   	        {
   	            if (whereClause == null)
   	                whereClause = " where  tblWarehouse.ReserveAccount = 'T'";
   	            else
   	                whereClause += " and    tblWarehouse.ReserveAccount = 'T'";
   	        }

   	     	if (salesRepParam.getSelectedIndex() > 0)
   	     	{
   	     	    if (whereClause == null)
   	     	            whereClause = " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "')";
   	     	   else
   	     	        whereClause += " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "')";
   	     	}
   	     	else
                if (Params.securityEnabled && !Params.userID.equals("SYSTEM"))
                {
        	    	if (whereClause == null)
        	    		whereClause = " where    (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or"
     	                            + " tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
        	    	else
        	    		whereClause += " and      (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or"
     	            	            + " tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
                }

    	   if (whereClause != null)
    		   query += whereClause;

    	   query += " order by tblCustomer.TradingName";

            try
            {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                while (resultSet.next())
                {
                	long customerID = resultSet.getLong(1);
                    String customerName = resultSet.getString(2);
                    String customerAccountNumber = resultSet.getString(2);

                    if (customerName != null)
                    	customerName = customerName.trim();

                    if (customerAccountNumber != null)
                    	customerAccountNumber = customerAccountNumber.trim();

                    // Checked once per customer, before its product queries run.
                    if (!keepRunning)
					{
						return false;
					}

                    addLogEntry("Checking customer: " + customerName + "\n");

                    // Comma-separated IDs of the products already checked for this customer, so
                    // the back-order query below can skip them.
                    String productIDChecked = "";

                    // First set: products held in any of the customer's reserve warehouses with a
                    // stock item that still has more than zero bottles.
                    String query2 = " select DISTINCT tblProduct.ID,"
                    		      + "        tblProduct.ProductCode,"
                    		      + "        tblProduct.ProductName from   (tblStock left join tblStockItem on"
                    		      + "     tblStockItem.StockID = tblStock.ID) left join tblProduct on"
                    		      + "     tblProduct.ID = tblStock.ProductID where   tblStock.WarehouseID in (select ID from tblWarehouse where ReserveCustomerID = " + customerID + ") and"
                    		      + "    tblStockItem.TotalBottles > 0";

                    ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

                    while (resultSet2.next())
                    {
                    	long productID = resultSet2.getLong(1);
                        String productCode = resultSet2.getString(2);
                        String productName = resultSet2.getString(3);

                        if (productCode != null)
                        	productCode = productCode.trim();

                        if (productName != null)
                        	productName = productName.trim();

                        // The comma goes before every ID except the first, so IDs 12 then 40 build
                        // "12,40".
                        if (!productIDChecked.equals(""))
                        	productIDChecked += ",";

                        productIDChecked += productID;

                        boolean exists = false;

                        // Any row in tblProductMarketValue counts. The BottleValue itself isn't
                        // read here.
                        String query3 = " select BottleValue from   tblProductMarketValue where  ProductID = " + productID;

                        ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query3);

                        if (resultSet3.next())
                        	exists = true;

                        resultSet3.close();

                        if (!exists)
                        {
                        	missingMarketValues = true;

                            addLogEntry("    No market value found for product: " + productCode + " - " + productName +"\n");
                        }

                        exists = false;

                        String query31 = " select 0 from   tblCustomerProductStocked where  CustomerID = " + customerID + " and"
                        		       + "    ProductID = " + productID;

                        // The market value lookup and this lookup both use db_statement3. Each
                        // result set is closed before the next query runs, and both run under a
                        // different statement name from the two loops reading db_statement and
                        // db_statement2.
                        ResultSet resultSet31 = DatabaseManager.executeQuery("db_statement3", query31);

                        if (resultSet31.next())
                        	exists = true;

                        resultSet31.close();

                        if (!exists)
                        {
                        	missingProductStocked = true;

                            addLogEntry("    No product stocked found for product: " + productCode + " - " + productName +"\n");
                        }
                    }

                    resultSet2.close();

                    // Second set: products on back-ordered transfer orders for warehouses owned by
                    // this customer, which may not have stock yet.
                    query2 = " select tblProduct.ID,"
        		           + "\t      tblProduct.ProductCode,"
        		           + "\t      tblProduct.ProductName from   (((tblTransferOrderItem left join tblTransferOrder on"
   	                       + "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) left join tblProduct on"
				           + "     tblProduct.ID = tblTransferOrderItem.ProductID) left join tblWarehouse on"
				           + "    tblWarehouse.ID = tblTransferOrder.WarehouseID) left join tblCustomer on"
				           + "    tblCustomer.ID = tblWarehouse.ReserveCustomerID where  tblCustomer.ID = " + customerID + " and"
				           + "    tblTransferOrder.BackOrder = 'T'";

                    // The exclusion is added only when the list has IDs, because an empty list
                    // would give not in (), which SQL rejects.
                    if (!productIDChecked.equals(""))
                    	query2 += " and    tblProduct.ID not in (" + productIDChecked + ")";

                    resultSet2 = DatabaseManager.executeQuery("db_statement2", query2);

                    while (resultSet2.next())
                    {
                    	long productID = resultSet2.getLong(1);
                        String productCode = resultSet2.getString(2);
                        String productName = resultSet2.getString(3);

                        if (productCode != null)
                        	productCode = productCode.trim();

                        if (productName != null)
                        	productName = productName.trim();

                        boolean exists = false;

                        String query3 = " select BottleValue from   tblProductMarketValue where  ProductID = " + productID;

                        ResultSet resultSet3 = DatabaseManager.executeQuery("db_statement3", query3);

                        if (resultSet3.next())
                        	exists = true;

                        resultSet3.close();

                        if (!exists)
                        {
                        	missingMarketValues = true;

                            addLogEntry("    No market value found for product: " + productCode + " - " + productName +"\n");
                        }

                        exists = false;

                        String query31 = " select 0 from   tblCustomerProductStocked where  CustomerID = " + customerID + " and"
                        		       + "    ProductID = " + productID;

                        ResultSet resultSet31 = DatabaseManager.executeQuery("db_statement3", query31);

                        if (resultSet31.next())
                        	exists = true;

                        resultSet31.close();

                        if (!exists)
                        {
                        	missingProductStocked = true;

                            addLogEntry("    No product stocked found for product: " + productCode + " - " + productName +"\n");
                        }
                    }

                    resultSet2.close();

                    // Counts the customer and moves the first bar once per customer, whether or
                    // not anything was missing.
                    recordCount++;

                    setProgress();

                    // A one-nanosecond sleep between customers. It throws if the thread is
                    // interrupted, and the generic catch below passes that on.
                    sleep(0, 1);
                }

                resultSet.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception e)
            {
            	throw e;
            }

            // Every customer is checked before deciding, so the log shows every gap at once
            // instead of stopping at the first one.
            boolean retVal = true;

            if (missingMarketValues || missingProductStocked)
            	retVal = false;

            return retVal;
        }

        /**
         * True when at least one transfer order item in a warehouse owned by the customer points
         * at a stock item that still has bottles.
         */
        private boolean stockExists(long customerID) throws Exception
        {
        	boolean stockExists = false;

            String query = " select count(*) from   (((tblTransferOrderItem left join tblTransferOrder on"
       		             + "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID) left join tblWarehouse on"
       		             + "     tblWarehouse.ID = tblTransferOrder.WarehouseID) left join tblStockItem on"
       		             + "     tblStockItem.ID = tblTransferOrderItem.StockItemID) left join tblProduct on"
       		             + "     tblProduct.ID = tblTransferOrderItem.ProductID where  tblWarehouse.ReserveCustomerID = " + customerID + " and"
       		             + "    tblStockItem.TotalBottles > 0";

            try
            {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement3", query);

                if (resultSet.next())
                {
                	// This local hides the field of the same name, so the progress total isn't
                	// changed.
                	int numberOfRecords = resultSet.getInt(1);

                	if (numberOfRecords > 0)
                		stockExists = true;
                }

                resultSet.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            return stockExists;
        }

        /**
         * Exports and emails the reports for each matching customer with stock, using the date
         * range from the choosers.
         */
        private void processCustomers() throws Exception
        {
            LightDateField dateFrom = new LightDateField();
            LightDateField dateTo = new LightDateField();

            dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

            // The chooser dates are copied once, so both reports for every customer use the same
            // range even if the fields change during the run.
            dateFrom.setDate(dateFromParam.getCalendar());
            dateTo.setDate(dateToParam.getCalendar());

            recordCount = 0;

            String query = " select DISTINCT tblCustomer.ID,"
          		         + "        tblCustomer.TradingName,"
          		         + "        tblCustomer.AccountNumber from   ((tblWarehouse left join tblCustomer on"
 	                     + "     tblCustomer.ID = tblWarehouse.ReserveCustomerID) left join tblCustomerSalesRep on"
 	                     + "     tblCustomerSalesRep.CustomerID = tblCustomer.ID) left join tblUser on"
 	                     + "     tblUser.UserID = tblCustomerSalesRep.SalesRep";

 	        String whereClause = null;

 	        if (customerParam.getSelectedIndex() > 0)
 	        {
 	            if (whereClause == null)
 	                whereClause = " where   tblCustomer.ID = " + getCustomerID((String)customerParam.getSelectedItem());
 	            else
 	                whereClause += " and    tblCustomer.ID = " + getCustomerID((String)customerParam.getSelectedItem());
 	        }

 	        if (warehouseParam.getSelectedIndex() > 0)
 	        {
 	            if (whereClause == null)
 	                whereClause = " where   tblWarehouse.ID = " + getWarehouseID((String)warehouseParam.getSelectedItem());
 	            else
 	                whereClause += " and    tblWarehouse.ID = " + getWarehouseID((String)warehouseParam.getSelectedItem());
 	        }
 	        else
 	        {
 	            if (whereClause == null)
 	                whereClause = " where  tblWarehouse.ReserveAccount = 'T'";
 	            else
 	                whereClause += " and    tblWarehouse.ReserveAccount = 'T'";
 	        }

 	     	if (salesRepParam.getSelectedIndex() > 0)
 	     	{
 	     	    if (whereClause == null)
 	     	            whereClause = " where  tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "')";
 	     	   else
 	     	        whereClause += " and    tblCustomer.ID in (select CustomerID from tblCustomerSalesRep where SalesRep = '" + StringManager.SQLStringFormat(getUserID((String)salesRepParam.getSelectedItem())) + "')";
 	     	}
 	     	else
                if (Params.securityEnabled && !Params.userID.equals("SYSTEM"))
                {
        	    	if (whereClause == null)
        	    		whereClause = " where    (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or"
     	                            + " tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
        	    	else
        	    		whereClause += " and      (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "' or"
     	            	            + " tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'))";
                }

 	       if (whereClause != null)
 	    	   query += whereClause;

 	       query += " order by tblCustomer.TradingName";

            try
            {
                // The outer loop reads db_statement2, and the email and stock lookups inside it
                // use db_statement3, so the nested queries never run under the name still being
                // read.
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

                while (resultSet.next())
                {
                	long customerID = resultSet.getLong(1);
                    String customerName = resultSet.getString(2);
                    String customerAccountNumber = resultSet.getString(3);

                    if (customerName != null)
                    	customerName = customerName.trim();

                    if (customerAccountNumber != null)
                    	customerAccountNumber = customerAccountNumber.trim();

                    String customerEmailAddress = "";

                    // Gathers the addresses of the customer's contacts that hold the configured
                    // position. With a position ID of 0 the address stays empty.
                    if (reserveAccountReportContactPositionID != 0)
                    {
	                    String query2 = " select tblContact.EmailAddress from   tblContact left join tblCustomerContact on"
    	                              + "     tblCustomerContact.ContactID = tblContact.ID where  tblCustomerContact.CustomerID = " + customerID + " and"
    	                              + "    ContactPositionID = " + reserveAccountReportContactPositionID;

	                    ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement3", query2);

	                    while (resultSet2.next())
	                    {
	                    	String emailAddress = resultSet2.getString(1);

	                		// Null and empty addresses are skipped. The rest are trimmed and
	                		// joined with semicolons, so two contacts give two addresses separated
	                		// by one ";".
	                		if (emailAddress != null && !emailAddress.equals(""))
	                		{
	                			if (!customerEmailAddress.equals(""))
	                				customerEmailAddress += ";";

	                			customerEmailAddress += emailAddress.trim();
	                		}
	                    }

	                    resultSet2.close();
                    }

                    // Checked after the email lookup and before any export for this customer.
                    if (!keepRunning)
                        return;

                	// Customers without stock are skipped but still counted, so the first bar
                	// still reaches the init total.
                	if (stockExists(customerID))
                	{
	                    addLogEntry("Processing customer: " + customerName + "\n");

		                customerFiles = new Vector<File>();

	                    if (includeRent.isSelected())
	                    {
	                        addLogEntry("    Exporting reserve account rent report\n");

	                    	// The rent report for the chosen dates. Its file reaches customerFiles
	                    	// through exportCompleted.
	                    	exportReserveAccountRentToExcel.createReport(customerID, customerName, customerAccountNumber, customerEmailAddress, dateFrom, dateTo);

	                        // A cancel during the rent export stops the run before the stock value
	                        // export, so that customer gets no email.
	                        if (!keepRunning)
	                            return;
	                    }

						addLogEntry("    Exporting reserve account stock value report\n");

						// The stock value export comes last because its completion sends the email
						// with every file gathered for the customer.
						exportReserveAccountStockValueToExcel.createReport(customerID, customerName, customerAccountNumber, customerEmailAddress, dateFrom, dateTo, includeMarketValue);
                	}

                    recordCount++;

                    setProgress();

                    sleep(0, 1);
                }

                resultSet.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception e)
            {
            	throw e;
            }

            // After a full run the record bar is reset with 0 and 0, which shows 0% and "0
            // record(s) exported [out of 0]". A cancelled run leaves the bar as it was.
            if (keepRunning)
            	setProgress(new Integer(0), new Integer(0));
        }
    }
}
