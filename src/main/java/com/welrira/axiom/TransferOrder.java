package com.welrira.axiom;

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
 * Title:		TransferOrder
 * Description:	The warehouse stock transfer panel: one tblTransferOrder row moving stock from an old
 *				warehouse to a new one, with its dates, references, LCB flags, transport invoice and
 *				totals, and its items in a TransferOrderItems panel. The items panel reaches this
 *				panel by reflection for the order number, placed date, back order flag and the new
 *				warehouse's postcode and reference, hands back the totals through the set methods,
 *				and saves through actionSave. save() does not commit; the parent does.
 */
class TransferOrder extends JPanel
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
    private long                 transferOrderID;
    private JButton              previous                      = new JButton(Images.upIcon);
    private JButton              next                          = new JButton(Images.downIcon);
    private FormattedTextField   transferOrderNumber           = new FormattedTextField(8);
    private AutoCompleteComboBox oldWarehouseName              = new AutoCompleteComboBox(new Vector<String>());
    private AutoCompleteComboBox newWarehouseName              = new AutoCompleteComboBox(new Vector<String>());
    private TextField            warehouseReference            = new TextField(15);
    private TextField            AADNumber                     = new TextField(15);
    private JDateChooser         orderPlacedDate               = new JDateChooser();
    private JDateChooser         bookedDeliveryDate            = new JDateChooser();
    private JSpinner             earliestDeliveryTime          = new JSpinner(new SpinnerDateModel());
    private JSpinner             latestDeliveryTime            = new JSpinner(new SpinnerDateModel());
    private JDateChooser         deliveredToWarehouseDate      = new JDateChooser();
    private JDateChooser         landedAtWarehouseDate         = new JDateChooser();
    private JDateChooser         deliveryReportDate            = new JDateChooser();
    private TextField            invoiceNumber                 = new TextField(12);
    private TextField            collectionByName              = new TextField(15);
    private TextField            collectionVehicleRegistration = new TextField(10);
    private JCheckBox            customerToCollect             = new JCheckBox(" Customer to collect", false);
    private JCheckBox            payCustomsDuty                = new JCheckBox(" Pay customs duty", false);
    private JCheckBox            backOrder                     = new JCheckBox(" Back order", false);
    private JCheckBox            transmitToLCB                 = new JCheckBox(" Transmit to LCB", false);
    private JCheckBox            transmittedToLCB              = new JCheckBox(" Transmitted to LCB", false);
    private AmountField          transportCost                 = new AmountField(8);
    private AmountField          totalDuty                     = new AmountField(8);
    private AmountField          totalMiscCost                 = new AmountField(8);
    private TextField            transportInvoiceReference     = new TextField(12);
    private JDateChooser         transportInvoicedDate         = new JDateChooser();
    private AmountField          transportInvoiceAmount        = new AmountField(8);
    private TextField            transportCreditReference      = new TextField(12);
    private JCheckBox            transportInvoiceApproved      = new JCheckBox(" Approved", false);
    private TextArea             deliveryInstructions          = new TextArea(3, 25);
    private TextArea             notes                         = new TextArea(3, 25);
    private JButton              exportTransferOrderToExcel    = new JButton(Images.excelIcon);
    private JButton              deleteItemButton              = new JButton(Images.deleteIcon);
    private TransferOrderItems   items;
    /**
     * The postcode of the new warehouse's transfer order address (else its main address), which
     * the items panel prices the transport by.
     */
    private String               warehousePostcode             = "";
    /**
     * True while find() loads a stored record, so that the combo listeners keep the stored
     * values instead of taking the warehouses' defaults.
     */
    private boolean              finding                       = false;
    /**
     * True once the record shown exists in the database, after find() or save().
     */
    private boolean              foundTransferOrder            = false;
    /**
     * The field values as found, saved or cleared. modified() compares the fields with them.
     */
    private Vector<Object>       storedValues                  = new Vector<Object>();
    /**
     * Parallel lists for both warehouse boxes: element i of the ID list belongs to element i of
     * the name list. Element 0 is ID 0 with an empty name (nothing selected).
     */
    private Vector<Integer>      warehouseIDs                  = new Vector<Integer>();
    private Vector<String>       warehouseNames                = new Vector<String>();
    /**
     * The last combo index handled, so that of the item and action events of one change only
     * the first does the work.
     */
    private int                  currentOldWarehouseIndex      = 0;
    private int                  currentNewWarehouseIndex      = 0;

    /**
     * Constructor
     *
     * @param parent           The parent object
     * @param parentFrame      The parent frame
     * @param showNavigation   Show the navigation buttons?
     */
    TransferOrder(Object parent, JFrame parentFrame, boolean showNavigation)
    {
        this.parent         = parent;
        this.parentFrame    = parentFrame;
        this.showNavigation = showNavigation;

        items = new TransferOrderItems(this, this.parentFrame);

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
        previous.addActionListener(new NavigationListener(true));

        next.setPreferredSize(new Dimension(22, 22));
        next.setMaximumSize(new Dimension(22, 22));
        next.setToolTipText("Next record");
        next.addActionListener(new NavigationListener(false));

        ActionListener oldWarehouseListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                if (oldWarehouseName.getSelectedIndex() != currentOldWarehouseIndex)
                {
                    currentOldWarehouseIndex = oldWarehouseName.getSelectedIndex();

                    try
                    {
                        setOldWarehouse();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        ActionListener newWarehouseListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                if (newWarehouseName.getSelectedIndex() != currentNewWarehouseIndex)
                {
                    currentNewWarehouseIndex = newWarehouseName.getSelectedIndex();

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

        AutoCompleteComboBox[] warehouseBoxes = {oldWarehouseName, newWarehouseName};
        ActionListener[] warehouseListeners = {oldWarehouseListener, newWarehouseListener};

        for (int i = 0; i < warehouseBoxes.length; i++)
        {
            warehouseBoxes[i].setEditable(true);
            warehouseBoxes[i].setBackground(Color.white);
            warehouseBoxes[i].setStrict(true);
            warehouseBoxes[i].addActionListener(warehouseListeners[i]);
            warehouseBoxes[i].addItemListener(new ListenerItemAdapter(warehouseListeners[i]));
        }

        JPanel navigationPanel = new JPanel();
        navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        navigationPanel.add(previous);
        navigationPanel.add(next);
        navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        JPanel titlePanel = labelledFields(
            new String[] {"Number: ", "From warehouse: ", "To warehouse: "},
            new JComponent[] {showNavigation ? flowPanel(transferOrderNumber, navigationPanel) : transferOrderNumber, oldWarehouseName, newWarehouseName},
            10);
        titlePanel.setBorder(new EmptyBorder(0, 0, 5, 0));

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
     * Saves changes when the user wants to, then moves to the previous or next record
     */
    private class NavigationListener implements ActionListener
    {
        private boolean previousRecord;

        NavigationListener(boolean previousRecord)
        {
            this.previousRecord = previousRecord;
        }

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

                callParent(previousRecord ? "previousRecord" : "nextRecord");
            }
            catch(Exception ex)
            {
                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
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
     * A titled panel holding the given component
     */
    private JPanel titledPanel(String title, JComponent component)
    {
        TitledBorder border = new TitledBorder(" " + title + " ");
        border.setTitleColor(Params.titleColour);
        border.setTitleFont(Params.titleFont);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(0, 0));
        panel.add(component, BorderLayout.CENTER);
        panel.setBorder(new CompoundBorder(border, new EmptyBorder(5, 5, 5, 5)));

        return panel;
    }

    /**
     * Setup the details panel
     * @return The details panel
     */
    private JPanel setupDetailsPanel()
    {
        JDateChooser[] dates = {orderPlacedDate, bookedDeliveryDate, deliveredToWarehouseDate, landedAtWarehouseDate, deliveryReportDate, transportInvoicedDate};

        for (JDateChooser date : dates)
            setupDateChooser(date);

        // 00:00 means no time, as the LCB file and the spreadsheet read it.
        earliestDeliveryTime.setEditor(new JSpinner.DateEditor(earliestDeliveryTime, "HH:mm"));
        latestDeliveryTime.setEditor(new JSpinner.DateEditor(latestDeliveryTime, "HH:mm"));

        // The LCB transmission sets the transmitted flag when it sends the order file.
        transmittedToLCB.setEnabled(false);

        // The totals come from the items panel.
        AmountField[] totals = {transportCost, totalDuty, totalMiscCost};

        for (AmountField total : totals)
        {
            total.setEditable(false);
            total.setBackground(Params.noEditColour);
        }

        deliveryInstructions.setWrapStyleWord(true);
        deliveryInstructions.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setLineWrap(true);

        JPanel datesPanel = labelledFields(
            new String[] {"Placed date: ", "Booked delivery date: ", "Earliest delivery time: ", "Latest delivery time: ", "Delivered to warehouse: ", "Landed at warehouse: ", "Delivery/report date: "},
            new JComponent[] {orderPlacedDate, bookedDeliveryDate, earliestDeliveryTime, latestDeliveryTime, deliveredToWarehouseDate, landedAtWarehouseDate, deliveryReportDate},
            10);

        JPanel referencesPanel = labelledFields(
            new String[] {"Warehouse reference: ", "AAD number: ", "Invoice number: ", "Collection by name: ", "Vehicle registration: "},
            new JComponent[] {warehouseReference, AADNumber, invoiceNumber, collectionByName, collectionVehicleRegistration},
            10);

        JPanel flagsPanel = new JPanel();
        flagsPanel.setLayout(new GridLayout(3, 2, 10, 0));
        flagsPanel.add(customerToCollect);
        flagsPanel.add(payCustomsDuty);
        flagsPanel.add(backOrder);
        flagsPanel.add(transmitToLCB);
        flagsPanel.add(transmittedToLCB);

        JPanel referencesAndFlagsPanel = new JPanel();
        referencesAndFlagsPanel.setLayout(new BorderLayout(0, 10));
        referencesAndFlagsPanel.add(referencesPanel, BorderLayout.NORTH);
        referencesAndFlagsPanel.add(flagsPanel, BorderLayout.CENTER);

        JPanel totalsPanel = labelledFields(
            new String[] {"Transport cost: ", "Total duty: ", "Total misc. cost: "},
            new JComponent[] {transportCost, totalDuty, totalMiscCost},
            10);

        JPanel transportInvoicePanel = titledPanel("Transport Invoice", labelledFields(
            new String[] {"Reference: ", "Invoiced date: ", "Amount: ", "Credit reference: ", ""},
            new JComponent[] {transportInvoiceReference, transportInvoicedDate, transportInvoiceAmount, transportCreditReference, transportInvoiceApproved},
            10));

        JPanel totalsAndInvoicePanel = new JPanel();
        totalsAndInvoicePanel.setLayout(new BorderLayout(0, 10));
        totalsAndInvoicePanel.add(totalsPanel, BorderLayout.NORTH);
        totalsAndInvoicePanel.add(transportInvoicePanel, BorderLayout.CENTER);

        // The columns line up at the top.
        Box leftPanel = Box.createHorizontalBox();
        JComponent[] columns = {datesPanel, referencesAndFlagsPanel, totalsAndInvoicePanel};

        for (JComponent column : columns)
        {
            column.setAlignmentY(TOP_ALIGNMENT);
            leftPanel.add(column);
            leftPanel.add(Box.createHorizontalStrut(20));
        }

        exportTransferOrderToExcel.setPreferredSize(new Dimension(21, 21));
        exportTransferOrderToExcel.setToolTipText("Export the transfer to Excel");
        exportTransferOrderToExcel.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        // The export reads the stored order.
                        actionSave();
                        exportToExcel();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        JPanel textPanel = new JPanel();
        textPanel.setLayout(new GridLayout(2, 1, 0, 5));
        textPanel.add(titledPanel("Delivery Instructions", new JScrollPane(deliveryInstructions)));
        textPanel.add(titledPanel("Notes", new JScrollPane(notes)));

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout(0, 10));
        rightPanel.add(titledPanel("Transfer", flowPanel(exportTransferOrderToExcel)), BorderLayout.NORTH);
        rightPanel.add(textPanel, BorderLayout.CENTER);

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout(10, 0));
        detailsPanel.add(leftPanel, BorderLayout.WEST);
        detailsPanel.add(rightPanel, BorderLayout.CENTER);
        detailsPanel.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(5, 5, 5, 5)));

        return detailsPanel;
    }

    /**
     * Setup the items panel with its add, delete and assign stock buttons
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
                        // The stock chooser lists the old warehouse's stock; prices come from the
                        // new warehouse.
                        if (getWarehouseID((String)oldWarehouseName.getSelectedItem()) == 0)
                            throw new Exception("Please select the warehouse the stock is transferred from");

                        if (getWarehouseID((String)newWarehouseName.getSelectedItem()) == 0)
                            throw new Exception("Please select the warehouse the stock is transferred to");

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
        assignStockButton.setPreferredSize(new Dimension(130, 22));
        assignStockButton.setFont(assignStockButton.getFont().deriveFont(11f));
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

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        buttonPanel.add(addItemButton);
        buttonPanel.add(deleteItemButton);
        buttonPanel.add(new JLabel("          "));
        buttonPanel.add(assignStockButton);

        JPanel itemsPanel = new JPanel();
        itemsPanel.setLayout(new BorderLayout(0, 5));
        itemsPanel.add(buttonPanel, BorderLayout.NORTH);
        itemsPanel.add(items, BorderLayout.CENTER);
        itemsPanel.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(5, 5, 5, 5)));

        return itemsPanel;
    }

    /**
     * Get the name for the given warehouse ID
     * @param warehouseID The warehouse ID
     * @return The warehouse name, or null when it is not in the list
     */
    private String getWarehouseName(int warehouseID)
    {
        int index = warehouseIDs.indexOf(Integer.valueOf(warehouseID));

        return (index >= 0) ? warehouseNames.elementAt(index) : null;
    }

    /**
     * Get the ID for the given warehouse name
     * @param warehouseName The warehouse name
     * @return The warehouse ID, or 0 when the name is not in the list
     */
    private int getWarehouseID(String warehouseName)
    {
        int index = warehouseNames.indexOf(warehouseName);

        return (index >= 0) ? warehouseIDs.elementAt(index).intValue() : 0;
    }

    /**
     * Get all warehouses into both warehouse boxes
     * @throws Exception
     */
    private void getWarehouses() throws Exception
    {
        warehouseIDs.removeAllElements();
        warehouseNames.removeAllElements();
        warehouseIDs.addElement(new Integer(0));
        warehouseNames.addElement("");

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", " select ID, Name from tblWarehouse order by Name");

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

        oldWarehouseName.setDataList(warehouseNames);
        oldWarehouseName.setPreferredSize(new Dimension(300, 20));
        newWarehouseName.setDataList(warehouseNames);
        newWarehouseName.setPreferredSize(new Dimension(300, 20));
    }

    private static String trim(String text)
    {
        return (text == null) ? null : text.trim();
    }

    private static String text(String value)
    {
        return (value == null) ? "" : value;
    }

    /**
     * Set the warehouse the stock is transferred from: the items panel takes its stock from it
     * and, for a transfer not yet stored, the transfer is sent to the LCB when that warehouse
     * transmits its orders.
     * @throws Exception
     */
    private void setOldWarehouse() throws Exception
    {
        int warehouseID = getWarehouseID((String)oldWarehouseName.getSelectedItem());

        items.setOldWarehouse(warehouseID);

        if (!finding && !foundTransferOrder && (warehouseID != 0))
            transmitToLCB.setSelected("T".equals(getWarehouseColumn("TransmitOrdersToEDI", warehouseID)));
    }

    /**
     * Set the warehouse the stock is transferred to: the items panel prices against it, its
     * postcode is kept for the transport cost and, for a transfer not yet stored, the number
     * takes its transfer order number code.
     * @throws Exception
     */
    private void setWarehouse() throws Exception
    {
        int warehouseID = getWarehouseID((String)newWarehouseName.getSelectedItem());

        warehousePostcode = "";

        try
        {
            String query = " select tblAddress.Postcode" +
                           " from   tblWarehouse, tblAddress" +
                           " where  tblAddress.ID = tblWarehouse.AddressID" +
                           " and    tblWarehouse.ID = ?";
            PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
            statement.setInt(1, warehouseID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
                warehousePostcode = text(trim(resultSet.getString(1)));

            resultSet.close();
            statement.close();

            statement = DatabaseManager.prepareStatement("db", "select Postcode from tblAddress where ID = ?");
            statement.setLong(1, getAddressID(warehouseID));
            resultSet = statement.executeQuery();

            if (resultSet.next() && (resultSet.getString(1) != null) && !resultSet.getString(1).trim().equals(""))
                warehousePostcode = resultSet.getString(1).trim();

            resultSet.close();
            statement.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        items.setWarehouse(warehouseID);

        if (!finding && !foundTransferOrder && (warehouseID != 0))
            transferOrderNumber.setText(createTransferOrderNumber(warehouseID));
    }

    /**
     * One text column of the given warehouse, or null
     */
    private static String getWarehouseColumn(String column, int warehouseID) throws Exception
    {
        String value = null;

        try
        {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", "select " + column + " from tblWarehouse where ID = ?");
            statement.setInt(1, warehouseID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
                value = trim(resultSet.getString(1));

            resultSet.close();
            statement.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        return value;
    }

    /**
     * The ID of the given warehouse's address of the transfer order address type set in the
     * parameters, or 0
     */
    private static long getAddressID(int warehouseID) throws Exception
    {
        long addressID = 0;

        String query = " select AddressID" +
                       " from   tblWarehouseAddress" +
                       " where  WarehouseID = ?" +
                       " and    AddressTypeID = (select WarehouseTransferOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
            statement.setInt(1, warehouseID);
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
     * Export the transfer to Excel, with the warehouses' transfer order addresses, and open it
     * @throws Exception
     */
    private void exportToExcel() throws Exception
    {
        long oldWarehouseAddressID = getAddressID(getWarehouseID((String)oldWarehouseName.getSelectedItem()));
        long newWarehouseAddressID = getAddressID(getWarehouseID((String)newWarehouseName.getSelectedItem()));

        File exportFile = new ExportTransferOrderToExcel(parentFrame, transferOrderID, oldWarehouseAddressID, newWarehouseAddressID).writeToFile();

        if (exportFile != null)
            Desktop.getDesktop().open(exportFile);
    }

    /**
     * Create the next transfer order number: the new warehouse's transfer order number code ("T"
     * when it has none), a two-digit year, a two-digit month and a three-digit sequence that
     * starts again each month. For example, code "T" in July of a year ending 24 after T2407041
     * gives T2407042.
     * @param warehouseID The new warehouse
     * @return The next transfer order number
     * @throws Exception
     */
    private static String createTransferOrderNumber(int warehouseID) throws Exception
    {
        Calendar now = Params.getCurrentDate();
        String numberPrefix = getWarehouseColumn("TransferOrderNumberCode", warehouseID);
        int sequence = 0;

        if ((numberPrefix == null) || numberPrefix.equals(""))
            numberPrefix = "T";

        String orderNumber = numberPrefix + ("" + now.get(Calendar.YEAR)).substring(2) + StringManager.padStringLeft("" + (now.get(Calendar.MONTH) + 1), 2, '0');

        try
        {
            // The highest existing number of the month comes first in descending text order.
            PreparedStatement statement = DatabaseManager.prepareStatement("db", "select TransferOrderNumber from tblTransferOrder where TransferOrderNumber like ? order by TransferOrderNumber desc");
            statement.setString(1, orderNumber + "%");
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                String num = resultSet.getString(1).trim();

                if (num.length() > orderNumber.length())
                    sequence = Integer.parseInt(num.substring(orderNumber.length()));
            }

            resultSet.close();
            statement.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        return orderNumber + StringManager.padStringLeft("" + (sequence + 1), 3, '0');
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
     * Set the transport cost worked out by the items panel
     * @param amount The transport cost
     */
    public void setTransportCost(Float amount)
    {
        transportCost.setAmount(amount.doubleValue());
    }

    /**
     * Set the total duty of the items
     * @param amount The total duty
     */
    public void setTotalDuty(Float amount)
    {
        totalDuty.setAmount(amount.doubleValue());
    }

    /**
     * Set the total miscellaneous cost of the items
     * @param amount The total miscellaneous cost
     */
    public void setTotalMiscCost(Float amount)
    {
        totalMiscCost.setAmount(amount.doubleValue());
    }

    /**
     * Check the mandatory fields
     * @throws Exception
     */
    public void checkMand() throws Exception
    {
        if (transferOrderNumber.getText().equals(""))
        {
            transferOrderNumber.requestFocus();
            throw new Exception("Please enter a transfer number");
        }

        if (oldWarehouseName.getSelectedIndex() < 1)
        {
            oldWarehouseName.requestFocus();
            throw new Exception("Please select the warehouse the stock is transferred from");
        }

        if (newWarehouseName.getSelectedIndex() < 1)
        {
            newWarehouseName.requestFocus();
            throw new Exception("Please select the warehouse the stock is transferred to");
        }

        if (orderPlacedDate.getDate() == null)
        {
            orderPlacedDate.requestFocus();
            throw new Exception("Please enter the date the transfer was placed");
        }

        if (items.getNumberOfItems() == 0)
            throw new Exception("Please enter one or more transfer items");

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
        AmountField[] amounts = {transportCost, totalDuty, totalMiscCost, transportInvoiceAmount};

        for (AmountField amount : amounts)
            amount.setAmountFormat(amountFormat);

        transferOrderNumber.setFormatStyle((byte)0);

        items.init();

        try
        {
            deleteItemButton.setEnabled(Params.deleteRecordsEnabled());
            getWarehouses();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        clear();
    }

    /**
     * Clear all fields entered
     */
    public void clear()
    {
        transferOrderID = 0;
        foundTransferOrder = false;
        warehousePostcode = "";
        previous.setEnabled(false);
        next.setEnabled(false);

        // finding keeps the listeners from taking defaults while the boxes go back to index 0.
        finding = true;
        oldWarehouseName.setSelectedIndex((oldWarehouseName.getItemCount() > 0) ? 0 : -1);
        newWarehouseName.setSelectedIndex((newWarehouseName.getItemCount() > 0) ? 0 : -1);
        finding = false;

        TextField[] texts = {transferOrderNumber, warehouseReference, AADNumber, invoiceNumber, collectionByName, collectionVehicleRegistration, transportInvoiceReference, transportCreditReference};

        for (TextField text : texts)
            text.setText("");

        JDateChooser[] dates = {orderPlacedDate, bookedDeliveryDate, deliveredToWarehouseDate, landedAtWarehouseDate, deliveryReportDate, transportInvoicedDate};

        for (JDateChooser date : dates)
            date.setDate(null);

        earliestDeliveryTime.setValue(getTime(null));
        latestDeliveryTime.setValue(getTime(null));
        deliveryInstructions.setText("");
        notes.setText("");

        JCheckBox[] flags = {customerToCollect, payCustomsDuty, backOrder, transmitToLCB, transmittedToLCB, transportInvoiceApproved};

        for (JCheckBox flag : flags)
            flag.setSelected(false);

        AmountField[] amounts = {transportCost, totalDuty, totalMiscCost, transportInvoiceAmount};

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
        transferOrderNumber.requestFocus();
    }

    /**
     * The time of day held by a delivery time spinner, from a stored timestamp: 00:00 for none
     */
    private static Date getTime(Timestamp time)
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
     * A date as a date field in the display format, which the items panel reads
     */
    private static LightDateField getDateField(Date date)
    {
        LightDateField dateField = new LightDateField();
        dateField.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        dateField.setDate(date);

        return dateField;
    }

    /**
     * The date shown by a chooser as a date column value
     */
    private static java.sql.Date getSQLDate(JDateChooser dateChooser)
    {
        LightDateField dateField = getDateField(dateChooser.getDate());

        if (dateField.getDate() == null)
            return null;

        return new java.sql.Date(dateField.getDate().getTimeInMillis());
    }

    /**
     * Find the transfer order for the given ID
     * @param transferOrderID The transfer order ID
     * @param enablePrevious  Should the previous button be enabled?
     * @param enableNext      Should the next button be enabled?
     */
    public void find(long transferOrderID, boolean enablePrevious, boolean enableNext) throws Exception
    {
        // clear() resets the ID and the buttons, so they are set after it.
        clear();
        this.transferOrderID = transferOrderID;
        previous.setEnabled(enablePrevious);
        next.setEnabled(enableNext);

        find();
    }

    /**
     * Find the transfer order for the current transfer order ID
     */
    public void find() throws Exception
    {
        finding = true;
        foundTransferOrder = false;

        String query = " select TransferOrderNumber,        OldWarehouseID,        WarehouseID,        WarehouseReference,        AADNumber," +
                       "        OrderPlacedDate,        BookedDeliveryDate,        EarliestDeliveryTime,        LatestDeliveryTime," +
                       "        DeliveredToWarehouseDate,        LandedAtWarehouseDate,        DeliveryReportDate,        InvoiceNumber," +
                       "        CollectionByName,        CollectionVehicleRegistration,        CustomerToCollect,        PayCustomsDuty," +
                       "        BackOrder,        TransmitToLCB,        TransmittedToLCBFileID,        TransportCost,        TotalDuty," +
                       "        TotalMiscCost,        TransportInvoiceReference,        TransportInvoicedDate,        TransportInvoiceAmount," +
                       "        TransportCreditReference,        TransportInvoiceApproved,        DeliveryInstructions,        Notes" +
                       " from   tblTransferOrder" +
                       " where  ID = ?";

        int oldWarehouseID = 0;
        int warehouseID = 0;

        try
        {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", query);
            statement.setLong(1, transferOrderID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                transferOrderNumber.setText(text(trim(resultSet.getString(1))));
                oldWarehouseID = resultSet.getInt(2);
                warehouseID = resultSet.getInt(3);
                warehouseReference.setText(text(trim(resultSet.getString(4))));
                AADNumber.setText(text(trim(resultSet.getString(5))));
                orderPlacedDate.setDate(resultSet.getDate(6));
                bookedDeliveryDate.setDate(resultSet.getDate(7));
                earliestDeliveryTime.setValue(getTime(resultSet.getTimestamp(8)));
                latestDeliveryTime.setValue(getTime(resultSet.getTimestamp(9)));
                deliveredToWarehouseDate.setDate(resultSet.getDate(10));
                landedAtWarehouseDate.setDate(resultSet.getDate(11));
                deliveryReportDate.setDate(resultSet.getDate(12));
                invoiceNumber.setText(text(trim(resultSet.getString(13))));
                collectionByName.setText(text(trim(resultSet.getString(14))));
                collectionVehicleRegistration.setText(text(trim(resultSet.getString(15))));
                customerToCollect.setSelected("T".equals(resultSet.getString(16)));
                payCustomsDuty.setSelected("T".equals(resultSet.getString(17)));
                backOrder.setSelected("T".equals(resultSet.getString(18)));
                transmitToLCB.setSelected("T".equals(resultSet.getString(19)));
                // A file ID of 0 or null means the transfer has not been sent.
                transmittedToLCB.setSelected(resultSet.getLong(20) != 0);
                transportCost.setAmount(resultSet.getDouble(21));
                totalDuty.setAmount(resultSet.getDouble(22));
                totalMiscCost.setAmount(resultSet.getDouble(23));
                transportInvoiceReference.setText(text(trim(resultSet.getString(24))));
                transportInvoicedDate.setDate(resultSet.getDate(25));
                transportInvoiceAmount.setAmount(resultSet.getDouble(26));
                transportCreditReference.setText(text(trim(resultSet.getString(27))));
                transportInvoiceApproved.setSelected("T".equals(resultSet.getString(28)));
                deliveryInstructions.setText(text(trim(resultSet.getString(29))));
                notes.setText(text(trim(resultSet.getString(30))));

                oldWarehouseName.setSelectedItem(getWarehouseName(oldWarehouseID));
                newWarehouseName.setSelectedItem(getWarehouseName(warehouseID));
                oldWarehouseName.getAutoTextFieldEditor().setCaretPosition(0);
                newWarehouseName.getAutoTextFieldEditor().setCaretPosition(0);
                deliveryInstructions.setCaretPosition(0);
                notes.setCaretPosition(0);

                foundTransferOrder = true;
            }

            resultSet.close();
            statement.close();
        }
        catch (SQLException ex)
        {
            finding = false;
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        try
        {
            if (foundTransferOrder)
            {
                // The listeners do not fire when the loaded index equals the current one, and the
                // items need both warehouses before they are loaded.
                setOldWarehouse();
                setWarehouse();
                items.find(transferOrderID);
                storedValues = getFieldValues();
            }
        }
        finally
        {
            finding = false;
        }

        transferOrderNumber.requestFocus();
    }

    /**
     * Setup a new transfer: today's placed date, customs duty paid, and the default stock
     * warehouse of the parameters as the warehouse the stock comes from
     */
    public void add()
    {
        try
        {
            orderPlacedDate.setDate(Params.getCurrentDate().getTime());
            payCustomsDuty.setSelected(true);

            int defaultWarehouseID = 0;
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", "select DefaultStockWarehouseID from tblParameters where ID = 1");

            if (resultSet.next())
                defaultWarehouseID = resultSet.getInt(1);

            resultSet.close();

            if (getWarehouseName(defaultWarehouseID) != null)
                oldWarehouseName.setSelectedItem(getWarehouseName(defaultWarehouseID));
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Save the transfer details entered, then its items: each item takes its stock off the old
     * rotation and, once it has a new rotation and a number transferred, lands that stock as a
     * new rotation in the new warehouse. The product transactions of an invoiced transfer follow.
     * Nothing is committed here.
     * @return The transfer order ID of the saved record
     * @throws Exception
     */
    public long save() throws Exception
    {
        boolean insert = true;

        checkMand();

        try
        {
            PreparedStatement statement = DatabaseManager.prepareStatement("db", "select 0 from tblTransferOrder where ID = ?");
            statement.setLong(1, transferOrderID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
                insert = false;

            resultSet.close();
            statement.close();

            String[] columns = {"TransferOrderNumber", "OldWarehouseID", "WarehouseID", "WarehouseReference", "AADNumber", "OrderPlacedDate",
                                "BookedDeliveryDate", "EarliestDeliveryTime", "LatestDeliveryTime", "DeliveredToWarehouseDate",
                                "LandedAtWarehouseDate", "DeliveryReportDate", "InvoiceNumber", "CollectionByName",
                                "CollectionVehicleRegistration", "CustomerToCollect", "PayCustomsDuty", "BackOrder", "TransmitToLCB",
                                "TransportCost", "TotalDuty", "TotalMiscCost", "TransportInvoiceReference", "TransportInvoicedDate",
                                "TransportInvoiceAmount", "TransportCreditReference", "TransportInvoiceApproved", "DeliveryInstructions", "Notes"};
            String saveStatement;

            if (insert)
            {
                transferOrderID = IDGenerator.getID("tblTransferOrder", "ID");

                String columnList = "ID";
                String valueList = "?";

                for (String column : columns)
                {
                    columnList += ", " + column;
                    valueList += ", ?";
                }

                saveStatement = " insert into tblTransferOrder (" + columnList + ") values (" + valueList + ")";
            }
            else
            {
                saveStatement = " update tblTransferOrder set " + columns[0] + " = ?";

                for (int i = 1; i < columns.length; i++)
                    saveStatement += ", " + columns[i] + " = ?";

                saveStatement += " where ID = ?";
            }

            statement = DatabaseManager.prepareStatement("db", saveStatement);
            int index = 1;

            if (insert)
                statement.setLong(index++, transferOrderID);

            statement.setString(index++, nullIfEmpty(transferOrderNumber.getText()));
            statement.setInt(index++, getWarehouseID((String)oldWarehouseName.getSelectedItem()));
            statement.setInt(index++, getWarehouseID((String)newWarehouseName.getSelectedItem()));
            statement.setString(index++, nullIfEmpty(warehouseReference.getText()));
            statement.setString(index++, nullIfEmpty(AADNumber.getText()));
            statement.setDate(index++, getSQLDate(orderPlacedDate));
            statement.setDate(index++, getSQLDate(bookedDeliveryDate));
            statement.setTimestamp(index++, getTimestamp(earliestDeliveryTime));
            statement.setTimestamp(index++, getTimestamp(latestDeliveryTime));
            statement.setDate(index++, getSQLDate(deliveredToWarehouseDate));
            statement.setDate(index++, getSQLDate(landedAtWarehouseDate));
            statement.setDate(index++, getSQLDate(deliveryReportDate));
            statement.setString(index++, nullIfEmpty(invoiceNumber.getText()));
            statement.setString(index++, nullIfEmpty(collectionByName.getText()));
            statement.setString(index++, nullIfEmpty(collectionVehicleRegistration.getText()));
            statement.setString(index++, flag(customerToCollect));
            statement.setString(index++, flag(payCustomsDuty));
            statement.setString(index++, flag(backOrder));
            statement.setString(index++, flag(transmitToLCB));
            statement.setDouble(index++, Params.round(transportCost.getAmount(), 2));
            statement.setDouble(index++, Params.round(totalDuty.getAmount(), 2));
            statement.setDouble(index++, Params.round(totalMiscCost.getAmount(), 2));
            statement.setString(index++, nullIfEmpty(transportInvoiceReference.getText()));
            statement.setDate(index++, getSQLDate(transportInvoicedDate));
            statement.setDouble(index++, Params.round(transportInvoiceAmount.getAmount(), 2));
            statement.setString(index++, nullIfEmpty(transportCreditReference.getText()));
            statement.setString(index++, flag(transportInvoiceApproved));
            statement.setString(index++, nullIfEmpty(deliveryInstructions.getText()));
            statement.setString(index++, nullIfEmpty(notes.getText()));

            if (!insert)
                statement.setLong(index++, transferOrderID);

            statement.executeUpdate();
            statement.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        items.save(transferOrderID, getDateField(landedAtWarehouseDate.getDate()));

        // The transactions are dated by the delivery/report date, as the product transactions
        // utility dates them. Without an invoice number the items' transactions are removed.
        items.updateProductTransactions(nullIfEmpty(invoiceNumber.getText()), getDateField(deliveryReportDate.getDate()));

        foundTransferOrder = true;
        storedValues = getFieldValues();

        return transferOrderID;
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
        values.addElement(oldWarehouseName.getSelectedItem());
        values.addElement(newWarehouseName.getSelectedItem());

        TextField[] texts = {transferOrderNumber, warehouseReference, AADNumber, invoiceNumber, collectionByName, collectionVehicleRegistration, transportInvoiceReference, transportCreditReference};

        for (TextField text : texts)
            values.addElement(text.getText().trim());

        JDateChooser[] dates = {orderPlacedDate, bookedDeliveryDate, deliveredToWarehouseDate, landedAtWarehouseDate, deliveryReportDate, transportInvoicedDate};

        for (JDateChooser date : dates)
            values.addElement(getDateField(date.getDate()).getText());

        values.addElement(getTimestamp(earliestDeliveryTime) == null ? "" : earliestDeliveryTime.getValue());
        values.addElement(getTimestamp(latestDeliveryTime) == null ? "" : latestDeliveryTime.getValue());
        values.addElement(deliveryInstructions.getText().trim());
        values.addElement(notes.getText().trim());
        values.addElement(new Double(Params.round(transportInvoiceAmount.getAmount(), 2)));

        JCheckBox[] flags = {customerToCollect, payCustomsDuty, backOrder, transmitToLCB, transportInvoiceApproved};

        for (JCheckBox flag : flags)
            values.addElement(Boolean.valueOf(flag.isSelected()));

        return values;
    }

    /**
     * Has the transfer been modified since it was found, saved or cleared?
     * @return True if the transfer or its items have been modified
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
        JComponent[] fields = {transferOrderNumber, oldWarehouseName, newWarehouseName, warehouseReference, AADNumber, orderPlacedDate,
                               bookedDeliveryDate, earliestDeliveryTime, latestDeliveryTime, deliveredToWarehouseDate, landedAtWarehouseDate,
                               deliveryReportDate, invoiceNumber, collectionByName, collectionVehicleRegistration, customerToCollect,
                               payCustomsDuty, backOrder, transmitToLCB, transportInvoiceReference, transportInvoicedDate,
                               transportInvoiceAmount, transportCreditReference, transportInvoiceApproved, deliveryInstructions, notes, items};

        for (JComponent field : fields)
            field.addKeyListener(l);
    }

    /**
     * Delete the given transfer order. Its items' stock goes back as when the items are deleted
     * one by one: the old rotations get the cases requested back, the new rotations lose the
     * cases transferred, and the allocations taken are reversed. Its product transactions go
     * with it. Nothing is committed here.
     *
     * @param transferOrderID The transfer order ID
     * @throws Exception
     */
    public static void deleteTransferOrder(long transferOrderID) throws Exception
    {
        try
        {
            long warehouseID = 0;
            Calendar orderPlacedDate = null;

            PreparedStatement statement = DatabaseManager.prepareStatement("db", "select WarehouseID, OrderPlacedDate from tblTransferOrder where ID = ?");
            statement.setLong(1, transferOrderID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next())
            {
                warehouseID = resultSet.getLong(1);
                orderPlacedDate = getDateField(resultSet.getDate(2)).getDate();
            }

            resultSet.close();
            statement.close();

            // The items are read first: the stock updates below use the named statements.
            Vector<long[]> orderItems = new Vector<long[]>();

            statement = DatabaseManager.prepareStatement("db", "select ItemID, ProductID, NewProductID, OldStockItemID, StockItemID, CasesRequested, BottlesRequested, CasesTransferred, BottlesTransferred from tblTransferOrderItem where TransferOrderID = ?");
            statement.setLong(1, transferOrderID);
            resultSet = statement.executeQuery();

            while (resultSet.next())
            {
                long[] item = new long[9];

                for (int i = 0; i < item.length; i++)
                    item[i] = resultSet.getLong(i + 1);

                orderItems.addElement(item);
            }

            resultSet.close();
            statement.close();

            for (long[] item : orderItems)
            {
                long newProductID = (item[2] != 0) ? item[2] : item[1];

                if (item[3] != 0)
                {
                    TransferOrderItems.updateStock(item[3], item[1], transferOrderID, item[0], (int)item[5] * -1, (int)item[6] * -1, "Transfer order deleted");
                    TransferOrderItems.updateAllocationCasesTaken(warehouseID, item[1], orderPlacedDate, (int)item[7] * -1, (int)item[8] * -1);
                }

                if (item[4] != 0)
                    TransferOrderItems.updateStock(item[4], newProductID, transferOrderID, item[0], (int)item[7], (int)item[8], "Transfer order deleted");
            }

            String[] deletes = {"delete from tblProductTransaction where TransferOrderID = ?",
                                "delete from tblTransferOrderItem where TransferOrderID = ?",
                                "delete from tblTransferOrder where ID = ?"};

            for (String delete : deletes)
            {
                statement = DatabaseManager.prepareStatement("db", delete);
                statement.setLong(1, transferOrderID);
                statement.executeUpdate();
                statement.close();
            }
        }
        catch(SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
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
     * Put the focus on the transfer number
     */
    @Override
    public void requestFocus()
    {
        transferOrderNumber.requestFocus();
    }

    public String getTransferOrderNumber()
    {
        return transferOrderNumber.getText();
    }

    /**
     * Get the date the transfer was placed
     * @return The placed date in the display format, or "" when there is none
     */
    public String getOrderPlacedDate()
    {
        return getDateField(orderPlacedDate.getDate()).getText();
    }

    public String getDeliveryReportDate()
    {
        return getDateField(deliveryReportDate.getDate()).getText();
    }

    public String getLandedAtWarehouseDate()
    {
        return getDateField(landedAtWarehouseDate.getDate()).getText();
    }

    public String getInvoiceNumber()
    {
        return invoiceNumber.getText().trim();
    }

    public String getOldWarehouse()
    {
        return (String)oldWarehouseName.getSelectedItem();
    }

    public String getNewWarehouse()
    {
        return (String)newWarehouseName.getSelectedItem();
    }

    public boolean getTransmittedToLCB()
    {
        return transmittedToLCB.isSelected();
    }

    /**
     * Get the new warehouse's postcode, which the transport cost is worked out for
     */
    public String getWarehousePostcode()
    {
        return warehousePostcode;
    }

    public String getWarehouseReference()
    {
        return warehouseReference.getText();
    }

    /**
     * Is the transfer a back order, whose items may wait for stock?
     */
    public Boolean getBackOrder()
    {
        return Boolean.valueOf(backOrder.isSelected());
    }
}
