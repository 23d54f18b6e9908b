package com.welrira.axiom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Title:		SalesOrder
 * Description:	The sales order panel: one tblSalesOrder row with its customer and warehouse, the
 *				delivery and LCB details and totals, and the order's items in a SalesOrderItems
 *				panel. The items panel reaches this panel by reflection for the order's currency,
 *				dates, back order flag and postcode, hands back the totals through the set methods,
 *				and saves through actionSave and save. save() does not commit; the parent does.
 */
class SalesOrder extends JPanel
{
    /**
     * Reached by reflection only: actionSave, previousRecord and nextRecord must be public
     * no-argument methods of the parent.
     */
    private Object               parent;
    private JFrame               parentFrame;
    private boolean              showNavigation;
    /**
     * 0 after clear(). save() replaces it with a new ID when it inserts.
     */
    private long                 salesOrderID;
    private JButton              previous                          = new JButton(Images.upIcon);
    private JButton              next                              = new JButton(Images.downIcon);
    private FormattedTextField   salesOrderNumber                  = new FormattedTextField(8);
    private AutoCompleteComboBox customerName                      = new AutoCompleteComboBox(new Vector<String>());
    private AutoCompleteComboBox warehouseName                     = new AutoCompleteComboBox(new Vector<String>());
    private TextField            customerReference                 = new TextField(15);
    private JDateChooser         orderPlacedDate                   = new JDateChooser();
    private TextField            orderPlacedBy                     = new TextField(10);
    private JDateChooser         bookedDeliveryDate                = new JDateChooser();
    private JSpinner             earliestDeliveryTime              = new JSpinner(new SpinnerDateModel());
    private JSpinner             latestDeliveryTime                = new JSpinner(new SpinnerDateModel());
    private JDateChooser         deliveryReportDate                = new JDateChooser();
    private TextField            invoiceNumber                     = new TextField(12);
    private TextField            bookingInReference                = new TextField(15);
    private TextField            collectionByName                  = new TextField(15);
    private TextField            collectionVehicleRegistration     = new TextField(10);
    private JCheckBox            customerToCollect                 = new JCheckBox(" Customer to collect", false);
    private JCheckBox            bookingInRequired                 = new JCheckBox(" Booking in required", false);
    private JCheckBox            usePalletServiceDistributionCharge = new JCheckBox(" Use pallet service charge", false);
    private JCheckBox            payCustomsDuty                    = new JCheckBox(" Pay customs duty", false);
    private JCheckBox            samples                           = new JCheckBox(" Samples", false);
    private JCheckBox            backOrder                         = new JCheckBox(" Back order", false);
    private JCheckBox            retro                             = new JCheckBox(" Retro", false);
    private JCheckBox            transmitToLCB                     = new JCheckBox(" Transmit to LCB", false);
    private JCheckBox            transmittedToLCB                  = new JCheckBox(" Transmitted to LCB", false);
    private JCheckBox            receivedByLCB                     = new JCheckBox(" Received by LCB", false);
    private TextArea             deliveryInstructions              = new TextArea(3, 1);
    private AmountField          totalPrice                        = new AmountField(8);
    private AmountField          totalProductDuty                  = new AmountField(8);
    private AmountField          totalDuty                         = new AmountField(8);
    private AmountField          totalNetOfDuty                    = new AmountField(8);
    private AmountField          distributionCharge                = new AmountField(8);
    private AmountField          timedDeliveryCharge               = new AmountField(8);
    private AmountField          totalNumberOfCases                = new AmountField(8);
    private AmountField          totalOrderWeight                  = new AmountField(8);
    private JLabel[]             currencyLabels                    = {new JLabel(""), new JLabel(""), new JLabel(""), new JLabel(""), new JLabel(""), new JLabel("")};
    private JButton              previewSalesOrder                 = new JButton(Images.previewIcon);
    private JButton              printSalesOrder                   = new JButton(Images.printIcon);
    private JButton              emailSalesOrder                   = new JButton(Images.emailIcon);
    private JButton              exportSalesOrderToExcel           = new JButton(Images.excelIcon);
    private JButton              deleteItemButton                  = new JButton(Images.deleteIcon);
    private SalesOrderItems      items;
    /**
     * The charges worked out by the items panel. The distribution charge shown is the pallet
     * service charge when the order uses it, and the warehouse distribution charge otherwise.
     */
    private double               warehouseDistributionCharge       = 0;
    private double               palletServiceCharge               = 0;
    /**
     * The order's currency is the customer's sales order currency. ID 0 means none.
     */
    private int                  currencyID                        = 0;
    private String               currencyCode                      = "";
    private String               currencySymbol                    = "";
    private String               customerPostcode                  = "";
    private boolean              addDutyToOrder                    = false;
    /**
     * True while find() loads a stored record, so that the combo listeners keep the stored
     * values instead of taking the customer's and warehouse's defaults.
     */
    private boolean              finding                           = false;
    /**
     * True once the record shown exists in the database, after find() or save().
     */
    private boolean              foundSalesOrder                   = false;
    /**
     * The field values as found, saved or cleared. modified() compares the fields with them.
     */
    private Vector<Object>       storedValues                      = new Vector<Object>();
    /**
     * Parallel lists: element i of an ID list belongs to element i of its name list and to
     * index i of the combo box. Element 0 is ID 0 with an empty name (nothing selected).
     */
    private Vector<Integer>      customerIDs                       = new Vector<Integer>();
    private Vector<String>       customerNames                     = new Vector<String>();
    private Vector<Integer>      warehouseIDs                      = new Vector<Integer>();
    private Vector<String>       warehouseNames                    = new Vector<String>();
    /**
     * The last combo index handled, so that of the item and action events of one change only
     * the first does the work.
     */
    private int                  currentCustomerIndex              = 0;
    private int                  currentWarehouseIndex             = 0;

    /**
     * Constructor
     *
     * @param parent           The parent object
     * @param parentFrame      The parent frame
     * @param showNavigation   Show the navigation buttons?
     */
    SalesOrder(Object parent, JFrame parentFrame, boolean showNavigation)
    {
        this.parent         = parent;
        this.parentFrame    = parentFrame;
        this.showNavigation = showNavigation;

        // items must exist before setupPanel(), which lays it out, and before the combo listeners
        // call it.
        items = new SalesOrderItems(this, this.parentFrame);

        setupPanel();
    }

    /**
     * Setup the panel
     */
    private void setupPanel()
    {
        previous.setPreferredSize(new Dimension(22, 22));
        previous.setMaximumSize(new Dimension(22, 22));
        previous.setToolTipText("Previous record");

        previous.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        if (modified())
                        {
                            int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION);

                            if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
                                return;
                            if (option == JOptionPane.YES_OPTION)
                                actionSave();
                        }

                        previousRecord();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        next.setPreferredSize(new Dimension(22, 22));
        next.setMaximumSize(new Dimension(22, 22));
        next.setToolTipText("Next record");

        next.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        if (modified())
                        {
                            int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION);

                            if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
                                return;
                            if (option == JOptionPane.YES_OPTION)
                                actionSave();
                        }

                        nextRecord();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        customerName.setEditable(true);
        customerName.setBackground(Color.white);
        customerName.setStrict(true);

        ActionListener customerListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                if (customerName.getSelectedIndex() != currentCustomerIndex)
                {
                    currentCustomerIndex = customerName.getSelectedIndex();

                    try
                    {
                        setCustomer();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        customerName.addActionListener(customerListener);
        customerName.addItemListener(new ListenerItemAdapter(customerListener));

        warehouseName.setEditable(true);
        warehouseName.setBackground(Color.white);
        warehouseName.setStrict(true);

        ActionListener warehouseListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                if (warehouseName.getSelectedIndex() != currentWarehouseIndex)
                {
                    currentWarehouseIndex = warehouseName.getSelectedIndex();

                    try
                    {
                        setWarehouse();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        warehouseName.addActionListener(warehouseListener);
        warehouseName.addItemListener(new ListenerItemAdapter(warehouseListener));

        customerReference.setBackground(Color.white);

        JPanel navigationPanel = new JPanel();
        navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        navigationPanel.add(previous);
        navigationPanel.add(next);
        navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        JPanel row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row0Panel.add(new JLabel(label("Number:")));
        row0Panel.add(new JLabel("                Customer:"));
        row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row1Panel = new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1Panel.add(salesOrderNumber);
        row1Panel.add(customerName);

        // The buttons are wired either way; clear() disables them until find(long, ...) sets them.
        if (showNavigation)
            row1Panel.add(navigationPanel);

        JPanel row2Panel = new JPanel();
        row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row2Panel.add(new JLabel(label("Warehouse:")));
        // The blank label moves the caption over the reference field on the row below.
        row2Panel.add(new JLabel("                                                                                      "));
        row2Panel.add(new JLabel("Customer reference:"));
        row2Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row3Panel = new JPanel();
        row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row3Panel.add(warehouseName);
        row3Panel.add(new JLabel("     "));
        row3Panel.add(customerReference);

        Box titleBox = Box.createVerticalBox();
        titleBox.add(row0Panel);
        titleBox.add(Box.createVerticalStrut(2));
        titleBox.add(row1Panel);
        titleBox.add(Box.createVerticalStrut(5));
        titleBox.add(row2Panel);
        titleBox.add(Box.createVerticalStrut(2));
        titleBox.add(row3Panel);
        titleBox.add(Box.createVerticalStrut(5));

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titlePanel.add(titleBox);

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(titlePanel, BorderLayout.NORTH);
        topPanel.add(setupDetailsPanel(), BorderLayout.CENTER);

        setLayout(new BorderLayout(0, 10));
        add(topPanel, BorderLayout.NORTH);
        add(setupItemsPanel(), BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    /**
     * A label with the leading space the Mac look and feel needs
     */
    private String label(String text)
    {
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            return " " + text;

        return text;
    }

    /**
     * Passes the selection of a combo box item to an action listener
     */
    private class ListenerItemAdapter implements ItemListener
    {
        private ActionListener listener;

        ListenerItemAdapter(ActionListener listener)
        {
            this.listener = listener;
        }

        public void itemStateChanged(ItemEvent ie)
        {
            if (ie.getStateChange() == ItemEvent.SELECTED)
                listener.actionPerformed(null);
        }
    }

    /**
     * Setup a date chooser: null and today buttons, and typed text re-read on focus loss
     */
    private void setupDateChooser(JDateChooser dateChooser)
    {
        dateChooser.getJCalendar().setNullDateButtonVisible(true);
        dateChooser.getJCalendar().setTodayButtonVisible(true);
        dateChooser.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)dateChooser.getDateEditor()).addFocusListener(

            new FocusAdapter()
            {
                public void focusLost(FocusEvent evt)
                {
                    JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();

                    try
                    {
                        dateField.setDate(Params.getDate(dateField.getText()));
                    }
                    catch (Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        dateField.requestFocus();
                    }
                }
            }
        );
    }

    /**
     * A panel holding the given components from the left
     */
    private JPanel flowPanel(JComponent... components)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        for (JComponent component : components)
            panel.add(component);

        return panel;
    }

    /**
     * A grid of one label per row beside a grid of one field per row
     */
    private JPanel labelledFields(String[] labels, JComponent[] fields, int rightGap)
    {
        JPanel labelsPanel = new JPanel();
        JPanel fieldsPanel = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
            labelsPanel.setLayout(new GridLayout(labels.length, 0, 0, 10));
            fieldsPanel.setLayout(new GridLayout(labels.length, 0, 0, 0));
        }
        else
        {
            labelsPanel.setLayout(new GridLayout(labels.length, 0, 0, 7));
            fieldsPanel.setLayout(new GridLayout(labels.length, 0, 0, 3));
        }

        for (int i = 0; i < labels.length; i++)
        {
            labelsPanel.add(new JLabel(labels[i]));
            fieldsPanel.add(flowPanel(fields[i]));
        }

        labelsPanel.setBorder(new EmptyBorder(0, 0, 0, rightGap));

        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(labelsPanel);
        panel.add(fieldsPanel);

        return panel;
    }

    /**
     * Setup the details panel
     * @return The details panel
     */
    private JPanel setupDetailsPanel()
    {
        setupDateChooser(orderPlacedDate);
        setupDateChooser(bookedDeliveryDate);
        setupDateChooser(deliveryReportDate);

        // 00:00 means no time, as the LCB file and the spreadsheet read it.
        earliestDeliveryTime.setEditor(new JSpinner.DateEditor(earliestDeliveryTime, "HH:mm"));
        latestDeliveryTime.setEditor(new JSpinner.DateEditor(latestDeliveryTime, "HH:mm"));

        orderPlacedBy.setEditable(false);
        orderPlacedBy.setBackground(Params.noEditColour);

        // The LCB sets the transmitted flag when it sends the order file.
        transmittedToLCB.setEnabled(false);

        // The totals come from the items panel, the distribution charge included. Only the timed
        // delivery charge is typed.
        AmountField[] totals = {totalPrice, totalProductDuty, totalDuty, totalNetOfDuty, distributionCharge, totalNumberOfCases, totalOrderWeight};

        for (AmountField total : totals)
        {
            total.setEditable(false);
            total.setBackground(Params.noEditColour);
        }

        usePalletServiceDistributionCharge.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    showDistributionCharge();
                }
            }
        );

        deliveryInstructions.setWrapStyleWord(true);
        deliveryInstructions.setLineWrap(true);

        JPanel datesPanel = labelledFields(
            new String[] {"Placed date: ", "Placed by: ", "Booked delivery date: ", "Earliest delivery time: ", "Latest delivery time: ", "Delivery/report date: ", "Invoice number: "},
            new JComponent[] {orderPlacedDate, orderPlacedBy, bookedDeliveryDate, earliestDeliveryTime, latestDeliveryTime, deliveryReportDate, invoiceNumber},
            10);

        JPanel collectionPanel = labelledFields(
            new String[] {"Booking in reference: ", "Collection by name: ", "Vehicle registration: "},
            new JComponent[] {bookingInReference, collectionByName, collectionVehicleRegistration},
            10);

        JPanel flagsPanel = new JPanel();
        flagsPanel.setLayout(new GridLayout(5, 2, 10, 0));
        flagsPanel.add(customerToCollect);
        flagsPanel.add(bookingInRequired);
        flagsPanel.add(usePalletServiceDistributionCharge);
        flagsPanel.add(payCustomsDuty);
        flagsPanel.add(samples);
        flagsPanel.add(backOrder);
        flagsPanel.add(retro);
        flagsPanel.add(transmitToLCB);
        flagsPanel.add(transmittedToLCB);
        flagsPanel.add(receivedByLCB);

        JPanel collectionAndFlagsPanel = new JPanel();
        collectionAndFlagsPanel.setLayout(new BorderLayout(0, 10));
        collectionAndFlagsPanel.add(collectionPanel, BorderLayout.NORTH);
        collectionAndFlagsPanel.add(flagsPanel, BorderLayout.CENTER);

        JPanel totalsPanel = labelledFields(
            new String[] {"Total price: ", "Total product duty: ", "Total duty: ", "Total net of duty: ", "Distribution charge: ", "Timed delivery charge: ", "Total no. cases: ", "Total weight: "},
            new JComponent[] {flowPanel(totalPrice, currencyLabels[0]), flowPanel(totalProductDuty, currencyLabels[1]), flowPanel(totalDuty, currencyLabels[2]),
                              flowPanel(totalNetOfDuty, currencyLabels[3]), flowPanel(distributionCharge, currencyLabels[4]), flowPanel(timedDeliveryCharge, currencyLabels[5]),
                              totalNumberOfCases, flowPanel(totalOrderWeight, new JLabel("  (Kg)"))},
            10);

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 20, 0));
        leftPanel.add(datesPanel);
        leftPanel.add(collectionAndFlagsPanel);
        leftPanel.add(totalsPanel);

        TitledBorder instructionsBorder = new TitledBorder(" Delivery Instructions ");
        instructionsBorder.setTitleColor(Params.titleColour);
        instructionsBorder.setTitleFont(Params.titleFont);

        JPanel instructionsPanel = new JPanel();
        instructionsPanel.setLayout(new BorderLayout(0, 0));
        instructionsPanel.add(new JScrollPane(deliveryInstructions), BorderLayout.CENTER);
        instructionsPanel.setBorder(new CompoundBorder(instructionsBorder, new EmptyBorder(5, 5, 5, 5)));

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout(0, 10));
        rightPanel.add(salesOrderPanel(), BorderLayout.NORTH);
        rightPanel.add(instructionsPanel, BorderLayout.CENTER);

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout(10, 0));
        detailsPanel.add(leftPanel, BorderLayout.WEST);
        detailsPanel.add(rightPanel, BorderLayout.CENTER);
        detailsPanel.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(5, 5, 5, 5)));

        return detailsPanel;
    }

    /**
     * Setup the sales order panel for previewing/printing/emailing/exporting the order to Excel.
     * Every action saves first, so it works from the stored order.
     * @return The sales order panel
     */
    private JPanel salesOrderPanel()
    {
        JButton[] buttons = {previewSalesOrder, printSalesOrder, emailSalesOrder, exportSalesOrderToExcel};
        String[] toolTips = {"Preview the sales order", "Print the sales order", "Email the sales order to the warehouse", "Export the sales order to Excel"};
        final int[] outputs = {1, 2, 4, 0};

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));

        for (int i = 0; i < buttons.length; i++)
        {
            final int output = outputs[i];

            buttons[i].setPreferredSize(new Dimension(21, 21));
            buttons[i].setToolTipText(toolTips[i]);
            buttons[i].addActionListener
            (
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        try
                        {
                            actionSave();

                            if (output == 0)
                                exportToExcel();
                            else if (output == 4)
                                email();
                            else
                                runReport(output);
                        }
                        catch(Exception ex)
                        {
                            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            );

            buttonPanel.add(buttons[i]);
        }

        TitledBorder salesOrderPanelBorder = new TitledBorder(" Sales Order ");
        salesOrderPanelBorder.setTitleColor(Params.titleColour);
        salesOrderPanelBorder.setTitleFont(Params.titleFont);

        JPanel salesOrderPanel = new JPanel();
        salesOrderPanel.setLayout(new BorderLayout());
        salesOrderPanel.add(buttonPanel, BorderLayout.WEST);
        salesOrderPanel.setBorder(new CompoundBorder(salesOrderPanelBorder, new EmptyBorder(5, 5, 5, 5)));

        return salesOrderPanel;
    }

    /**
     * Setup the items panel with its add, delete, assign stock and re-land buttons
     * @return The items panel
     */
    private JPanel setupItemsPanel()
    {
        JButton addItemButton = new JButton(Images.addIcon);
        addItemButton.setMaximumSize(new Dimension(22, 22));
        addItemButton.setPreferredSize(new Dimension(22, 22));
        addItemButton.setToolTipText("Add record");

        addItemButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        // The stock chooser lists the warehouse's stock for the customer.
                        if (getCustomerID((String)customerName.getSelectedItem()) == 0)
                            throw new Exception("Please select a customer");

                        if (getWarehouseID((String)warehouseName.getSelectedItem()) == 0)
                            throw new Exception("Please select a warehouse");

                        items.add();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        // Enabled only when init() finds that records may be deleted.
        deleteItemButton.setMaximumSize(new Dimension(22, 22));
        deleteItemButton.setPreferredSize(new Dimension(22, 22));
        deleteItemButton.setToolTipText("Delete record");
        deleteItemButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        items.delete();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        JButton assignStockButton = new JButton("Assign Stock");
        assignStockButton.setToolTipText("Assign a rotation to the selected back order item");
        assignStockButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        items.assignStock();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        JButton reLandStockButton = new JButton("Re-Land Stock");
        reLandStockButton.setToolTipText("Re-land stock of the selected item into the warehouse");
        reLandStockButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        // The item must be stored before its stock is re-landed.
                        actionSave();
                        items.reLandStock();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        JButton reLandHistoryButton = new JButton("Re-Land History");
        reLandHistoryButton.setToolTipText("Show the re-landings of the selected item");
        reLandHistoryButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (items.getNumberOfItems() > 0)
                        items.reLandHistory();
                }
            }
        );

        JButton[] textButtons = {assignStockButton, reLandStockButton, reLandHistoryButton};

        for (JButton button : textButtons)
        {
            button.setPreferredSize(new Dimension(140, 22));
            button.setFont(button.getFont().deriveFont(11f));
        }

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        buttonPanel.add(addItemButton);
        buttonPanel.add(deleteItemButton);
        buttonPanel.add(new JLabel("          "));
        buttonPanel.add(assignStockButton);
        buttonPanel.add(reLandStockButton);
        buttonPanel.add(reLandHistoryButton);

        JPanel itemsPanel = new JPanel();
        itemsPanel.setLayout(new BorderLayout(0, 5));
        itemsPanel.add(buttonPanel, BorderLayout.NORTH);
        itemsPanel.add(items, BorderLayout.CENTER);
        itemsPanel.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(5, 5, 5, 5)));

        return itemsPanel;
    }

    /**
     * Get the name for the given customer ID
     * @param customerID The customer ID
     * @return The customer name, or null when it is not in the list
     */
    private String getCustomerName(int customerID)
    {
        String customerName = null;
        int index = customerIDs.indexOf(Integer.valueOf(customerID));

        if (index >= 0)
            customerName = customerNames.elementAt(index);

        return customerName;
    }

    /**
     * Get the ID for the given customer name
     * @param customerName The customer name
     * @return The customer ID, or 0 when the name is not in the list
     */
    private int getCustomerID(String customerName)
    {
        int index = customerNames.indexOf(customerName);

        if (index >= 0)
            return customerIDs.elementAt(index).intValue();

        return 0;
    }

    /**
     * Get all the customers, each named with its main address as in the sales order list
     * @throws Exception
     */
    private void getCustomers() throws Exception
    {
        customerIDs.removeAllElements();
        customerNames.removeAllElements();
        customerIDs.addElement(new Integer(0));
        customerNames.addElement("");

        String query = " select tblCustomer.ID," +
                       "        tblCustomer.TradingName," +
                       "        tblAddress.Line1," +
                       "        tblAddress.Town," +
                       "        tblAddress.Postcode" +
                       " from   tblCustomer left join tblAddress on" +
                       "     tblAddress.ID = tblCustomer.AddressID" +
                       " order by tblCustomer.TradingName";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while(resultSet.next())
            {
                int customerID = resultSet.getInt(1);
                String customerName = resultSet.getString(2);

                if (customerName != null)
                    customerName = Params.getCustomerName(customerName.trim(), trim(resultSet.getString(3)), trim(resultSet.getString(4)), trim(resultSet.getString(5)));

                customerIDs.addElement(new Integer(customerID));
                customerNames.addElement(customerName);
            }

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        customerName.setDataList(customerNames);
        customerName.setPreferredSize(new Dimension(500, 20));
    }

    /**
     * Get the name for the given warehouse ID
     * @param warehouseID The warehouse ID
     * @return The warehouse name, or null when it is not in the list
     */
    private String getWarehouseName(int warehouseID)
    {
        String warehouseName = null;
        int index = warehouseIDs.indexOf(Integer.valueOf(warehouseID));

        if (index >= 0)
            warehouseName = warehouseNames.elementAt(index);

        return warehouseName;
    }

    /**
     * Get the ID for the given warehouse name
     * @param warehouseName The warehouse name
     * @return The warehouse ID, or 0 when the name is not in the list
     */
    private int getWarehouseID(String warehouseName)
    {
        int index = warehouseNames.indexOf(warehouseName);

        if (index >= 0)
            return warehouseIDs.elementAt(index).intValue();

        return 0;
    }

    /**
     * Get all warehouses
     * @throws Exception
     */
    private void getWarehouses() throws Exception
    {
        warehouseIDs.removeAllElements();
        warehouseNames.removeAllElements();
        warehouseIDs.addElement(new Integer(0));
        warehouseNames.addElement("");

        String query = " select ID,\t Name" +
                       " from\t tblWarehouse" +
                       " order by Name";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while(resultSet.next())
            {
                warehouseIDs.addElement(new Integer(resultSet.getInt(1)));
                warehouseNames.addElement(trim(resultSet.getString(2)));
            }

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        warehouseName.setDataList(warehouseNames);
        warehouseName.setPreferredSize(new Dimension(300, 20));
    }

    private static String trim(String text)
    {
        return (text == null) ? null : text.trim();
    }

    /**
     * Set the customer details: the order currency, whether duty is added to the order (from the
     * customer's duty status), the delivery postcode (of the customer's sales order address, else
     * of its main address) and, unless a stored order is loading, whether the customer collects.
     * The items panel is told about the customer.
     * @throws Exception
     */
    private void setCustomer() throws Exception
    {
        int customerID = getCustomerID((String)customerName.getSelectedItem());
        int dutyStatusID = 0;
        String collectOrders = null;

        currencyID = 0;
        currencyCode = "";
        currencySymbol = "";
        customerPostcode = "";

        String query = " select tblCustomer.DutyStatusID," +
                       "        tblCustomer.CollectOrders," +
                       "        tblCurrency.ID," +
                       "        tblCurrency.Code," +
                       "        tblCurrency.Symbol," +
                       "        tblAddress.Postcode" +
                       " from   (tblCustomer left join tblCurrency on" +
                       "     tblCurrency.ID = tblCustomer.SalesOrderCurrencyID) left join tblAddress on" +
                       "     tblAddress.ID = tblCustomer.AddressID" +
                       " where  tblCustomer.ID = ?";

        try
        {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
            statement.setInt(1, customerID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                dutyStatusID = resultSet.getInt(1);
                collectOrders = resultSet.getString(2);
                currencyID = resultSet.getInt(3);

                if (resultSet.getString(4) != null)
                {
                    currencyCode = resultSet.getString(4).trim();
                    currencySymbol = trim(resultSet.getString(5));
                }

                if (resultSet.getString(6) != null)
                    customerPostcode = resultSet.getString(6).trim();
            }

            resultSet.close();
            statement.close();

            query = " select tblAddress.Postcode" +
                    " from   tblCustomerAddress, tblAddress" +
                    " where  tblAddress.ID = tblCustomerAddress.AddressID" +
                    " and    tblCustomerAddress.CustomerID = ?" +
                    " and    tblCustomerAddress.AddressTypeID = (select CustomerSalesOrderAddressTypeID from tblParameters where ID = 1)";

            statement = DatabaseManager.prepareStatement("db", query);
            statement.setInt(1, customerID);
            resultSet = statement.executeQuery();

            if (resultSet.next() && (resultSet.getString(1) != null) && !resultSet.getString(1).trim().equals(""))
                customerPostcode = resultSet.getString(1).trim();

            resultSet.close();
            statement.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        if (currencySymbol == null)
            currencySymbol = "";

        // DutyStatusID is a position in Params.dutyStatus, and addDutyToOrders runs parallel to it.
        addDutyToOrder = (dutyStatusID >= 0) && (dutyStatusID < Params.addDutyToOrders.length) && Params.addDutyToOrders[dutyStatusID].booleanValue();

        for (JLabel currencyLabel : currencyLabels)
            currencyLabel.setText(currencyCode.equals("") ? "" : "  " + currencyCode);

        if (!finding)
            customerToCollect.setSelected((collectOrders != null) && collectOrders.equals("T"));

        items.setCustomer(customerID, addDutyToOrder);
    }

    /**
     * Set the warehouse details. The items panel is told about the warehouse. For an order not yet
     * stored, the number takes the warehouse's sales order number code and the order is sent to
     * the LCB when the warehouse transmits its orders.
     * @throws Exception
     */
    private void setWarehouse() throws Exception
    {
        int warehouseID = getWarehouseID((String)warehouseName.getSelectedItem());

        items.setWarehouse(warehouseID);

        if (!finding && !foundSalesOrder && (warehouseID != 0))
        {
            String transmitOrdersToEDI = null;

            try
            {
                PreparedStatement statement = DatabaseManager.prepareStatement("db", "select TransmitOrdersToEDI from tblWarehouse where ID = ?");
                statement.setInt(1, warehouseID);
                ResultSet resultSet = statement.executeQuery();

                if (resultSet.next())
                    transmitOrdersToEDI = resultSet.getString(1);

                resultSet.close();
                statement.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            transmitToLCB.setSelected((transmitOrdersToEDI != null) && transmitOrdersToEDI.equals("T"));
            salesOrderNumber.setText(createSalesOrderNumber());
        }
    }

    /**
     * Show the distribution charge in use: the pallet service charge when the order uses the
     * pallet service, the warehouse distribution charge otherwise
     */
    private void showDistributionCharge()
    {
        if (usePalletServiceDistributionCharge.isSelected())
            distributionCharge.setAmount(palletServiceCharge);
        else
            distributionCharge.setAmount(warehouseDistributionCharge);
    }

    /**
     * The ID of the given party's address of the type named in tblParameters, or 0
     */
    private long getAddressID(String addressTable, String keyColumn, long keyID, String addressTypeColumn) throws Exception
    {
        long addressID = 0;

        String query = " select AddressID" +
                       " from   " + addressTable +
                       " where  " + keyColumn + " = ?" +
                       " and    AddressTypeID = (select " + addressTypeColumn + " from tblParameters where ID = 1)";

        try
        {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
            statement.setLong(1, keyID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
                addressID = resultSet.getLong(1);

            resultSet.close();
            statement.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        return addressID;
    }

    /**
     * The warehouse's sales order address
     */
    private long getWarehouseAddressID() throws Exception
    {
        return getAddressID("tblWarehouseAddress", "WarehouseID", getWarehouseID((String)warehouseName.getSelectedItem()), "WarehouseSalesOrderAddressTypeID");
    }

    /**
     * The customer's sales order address
     */
    private long getCustomerAddressID() throws Exception
    {
        return getAddressID("tblCustomerAddress", "CustomerID", getCustomerID((String)customerName.getSelectedItem()), "CustomerSalesOrderAddressTypeID");
    }

    /**
     * Ask whether the product prices go on the order; the duty always does
     */
    private boolean getShowPrices()
    {
        int option = JOptionPane.showConfirmDialog(parentFrame, "Do you want to include product prices?", "Sales Order", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        return (option == JOptionPane.YES_OPTION);
    }

    /**
     * Preview (1) or print (2) the sales order
     * @param output The report output
     * @throws Exception
     */
    private void runReport(int output) throws Exception
    {
        Params.crystalReport.runSalesOrderReport(salesOrderID, getWarehouseAddressID(), getCustomerAddressID(), getShowPrices(), true, output, "");
    }

    /**
     * Email the sales order to the warehouse's sales order addresses as a PDF
     * @throws Exception
     */
    private void email() throws Exception
    {
        String emailSalesOrderTo = "";
        String emailSalesOrderCC = "";

        try
        {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", "select EmailSalesOrderTo, EmailSalesOrderCC from tblWarehouse where ID = ?");
            statement.setInt(1, getWarehouseID((String)warehouseName.getSelectedItem()));
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                if (resultSet.getString(1) != null)
                    emailSalesOrderTo = resultSet.getString(1).trim();

                if (resultSet.getString(2) != null)
                    emailSalesOrderCC = resultSet.getString(2).trim();
            }

            resultSet.close();
            statement.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        String filename = "SO" + salesOrderNumber.getText() + ".pdf";
        File exportFile = new File(System.getProperty("java.io.tmpdir"), filename);
        Params.tempFiles.addElement(exportFile);

        Params.crystalReport.runSalesOrderReport(salesOrderID, getWarehouseAddressID(), getCustomerAddressID(), getShowPrices(), true, 4, exportFile.getPath());

        String emailSalesOrderSubject = "Sales Order " + salesOrderNumber.getText();
        boolean useOutlook = false;

        // Outlook is used when it is configured and answers; otherwise the parameter dialog.
        if (Params.useOutlookEmail)
        {
            try
            {
                if (Params.outlookApplication == null)
                    Params.outlookApplication = new Outlook();

                Params.outlookApplication.getCurrentUser().getName();
                useOutlook = true;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        if (useOutlook)
        {
            SendEmail.sendOutlookMsg(emailSalesOrderTo, emailSalesOrderCC, "", emailSalesOrderSubject, "", exportFile.getPath(), Params.emailImportanceType_NORMAL, null, true);
        }
        else
        {
            Vector<File> attachments = new Vector<File>();
            attachments.add(exportFile);

            EmailParameterDialog email = new EmailParameterDialog(this, useOutlook);
            email.setToList(emailSalesOrderTo);
            email.setCCList(emailSalesOrderCC);
            email.setSubject(emailSalesOrderSubject);
            email.setAttachments(attachments);
            email.setMessage("");
            email.getParameters();
        }
    }

    /**
     * Send the email with the given parameters
     *
     * @param parameters     The email parameters
     * @throws Exception
     */
    public void sendEmail(SendEmailParameters parameters) throws Exception
    {
        if (parameters == null)
            return;

        SendEmail.sendEmail(text(parameters.getToList()), text(parameters.getCCList()), text(parameters.getBCCList()),
                            text(parameters.getSubject()), text(parameters.getMessage()), parameters.getAttachments());

        JOptionPane.showMessageDialog(parentFrame, "The email has been sent", "Email", JOptionPane.INFORMATION_MESSAGE);
    }

    private static String text(String value)
    {
        return (value == null) ? "" : value;
    }

    /**
     * Export the sales order to Excel and open it
     * @throws Exception
     */
    private void exportToExcel() throws Exception
    {
        File exportFile = new ExportSalesOrderToExcel(parentFrame, salesOrderID, getWarehouseAddressID(), getCustomerAddressID(), getShowPrices()).writeToFile();

        if (exportFile != null)
            Desktop.getDesktop().open(exportFile);
    }

    /**
     * Create the next sales order number: the warehouse's sales order number code ("S" when it
     * has none), a two-digit year, a two-digit month and a three-digit sequence that starts again
     * each month. For example, code "S" in July of a year ending 24 after S2407041 gives S2407042.
     * @return The next sales order number
     * @throws Exception
     */
    private String createSalesOrderNumber() throws Exception
    {
        Calendar now = Params.getCurrentDate();
        String yr = ("" + now.get(Calendar.YEAR)).substring(2);
        String numberPrefix = "S";
        int sequence = 0;

        try
        {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", "select SalesOrderNumberCode from tblWarehouse where ID = ?");
            statement.setInt(1, getWarehouseID((String)warehouseName.getSelectedItem()));
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next() && (resultSet.getString(1) != null) && !resultSet.getString(1).trim().equals(""))
                numberPrefix = resultSet.getString(1).trim();

            resultSet.close();
            statement.close();

            String orderNumber = numberPrefix + yr + StringManager.padStringLeft("" + (now.get(Calendar.MONTH) + 1), 2, '0');

            // The highest existing number of the month comes first in descending text order.
            statement = DatabaseManager.prepareStatement("db", "select SalesOrderNumber from tblSalesOrder where SalesOrderNumber like ? order by SalesOrderNumber desc");
            statement.setString(1, orderNumber + "%");
            resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                String num = resultSet.getString(1).trim();

                if (num.length() > orderNumber.length())
                    sequence = Integer.parseInt(num.substring(orderNumber.length()));
            }

            resultSet.close();
            statement.close();

            return orderNumber + StringManager.padStringLeft("" + (sequence + 1), 3, '0');
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Call back function to save the data
     * @throws Exception
     */
    public void actionSave() throws Exception
    {
        callParent("actionSave");
    }

    /**
     * Call back function to find the previous record
     * @throws Exception
     */
    private void previousRecord() throws Exception
    {
        callParent("previousRecord");
    }

    /**
     * Call back function to find the next record
     * @throws Exception
     */
    private void nextRecord() throws Exception
    {
        callParent("nextRecord");
    }

    /**
     * Invoke the parent's public no-argument method of the given name. An exception thrown inside
     * it reaches the caller unwrapped.
     */
    private void callParent(String methodName) throws Exception
    {
        try
        {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method method = parent.getClass().getMethod(methodName, parameterTypes);
            method.invoke(parent, arguments);
        }
        catch(InvocationTargetException e)
        {
            throw (Exception)e.getCause();
        }
    }

    /**
     * Set the total price of the items
     * @param amount The total price
     */
    public void setTotalPrice(Double amount)
    {
        totalPrice.setAmount(amount.doubleValue());
    }

    /**
     * Set the total product duty of the items
     * @param amount The total product duty
     */
    public void setTotalProductDuty(Double amount)
    {
        totalProductDuty.setAmount(amount.doubleValue());
    }

    /**
     * Set the total duty added to the order
     * @param amount The total duty
     */
    public void setTotalDuty(Double amount)
    {
        totalDuty.setAmount(amount.doubleValue());
    }

    /**
     * Set the total price net of the product duty
     * @param amount The total net of duty
     */
    public void setTotalNetOfDuty(Double amount)
    {
        totalNetOfDuty.setAmount(amount.doubleValue());
    }

    /**
     * Set the distribution charges worked out for the order
     * @param warehouseDistributionCharge The warehouse's distribution tariff charge
     * @param palletServiceCharge         The pallet service charge
     */
    public void setDistributionCharge(Double warehouseDistributionCharge, Double palletServiceCharge)
    {
        this.warehouseDistributionCharge = warehouseDistributionCharge.doubleValue();
        this.palletServiceCharge = palletServiceCharge.doubleValue();

        showDistributionCharge();
    }

    /**
     * Set the total number of cases
     * @param totalNumberOfCases The total number of cases
     */
    public void setTotalNumberOfCases(Float totalNumberOfCases)
    {
        this.totalNumberOfCases.setAmount(totalNumberOfCases.doubleValue());
    }

    /**
     * Set the total order weight
     * @param totalOrderWeight The total weight in Kg
     */
    public void setTotalOrderWeight(Float totalOrderWeight)
    {
        this.totalOrderWeight.setAmount(totalOrderWeight.doubleValue());
    }

    /**
     * Check the mandatory fields
     * @throws Exception
     */
    public void checkMand() throws Exception
    {
        if (salesOrderNumber.getText().equals(""))
        {
            salesOrderNumber.requestFocus();
            throw new Exception("Please enter a sales order number");
        }

        if (customerName.getSelectedIndex() < 1)
        {
            customerName.requestFocus();
            throw new Exception("Please select a customer");
        }

        if (warehouseName.getSelectedIndex() < 1)
        {
            warehouseName.requestFocus();
            throw new Exception("Please select a warehouse");
        }

        if (orderPlacedDate.getDate() == null)
        {
            orderPlacedDate.requestFocus();
            throw new Exception("Please enter the date the order was placed");
        }

        if (items.getNumberOfItems() == 0)
            throw new Exception("Please enter one or more sales order items");

        // Only a back order may hold items that have no rotation yet.
        if (!backOrder.isSelected())
            items.checkBackOrderItems();
    }

    /**
     * Initialise the panel
     */
    public void init()
    {
        AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
        AmountField[] amounts = {totalPrice, totalProductDuty, totalDuty, totalNetOfDuty, distributionCharge, timedDeliveryCharge, totalNumberOfCases, totalOrderWeight};

        for (AmountField amount : amounts)
            amount.setAmountFormat(amountFormat);

        salesOrderNumber.setFormatStyle((byte)0);

        items.init();

        try
        {
            deleteItemButton.setEnabled(Params.deleteRecordsEnabled());
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        try
        {
            getCustomers();
            getWarehouses();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        clear();
        salesOrderNumber.requestFocus();
    }

    /**
     * Clear all fields entered
     */
    public void clear()
    {
        salesOrderID = 0;
        foundSalesOrder = false;
        previous.setEnabled(false);
        next.setEnabled(false);

        // finding keeps the listeners from taking defaults while the combos go back to index 0.
        finding = true;
        customerName.setSelectedIndex((customerName.getItemCount() > 0) ? 0 : -1);
        warehouseName.setSelectedIndex((warehouseName.getItemCount() > 0) ? 0 : -1);
        finding = false;

        salesOrderNumber.setText("");
        customerReference.setText("");
        orderPlacedDate.setDate(null);
        orderPlacedBy.setText("");
        bookedDeliveryDate.setDate(null);
        earliestDeliveryTime.setValue(getTime(null));
        latestDeliveryTime.setValue(getTime(null));
        deliveryReportDate.setDate(null);
        invoiceNumber.setText("");
        bookingInReference.setText("");
        collectionByName.setText("");
        collectionVehicleRegistration.setText("");
        deliveryInstructions.setText("");

        JCheckBox[] flags = {customerToCollect, bookingInRequired, usePalletServiceDistributionCharge, payCustomsDuty, samples, backOrder, retro, transmitToLCB, transmittedToLCB, receivedByLCB};

        for (JCheckBox flag : flags)
            flag.setSelected(false);

        warehouseDistributionCharge = 0;
        palletServiceCharge = 0;

        AmountField[] amounts = {totalPrice, totalProductDuty, totalDuty, totalNetOfDuty, distributionCharge, timedDeliveryCharge, totalNumberOfCases, totalOrderWeight};

        for (AmountField amount : amounts)
        {
            try
            {
                amount.setAmount("");
            }
            catch(Exception ex)
            {
            }
        }

        items.clear();

        storedValues = getFieldValues();
        salesOrderNumber.requestFocus();
    }

    /**
     * The time of day held by a delivery time spinner, from a stored timestamp: 00:00 for none
     */
    private Date getTime(Timestamp time)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();

        if (time != null)
        {
            Calendar stored = Calendar.getInstance();
            stored.setTime(time);
            cal.set(Calendar.HOUR_OF_DAY, stored.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, stored.get(Calendar.MINUTE));
        }

        return cal.getTime();
    }

    /**
     * The delivery time to store: the spinner's time on the booked delivery date (else the placed
     * date), or null for 00:00
     */
    private Timestamp getTimestamp(JSpinner timeSpinner)
    {
        Calendar time = Calendar.getInstance();
        time.setTime((Date)timeSpinner.getValue());

        int hour = time.get(Calendar.HOUR_OF_DAY);
        int minute = time.get(Calendar.MINUTE);

        if ((hour == 0) && (minute == 0))
            return null;

        Calendar cal = Calendar.getInstance();

        if (bookedDeliveryDate.getDate() != null)
            cal.setTime(bookedDeliveryDate.getDate());
        else if (orderPlacedDate.getDate() != null)
            cal.setTime(orderPlacedDate.getDate());

        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * The date shown by a chooser as the display text used by the items panel
     */
    private static String getDateText(Date date)
    {
        LightDateField dateField = new LightDateField();
        dateField.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        dateField.setDate(date);

        return dateField.getText();
    }

    /**
     * The date shown by a chooser as a date column value
     */
    private static java.sql.Date getSQLDate(JDateChooser dateChooser)
    {
        LightDateField dateField = new LightDateField();
        dateField.setDate(dateChooser.getDate());

        if (dateField.getDate() == null)
            return null;

        return new java.sql.Date(dateField.getDate().getTimeInMillis());
    }

    /**
     * Find the sales order for the given ID
     * @param salesOrderID   The sales order ID
     * @param enablePrevious Should the previous button be enabled?
     * @param enableNext     Should the next button be enabled?
     */
    public void find(long salesOrderID, boolean enablePrevious, boolean enableNext) throws Exception
    {
        // clear() resets the ID and the buttons, so they are set after it.
        clear();
        this.salesOrderID = salesOrderID;
        previous.setEnabled(enablePrevious);
        next.setEnabled(enableNext);

        find();
    }

    /**
     * Find the sales order for the current sales order ID
     */
    public void find() throws Exception
    {
        finding = true;
        foundSalesOrder = false;

        String query = " select SalesOrderNumber,        OrderPlacedDate,        OrderPlacedBy,        WarehouseID,        CustomerID," +
                       "        CustomerReference,        CustomerToCollect,        CollectionByName,        CollectionVehicleRegistration," +
                       "        DeliveryInstructions,        BookedDeliveryDate,        EarliestDeliveryTime,        LatestDeliveryTime," +
                       "        BookingInRequired,        BookingInReference,        UsePalletServiceDistributionCharge," +
                       "        CustomerDistributionCharge,        TimedDeliveryCharge,        PayCustomsDuty,        Samples," +
                       "        BackOrder,        Retro,        InvoiceNumber,        DeliveryReportDate,        TotalOrderPrice," +
                       "        TotalOrderDuty,        TransmitToLCB,        TransmittedToLCBFileID,        ReceivedByLCB" +
                       " from   tblSalesOrder" +
                       " where  ID = ?";

        try
        {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
            statement.setLong(1, salesOrderID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                salesOrderNumber.setText(text(trim(resultSet.getString(1))));
                orderPlacedDate.setDate(resultSet.getDate(2));
                orderPlacedBy.setText(text(trim(resultSet.getString(3))));
                int warehouseID = resultSet.getInt(4);
                int customerID = resultSet.getInt(5);
                customerReference.setText(text(trim(resultSet.getString(6))));
                customerToCollect.setSelected("T".equals(resultSet.getString(7)));
                collectionByName.setText(text(trim(resultSet.getString(8))));
                collectionVehicleRegistration.setText(text(trim(resultSet.getString(9))));
                deliveryInstructions.setText(text(trim(resultSet.getString(10))));
                bookedDeliveryDate.setDate(resultSet.getDate(11));
                earliestDeliveryTime.setValue(getTime(resultSet.getTimestamp(12)));
                latestDeliveryTime.setValue(getTime(resultSet.getTimestamp(13)));
                bookingInRequired.setSelected("T".equals(resultSet.getString(14)));
                bookingInReference.setText(text(trim(resultSet.getString(15))));
                usePalletServiceDistributionCharge.setSelected("T".equals(resultSet.getString(16)));
                // Only the charge in use is stored, so both start from it until the items are
                // priced again.
                warehouseDistributionCharge = resultSet.getDouble(17);
                palletServiceCharge = warehouseDistributionCharge;
                distributionCharge.setAmount(warehouseDistributionCharge);
                timedDeliveryCharge.setAmount(resultSet.getDouble(18));
                payCustomsDuty.setSelected("T".equals(resultSet.getString(19)));
                samples.setSelected("T".equals(resultSet.getString(20)));
                backOrder.setSelected("T".equals(resultSet.getString(21)));
                retro.setSelected("T".equals(resultSet.getString(22)));
                invoiceNumber.setText(text(trim(resultSet.getString(23))));
                deliveryReportDate.setDate(resultSet.getDate(24));
                totalPrice.setAmount(resultSet.getDouble(25));
                totalDuty.setAmount(resultSet.getDouble(26));
                transmitToLCB.setSelected("T".equals(resultSet.getString(27)));
                // A file ID of 0 or null means the order has not been sent.
                transmittedToLCB.setSelected(resultSet.getLong(28) != 0);
                receivedByLCB.setSelected("T".equals(resultSet.getString(29)));

                customerName.setSelectedItem(getCustomerName(customerID));
                warehouseName.setSelectedItem(getWarehouseName(warehouseID));
                customerName.getAutoTextFieldEditor().setCaretPosition(0);
                warehouseName.getAutoTextFieldEditor().setCaretPosition(0);
                deliveryInstructions.setCaretPosition(0);

                foundSalesOrder = true;
            }

            resultSet.close();
            statement.close();

            if (foundSalesOrder)
            {
                // The product duty and the net of duty are not stored on the order.
                statement = DatabaseManager.prepareStatement("db", "select SUM(TotalProductDuty), SUM(TotalNetOfDuty) from tblSalesOrderItem where SalesOrderID = ?");
                statement.setLong(1, salesOrderID);
                resultSet = statement.executeQuery();

                if (resultSet.next())
                {
                    totalProductDuty.setAmount(resultSet.getDouble(1));
                    totalNetOfDuty.setAmount(resultSet.getDouble(2));
                }

                resultSet.close();
                statement.close();
            }
        }
        catch (SQLException ex)
        {
            finding = false;
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        try
        {
            if (foundSalesOrder)
            {
                // The listeners do not fire when the loaded index equals the current one, and the
                // items need the customer and warehouse before they are priced.
                setCustomer();
                setWarehouse();
                items.find(salesOrderID);
                storedValues = getFieldValues();
            }
        }
        finally
        {
            finding = false;
        }

        salesOrderNumber.requestFocus();
    }

    /**
     * Setup a new sales order: today's placed date, the user placing it, customs duty paid, the
     * default stock warehouse of the parameters, and a number for that warehouse
     */
    public void add()
    {
        try
        {
            orderPlacedDate.setDate(Params.getCurrentDate().getTime());
            orderPlacedBy.setText(Params.userID);
            payCustomsDuty.setSelected(true);

            int defaultWarehouseID = 0;
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", "select DefaultStockWarehouseID from tblParameters where ID = 1");

            if (resultSet.next())
                defaultWarehouseID = resultSet.getInt(1);

            resultSet.close();

            if (getWarehouseName(defaultWarehouseID) != null)
                warehouseName.setSelectedItem(getWarehouseName(defaultWarehouseID));

            salesOrderNumber.setText(createSalesOrderNumber());
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Save the sales order details entered, then its items (which take their stock and
     * allocations) and the product transactions of an invoiced order. Nothing is committed here.
     * @return The sales order ID of the saved record
     * @throws Exception
     */
    public long save() throws Exception
    {
        boolean insert = true;

        checkMand();

        try
        {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", "select 0 from tblSalesOrder where ID = ?");
            statement.setLong(1, salesOrderID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
                insert = false;

            resultSet.close();
            statement.close();

            String[] columns = {"SalesOrderNumber", "OrderPlacedDate", "WarehouseID", "CustomerID", "CustomerReference", "CustomerToCollect",
                                "CollectionByName", "CollectionVehicleRegistration", "DeliveryInstructions", "BookedDeliveryDate",
                                "EarliestDeliveryTime", "LatestDeliveryTime", "BookingInRequired", "BookingInReference",
                                "UsePalletServiceDistributionCharge", "CustomerDistributionCharge", "TimedDeliveryCharge", "PayCustomsDuty",
                                "Samples", "BackOrder", "Retro", "InvoiceNumber", "DeliveryReportDate", "TotalOrderPrice", "TotalOrderDuty",
                                "TransmitToLCB", "ReceivedByLCB"};
            String saveStatement;

            if (insert)
            {
                salesOrderID = IDGenerator.getID("tblSalesOrder", "ID");

                String columnList = "ID, OrderPlacedBy";
                String valueList = "?, ?";

                for (String column : columns)
                {
                    columnList += ", " + column;
                    valueList += ", ?";
                }

                saveStatement = " insert into tblSalesOrder (" + columnList + ") values (" + valueList + ")";
            }
            else
            {
                saveStatement = " update tblSalesOrder set " + columns[0] + " = ?";

                for (int i = 1; i < columns.length; i++)
                    saveStatement += ", " + columns[i] + " = ?";

                saveStatement += " where ID = ?";
            }

            statement = DatabaseManager.prepareStatement("db", saveStatement);
            int index = 1;

            if (insert)
            {
                statement.setLong(index++, salesOrderID);
                statement.setString(index++, orderPlacedBy.getText());
            }

            statement.setString(index++, nullIfEmpty(salesOrderNumber.getText()));
            statement.setDate(index++, getSQLDate(orderPlacedDate));
            statement.setInt(index++, getWarehouseID((String)warehouseName.getSelectedItem()));
            statement.setInt(index++, getCustomerID((String)customerName.getSelectedItem()));
            statement.setString(index++, nullIfEmpty(customerReference.getText()));
            statement.setString(index++, flag(customerToCollect));
            statement.setString(index++, nullIfEmpty(collectionByName.getText()));
            statement.setString(index++, nullIfEmpty(collectionVehicleRegistration.getText()));
            statement.setString(index++, nullIfEmpty(deliveryInstructions.getText()));
            statement.setDate(index++, getSQLDate(bookedDeliveryDate));
            statement.setTimestamp(index++, getTimestamp(earliestDeliveryTime));
            statement.setTimestamp(index++, getTimestamp(latestDeliveryTime));
            statement.setString(index++, flag(bookingInRequired));
            statement.setString(index++, nullIfEmpty(bookingInReference.getText()));
            statement.setString(index++, flag(usePalletServiceDistributionCharge));
            statement.setDouble(index++, Params.round(distributionCharge.getAmount(), 2));
            statement.setDouble(index++, Params.round(timedDeliveryCharge.getAmount(), 2));
            statement.setString(index++, flag(payCustomsDuty));
            statement.setString(index++, flag(samples));
            statement.setString(index++, flag(backOrder));
            statement.setString(index++, flag(retro));
            statement.setString(index++, nullIfEmpty(invoiceNumber.getText()));
            statement.setDate(index++, getSQLDate(deliveryReportDate));
            statement.setDouble(index++, Params.round(totalPrice.getAmount(), 2));
            statement.setDouble(index++, Params.round(totalDuty.getAmount(), 2));
            statement.setString(index++, flag(transmitToLCB));
            statement.setString(index++, flag(receivedByLCB));

            if (!insert)
                statement.setLong(index++, salesOrderID);

            statement.executeUpdate();
            statement.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        items.save(salesOrderID);

        // The transactions are dated by the delivery/report date, else the placed date. Without an
        // invoice number the items' transactions are removed.
        LightDateField invoiceDate = new LightDateField();
        invoiceDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        invoiceDate.setDate((deliveryReportDate.getDate() != null) ? deliveryReportDate.getDate() : orderPlacedDate.getDate());

        items.updateProductTransactions(nullIfEmpty(invoiceNumber.getText()), invoiceDate);

        foundSalesOrder = true;
        storedValues = getFieldValues();

        return salesOrderID;
    }

    private static String nullIfEmpty(String text)
    {
        return text.trim().equals("") ? null : text.trim();
    }

    private static String flag(JCheckBox checkBox)
    {
        return checkBox.isSelected() ? "T" : "F";
    }

    /**
     * The values of the fields the user enters, in a fixed order
     */
    private Vector<Object> getFieldValues()
    {
        Vector<Object> values = new Vector<Object>();
        values.addElement(salesOrderNumber.getText().trim());
        values.addElement(customerName.getSelectedItem());
        values.addElement(warehouseName.getSelectedItem());
        values.addElement(customerReference.getText().trim());
        values.addElement(getDateText(orderPlacedDate.getDate()));
        values.addElement(getDateText(bookedDeliveryDate.getDate()));
        values.addElement(getTimestamp(earliestDeliveryTime) == null ? "" : earliestDeliveryTime.getValue());
        values.addElement(getTimestamp(latestDeliveryTime) == null ? "" : latestDeliveryTime.getValue());
        values.addElement(getDateText(deliveryReportDate.getDate()));
        values.addElement(invoiceNumber.getText().trim());
        values.addElement(bookingInReference.getText().trim());
        values.addElement(collectionByName.getText().trim());
        values.addElement(collectionVehicleRegistration.getText().trim());
        values.addElement(deliveryInstructions.getText().trim());
        values.addElement(new Double(Params.round(timedDeliveryCharge.getAmount(), 2)));

        JCheckBox[] flags = {customerToCollect, bookingInRequired, usePalletServiceDistributionCharge, payCustomsDuty, samples, backOrder, retro, transmitToLCB, receivedByLCB};

        for (JCheckBox flag : flags)
            values.addElement(Boolean.valueOf(flag.isSelected()));

        return values;
    }

    /**
     * Has the sales order been modified since it was found, saved or cleared?
     * @return True if the sales order or its items have been modified
     */
    public boolean modified()
    {
        return !getFieldValues().equals(storedValues) || items.modified();
    }

    /**
     * Do any of the items' products have bottle numbers?
     */
    public boolean checkProducts() throws Exception
    {
        return items.checkProducts();
    }

    /**
     * Add a key listener to all fields
     * @param l The key listener
     */
    @Override
    public void addKeyListener(KeyListener l)
    {
        JComponent[] fields = {salesOrderNumber, customerName, warehouseName, customerReference, orderPlacedDate, bookedDeliveryDate,
                               earliestDeliveryTime, latestDeliveryTime, deliveryReportDate, invoiceNumber, bookingInReference,
                               collectionByName, collectionVehicleRegistration, customerToCollect, bookingInRequired,
                               usePalletServiceDistributionCharge, payCustomsDuty, samples, backOrder, retro, transmitToLCB,
                               receivedByLCB, deliveryInstructions, timedDeliveryCharge, items};

        for (JComponent field : fields)
            field.addKeyListener(l);
    }

    /**
     * Delete the given sales order. The stock its items took goes back to their rotations and the
     * customer's allocations, as when the items are deleted one by one, and its re-land history
     * and product transactions go with it. Commits on success, rolls back on failure.
     *
     * @param salesOrderID The sales order ID
     * @throws Exception
     */
    public static void deleteSalesOrder(long salesOrderID) throws Exception
    {
        try
        {
            long warehouseID = 0;
            long customerID = 0;
            String orderPlacedDate = "";

            PreparedStatement statement = DatabaseManager.prepareStatement("db", "select WarehouseID, CustomerID, OrderPlacedDate from tblSalesOrder where ID = ?");
            statement.setLong(1, salesOrderID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                warehouseID = resultSet.getLong(1);
                customerID = resultSet.getLong(2);
                orderPlacedDate = getDateText(resultSet.getDate(3));
            }

            resultSet.close();
            statement.close();

            // The items are read first: the stock updates below use the named statements.
            Vector<long[]> orderItems = new Vector<long[]>();

            statement = DatabaseManager.prepareStatement("db", "select ItemID, ProductID, StockItemID, CasesOrdered, BottlesOrdered from tblSalesOrderItem where SalesOrderID = ?");
            statement.setLong(1, salesOrderID);
            resultSet = statement.executeQuery();

            while (resultSet.next())
                orderItems.addElement(new long[] {resultSet.getLong(1), resultSet.getLong(2), resultSet.getLong(3), resultSet.getLong(4), resultSet.getLong(5)});

            resultSet.close();
            statement.close();

            for (long[] item : orderItems)
            {
                // A back order item without a rotation took no stock.
                if (item[2] != 0)
                    SalesOrderItems.updateStock(Params.frame, item[2], item[1], salesOrderID, item[0], (int)item[3] * -1, (int)item[4] * -1, "Sales order deleted");

                SalesOrderItems.updateAllocationCasesTaken(warehouseID, customerID, item[1], orderPlacedDate, (int)item[3] * -1, (int)item[4] * -1);
            }

            String[] deletes = {"delete from tblProductTransaction where SalesOrderID = ?",
                                "delete from tblReLandedHistory where SalesOrderID = ?",
                                "delete from tblSalesOrderItem where SalesOrderID = ?",
                                "delete from tblSalesOrder where ID = ?"};

            for (String delete : deletes)
            {
                statement = DatabaseManager.prepareStatement("db", delete);
                statement.setLong(1, salesOrderID);
                statement.executeUpdate();
                statement.close();
            }

            DatabaseManager.commit("db");
        }
        catch(SQLException ex)
        {
            try
            {
                DatabaseManager.rollback("db");
            }
            catch(Exception e){}

            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        catch(Exception ex)
        {
            try
            {
                DatabaseManager.rollback("db");
            }
            catch(Exception e){}

            throw ex;
        }
    }

    /**
     * Dialog closed functionality
     */
    public void dialogClosed()
    {
        requestFocus();
    }

    /**
     * Get the sales order number
     * @return The sales order number
     */
    public String getSalesOrderNumber()
    {
        return salesOrderNumber.getText();
    }

    /**
     * Get the date the order was placed
     * @return The placed date in the display format, or "" when there is none
     */
    public String getOrderPlacedDate()
    {
        return getDateText(orderPlacedDate.getDate());
    }

    /**
     * Get the delivery/report date
     * @return The delivery/report date in the display format, or "" when there is none
     */
    public String getDeliveryReportDate()
    {
        return getDateText(deliveryReportDate.getDate());
    }

    /**
     * Get the warehouse name
     * @return The warehouse name
     */
    public String getWarehouse()
    {
        return (String)warehouseName.getSelectedItem();
    }

    /**
     * Get the customer name
     * @return The customer name with its address, as the sales order list shows it
     */
    public String getCustomer()
    {
        return (String)customerName.getSelectedItem();
    }

    /**
     * Get the customer's delivery postcode
     * @return The postcode, or "" when the customer has none
     */
    public String getCustomerPostcode()
    {
        return customerPostcode;
    }

    /**
     * Get the customer's reference for the order
     * @return The customer reference
     */
    public String getCustomerReference()
    {
        return customerReference.getText();
    }

    public boolean getCustomerToCollect()
    {
        return customerToCollect.isSelected();
    }

    public boolean getTransmittedToLCB()
    {
        return transmittedToLCB.isSelected();
    }

    public boolean getReceivedByLCB()
    {
        return receivedByLCB.isSelected();
    }

    /**
     * Is the order a back order, whose items may wait for stock?
     */
    public Boolean getBackOrder()
    {
        return Boolean.valueOf(backOrder.isSelected());
    }

    /**
     * Get the order currency ID (the customer's sales order currency), 0 when there is none
     */
    public Integer getCurrencyID()
    {
        return new Integer(currencyID);
    }

    public String getCurrencyCode()
    {
        return currencyCode;
    }

    public String getCurrencySymbol()
    {
        return currencySymbol;
    }

    /**
     * Get the total number of cases of the items
     */
    public Float getTotalNumberOfCases()
    {
        return new Float(totalNumberOfCases.getAmount());
    }

    /**
     * Get the distribution charge in use
     */
    public Float getDistributionCharge()
    {
        return new Float(distributionCharge.getAmount());
    }
}
