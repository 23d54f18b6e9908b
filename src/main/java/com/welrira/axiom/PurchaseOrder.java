/*
 * Swing panel that edits one row of tblPurchaseOrder and hosts its item grid, a PurchaseOrderItems
 * child that it tells about supplier and warehouse changes and to which it delegates item load,
 * save, clear and change checks. init loads the supplier, shipping company and warehouse lists
 * into parallel ID and name vectors, then clear blanks the form. find loads a stored order while
 * the finding flag keeps the selection listeners from overwriting loaded values. save writes the
 * header and items under one commit, and modified compares the form with the stored row. The
 * report buttons save through the parent's callback before previewing, printing, emailing or
 * exporting.
 */
package com.welrira.axiom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.NumberField;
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
import java.awt.Font;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The Purchase Order Panel
 */
class PurchaseOrder extends JPanel
{
    /**
     * Report type codes passed to preview, print, email and exportToExcel. They go unchanged to
     * Params.crystalReport.runPurchaseOrderReport and to ExportPurchaseOrderToExcel. email also
     * uses them to choose which record's stored recipients to read and which document date to set
     * to today afterwards.
     */
    public static final int reportType_PURCHASE_ORDER = 1;
    public static final int reportType_TRANSPORT_ORDER = 2;
    public static final int reportType_GOODS_IN_ADVICE = 3;

    /**
     * Host object for the callbacks. actionSave, previousRecord and nextRecord look up public
     * no-argument methods of those names on its runtime class by reflection, so any parent must
     * declare them or those calls throw NoSuchMethodException.
     */
    private Object               parent;
    /**
     * Owner for the error, confirmation and save dialogs raised here; also passed to
     * PurchaseOrderItems and ExportPurchaseOrderToExcel.
     */
    private JFrame               parentFrame;
    /**
     * When false, the previous and next buttons are not added to the layout, but clear and
     * find(long, ...) still set their enabled state.
     */
    private boolean              showNavigation;
    /**
     * Database ID of the order on screen, 0 after clear. find(long, ...) sets it before loading.
     * When no row with this ID exists, save replaces it with a newly generated ID. It is the key
     * for later queries, reports, the item save and the reflective navigation.
     */
    private long                 purchaseOrderID;
    private JButton              previous                       = new JButton(Images.upIcon);
    private JButton              next                           = new JButton(Images.downIcon);
    /**
     * Order number text. add fills it from createPurchaseOrderNumber, checkMand rejects it when
     * empty, and email builds the PDF file name and the subject line from it.
     */
    private FormattedTextField   purchaseOrderNumber            = new FormattedTextField(8);
    /**
     * The three name pickers start with empty lists. getSuppliers, getShippingCompanies and
     * getWarehouses give them lists whose index 0 is a blank entry with ID 0. checkMand and
     * getTransportCost treat that index as nothing selected.
     */
    private AutoCompleteComboBox supplierName                   = new AutoCompleteComboBox(new Vector<String>());
    private AutoCompleteComboBox shippingCompanyName            = new AutoCompleteComboBox(new Vector<String>());
    private AutoCompleteComboBox warehouseName                  = new AutoCompleteComboBox(new Vector<String>());
    private TextField            warehouseReference             = new TextField(12);
    private JDateChooser         placedWithSupplierDate         = new JDateChooser();
    private JDateChooser         collectedByShippingCoDate      = new JDateChooser();
    private JDateChooser         expectedDeliveryDate           = new JDateChooser();
    private JDateChooser         deliveredToWarehouseDate       = new JDateChooser();
    private JDateChooser         landedAtWarehouseDate          = new JDateChooser();
    private TextField            AADNumber                      = new TextField(10);
    /**
     * Amounts in the counterparty's own currency. The item total is read-only and set through
     * setTotalAmount. Pallet cost is typed. Transport cost is typed or filled by getTransportCost.
     * Each amount has a GBP partner that is recomputed when the amount or its exchange rate loses
     * focus.
     */
    private AmountField          totalItemCost                  = new AmountField(6);
    private AmountField          palletCost                     = new AmountField(6);
    private AmountField          transportCost                  = new AmountField(6);
    /**
     * Currency code labels next to the three amounts. setSupplier sets the item and pallet labels,
     * and setShippingCompany sets the transport label, to two spaces plus the code, or to blank
     * when there is no currency. The GBP conversion compares each label's trimmed text with the
     * trimmed " GBP" label to decide whether to copy the amount or multiply it.
     */
    private JLabel               totalItemCostCcy               = new JLabel("");
    private JLabel               palletCostCcy                  = new JLabel("");
    private JLabel               transportCostCcy               = new JLabel("");
    /**
     * Currency symbols that match those labels, read through getItemCostCcySymbol and its
     * siblings. They are empty after clear and when the counterparty has no currency.
     */
    private String               totalItemCostCcySymbol         = "";
    private String               palletCostCcySymbol            = "";
    private String               transportCostCcySymbol         = "";
    /**
     * Read-only GBP equivalents. Each is a copy of its source amount when the label reads GBP.
     * Otherwise it is the source times the supplier rate (item total, pallet cost) or the shipping
     * company rate (transport cost). Example: a pallet cost of 200.00 at rate 1.25 shows 250.00.
     */
    private AmountField          totalItemCostGBP               = new AmountField(6);
    private AmountField          palletCostGBP                  = new AmountField(6);
    private AmountField          transportCostGBP               = new AmountField(6);
    private JLabel               totalItemCostCcyGBP            = new JLabel(" GBP");
    private JLabel               palletCostCcyGBP               = new JLabel(" GBP");
    private JLabel               transportCostCcyGBP            = new JLabel(" GBP");
    /**
     * Read-only totals for weight, case count and pallet count, set through setTotalWeight,
     * setTotalNumCases and setTotalNumPallets. getTransportCost multiplies by the pallet count for
     * container type 4.
     */
    private AmountField          totalItemWeight                = new AmountField(6);
    private NumberField          totalNumCases                  = new NumberField(6);
    private NumberField          totalNumPallets                = new NumberField(6);
    /**
     * Container picker over ShippingCompanyCosts.containerTypes. The selected index itself is
     * stored as ContainerType and used as a key in the shipping cost lookup, so the array order
     * fixes what a stored value means. getTransportCost ignores index 0.
     */
    private JComboBox            containerType                  = new JComboBox(ShippingCompanyCosts.containerTypes);
    /**
     * Multipliers that convert the counterparty's currency to GBP. setSupplier and
     * setShippingCompany lock them at 1.0 for a GBP currency and otherwise fetch the latest stored
     * rate. add locks both until a currency other than GBP unlocks them.
     */
    private AmountField          supplierCurrencyExchangeRate   = new AmountField(6);
    private AmountField          shippingCoCurrencyExchangeRate = new AmountField(6);
    /**
     * Invoice number and date for the supplier and for transport. save passes the supplier pair on
     * to items.updateProductTransactions as well as storing it.
     */
    private TextField            supplierInvoiceNumber          = new TextField(12);
    private JDateChooser         supplierInvoiceDate            = new JDateChooser();
    private TextField            transportInvoiceNumber         = new TextField(12);
    private JDateChooser         transportInvoiceDate           = new JDateChooser();
    /**
     * Stored as 'T' or 'F'. setSupplier copies the supplier's default into it when a supplier is
     * picked by hand, but not while find is loading a stored order.
     */
    private JCheckBox            dutyPaid                       = new JCheckBox(" Duty paid", false);
    /**
     * The three notes areas shown under the Logistic, Supplier and Transport tabs. setSupplier
     * overwrites supplierNotes with the supplier's own notes when a supplier is picked by hand.
     */
    private TextArea             notes                          = new TextArea(2, 1);
    private TextArea             supplierNotes                  = new TextArea(2, 1);
    private TextArea             transportNotes                 = new TextArea(2, 1);
    /**
     * Document dates for the purchase order, transport order and goods in advice blocks. After
     * email runs, it sets the matching one to today. The order date is also the first choice of
     * effective date for the exchange rate lookups.
     */
    private JDateChooser         orderDate                      = new JDateChooser();
    private JButton              previewPurchaseOrder           = new JButton(Images.previewIcon);
    private JButton              printPurchaseOrder             = new JButton(Images.printIcon);
    private JButton              emailPurchaseOrder             = new JButton(Images.emailIcon);
    private JButton              exportPurchaseOrderToExcel     = new JButton(Images.excelIcon);
    private JDateChooser         transportDate                  = new JDateChooser();
    private JButton              previewTransportOrder          = new JButton(Images.previewIcon);
    private JButton              printTransportOrder            = new JButton(Images.printIcon);
    private JButton              emailTransportOrder            = new JButton(Images.emailIcon);
    private JButton              exportTransportOrderToExcel    = new JButton(Images.excelIcon);
    private JDateChooser         goodsInDate                    = new JDateChooser();
    private JButton              previewGoodsInAdvice           = new JButton(Images.previewIcon);
    private JButton              printGoodsInAdvice             = new JButton(Images.printIcon);
    private JButton              emailGoodsInAdvice             = new JButton(Images.emailIcon);
    private JButton              exportGoodsInAdviceToExcel     = new JButton(Images.excelIcon);
    /**
     * Item grid for this order, built in the constructor with this panel as its owner. init,
     * clear, find, save, modified and addKeyListener all call through to it so the header and the
     * items stay together.
     */
    private PurchaseOrderItems   items;
    /**
     * True only while find() runs, and reset in its finally block. The selection listeners still
     * record each new index but skip setSupplier, setShippingCompany and getTransportCost.
     * setSupplier and setShippingCompany skip the duty paid, notes and rate lookups. As a result,
     * loaded values are not replaced by supplier or shipping company defaults.
     */
    private boolean              finding                        = false;
    /**
     * True once find has loaded a row or save has succeeded. modified reads the stored row for
     * comparison only when this is true; otherwise it compares the form with blank and zero
     * defaults.
     */
    private boolean              foundPurchaseOrder             = false;
    /**
     * Both delete buttons are enabled in init according to Params.deleteRecordsEnabled.
     * deleteItemButton is wired to items.delete in setupItemsPanel.
     */
    private JButton              deleteIncidentButton           = new JButton(Images.deleteIcon);
    private JButton              deleteItemButton               = new JButton(Images.deleteIcon);
    /**
     * Starts disabled in setupItemsPanel. setChangeRotationButtonEnabled is the only place that
     * turns it on or off afterwards.
     */
    private JButton              changeRotationButton           = new JButton("Change Rotation");
    /**
     * Parallel lists filled by getSuppliers, getShippingCompanies and getWarehouses. Position i of
     * an ID vector belongs to position i of the matching name vector, and position 0 is ID 0 with
     * an empty name. The name and ID lookups translate between combo box selections and database
     * IDs through these lists.
     */
    private Vector<Integer>      supplierIDs                    = new Vector<Integer>();
    private Vector<String>       supplierNames                  = new Vector<String>();
    private Vector<Integer>      shippingCompanyIDs             = new Vector<Integer>();
    private Vector<String>       shippingCompanyNames           = new Vector<String>();
    private Vector<Integer>      warehouseIDs                   = new Vector<Integer>();
    private Vector<String>       warehouseNames                 = new Vector<String>();
    /**
     * Last index each picker's listeners have handled. A selection change can fire both the action
     * listener and the item listener. Whichever runs first stores the new index, so the other sees
     * no change and the reload work runs once per change.
     */
    private int                  currentSupplierIndex           = 0;
    private int                  currentShippingCompanyIndex    = 0;
    private int                  currentWarehouseIndex          = 0;
    private int                  currentContainerTypeIndex      = 0;

    /**
     * Constructor
     *
     * @param parent           The parent object
     * @param parentFrame      The parent frame
     * @param showNavigation   Show the navigation buttons?
     */
    PurchaseOrder(Object parent, JFrame parentFrame, boolean showNavigation)
    {
        this.parent         = parent;
        this.parentFrame    = parentFrame;
        this.showNavigation = showNavigation;

        // The item grid must exist before setupPanel runs, because setupPanel places it in the
        // layout and wires buttons that call it.
        items = new PurchaseOrderItems(this, this.parentFrame);

        setupPanel();
    }

    /**
     * Setup the panel
     */
    private void setupPanel()
    {
        // A fixed 22 by 22 size keeps the icon buttons square inside the FlowLayout.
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
                        // Unsaved edits prompt first. Yes saves through the parent and then moves.
                        // No moves and drops the edits. Cancel or closing the dialog stays on the
                        // record. If the save throws, the move is skipped and the error message is
                        // shown.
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

        // Same save prompt and error handling as the previous button, moving to the next record
        // instead.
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

        // The pickers take typed text with autocompletion. The listeners below react to the
        // resulting selection index, not to the typed text.
        supplierName.setEditable(true);
        supplierName.setBackground(Color.white);
        supplierName.setStrict(true);

        supplierName.addActionListener(

            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Only a real change of index is handled; see currentSupplierIndex for why
                    // both listeners share that value.
                    if (supplierName.getSelectedIndex() != currentSupplierIndex)
                    {
                        currentSupplierIndex = supplierName.getSelectedIndex();

                        // While find() is loading, setSupplier is skipped here because find calls
                        // it itself once every field is set.
                        if (!finding)
                        {
                            try
                            {
                                setSupplier();
                            }
                            catch(Exception ex)
                            {
                                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }

                        // The item grid hears about the new supplier even during find(), so its
                        // supplier-dependent state follows the loaded order.
                        try
                        {
                            items.setSupplier();
                        }
                        catch(Exception ex)
                        {
                            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        );

        supplierName.addItemListener(

            new ItemListener()
            {
                // Mirrors the action listener for selections made from the popup. Only SELECTED
                // events count, because a change also produces a DESELECTED event for the old
                // item.
                public void itemStateChanged(ItemEvent ie)
                {
                    if (ie.getStateChange() == ItemEvent.SELECTED)
                    {
                        if (supplierName.getSelectedIndex() != currentSupplierIndex)
                        {
                            currentSupplierIndex = supplierName.getSelectedIndex();

                            if (!finding)
                            {
                                try
                                {
                                    setSupplier();
                                }
                                catch(Exception ex)
                                {
                                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                                }
                            }

                            try
                            {
                                items.setSupplier();
                            }
                            catch(Exception ex)
                            {
                                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            }
        );

        shippingCompanyName.setEditable(true);
        shippingCompanyName.setBackground(Color.white);
        shippingCompanyName.setStrict(true);

        shippingCompanyName.addActionListener(

            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // The transport currency label, symbol and shipping rate follow the shipping
                    // company. As with the supplier, this step is skipped while find() is loading.
                    if (shippingCompanyName.getSelectedIndex() != currentShippingCompanyIndex)
                    {
                        currentShippingCompanyIndex = shippingCompanyName.getSelectedIndex();

                        if (!finding)
                        {
                            try
                            {
                                setShippingCompany();
                            }
                            catch(Exception ex)
                            {
                                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            }
        );

        shippingCompanyName.addItemListener(

            new ItemListener()
            {
                public void itemStateChanged(ItemEvent ie)
                {
                    if (ie.getStateChange() == ItemEvent.SELECTED)
                    {
                        if (shippingCompanyName.getSelectedIndex() != currentShippingCompanyIndex)
                        {
                            currentShippingCompanyIndex = shippingCompanyName.getSelectedIndex();

                            if (!finding)
                            {
                                try
                                {
                                    setShippingCompany();
                                }
                                catch(Exception ex)
                                {
                                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                    }
                }
            }
        );

        warehouseName.setEditable(true);
        warehouseName.setBackground(Color.white);
        warehouseName.setStrict(true);

        warehouseName.addActionListener(

            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // A warehouse change reaches only the item grid. There is no finding check, so
                    // the grid also hears about the warehouse that find() selects.
                    if (warehouseName.getSelectedIndex() != currentWarehouseIndex)
                    {
                        currentWarehouseIndex = warehouseName.getSelectedIndex();

                        try
                        {
                            items.setWarehouse();
                        }
                        catch(Exception ex)
                        {
                            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        );

        warehouseName.addItemListener(

            new ItemListener()
            {
                public void itemStateChanged(ItemEvent ie)
                {
                    if (ie.getStateChange() == ItemEvent.SELECTED)
                    {
                        if (warehouseName.getSelectedIndex() != currentWarehouseIndex)
                        {
                            currentWarehouseIndex = warehouseName.getSelectedIndex();

                            try
                            {
                                items.setWarehouse();
                            }
                            catch(Exception ex)
                            {
                                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            }
        );

        warehouseReference.setBackground(Color.white);

        // Previous and next sit in their own right-aligned panel, which is appended to the number
        // and supplier row only when showNavigation is set.
        JPanel navigationPanel = new JPanel();
        navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        navigationPanel.add(previous);
        navigationPanel.add(next);
        navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        // The header is built as alternating caption rows and field rows stacked in a vertical
        // Box. The runs of spaces inside the captions push each later caption over its field.
        JPanel row0Panel = new JPanel();
        row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // Labels get a leading space and the grids use other gaps when Params.opSystem is OS_MAC and
        // Params.applicationLF is MAC_LF. The same test appears at every label and field grid in this
        // class. Changing one grid's gaps without its partner's misaligns the labels and fields.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
            row0Panel.add(new JLabel(" Number:"));
            row0Panel.add(new JLabel("                Supplier:"));
        }
        else
        {
            row0Panel.add(new JLabel("Number:"));
            row0Panel.add(new JLabel("                Supplier:"));
        }

        row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row1Panel = new JPanel();
        row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row1Panel.add(purchaseOrderNumber);
        row1Panel.add(supplierName);

        if (showNavigation)
            row1Panel.add(navigationPanel);

        JPanel row2Panel = new JPanel();
        row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            row2Panel.add(new JLabel(" Shipping company:"));
        else
            row2Panel.add(new JLabel("Shipping company:"));

        row2Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row3Panel = new JPanel();
        row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row3Panel.add(shippingCompanyName);
        row3Panel.add(new JLabel("     "));
        row3Panel.add(dutyPaid);

        JPanel row4Panel = new JPanel();
        row4Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
        {
            row4Panel.add(new JLabel(" Warehouse:"));
            // The filler widths differ between the two branches so that "Reference:" sits above
            // the reference field under either look and feel.
            row4Panel.add(new JLabel("                                                                  "));
            row4Panel.add(new JLabel("Reference:"));
        }
        else
        {
            row4Panel.add(new JLabel("Warehouse:"));
            row4Panel.add(new JLabel("                                                                                      "));
            row4Panel.add(new JLabel("Reference:"));
        }

        row4Panel.setBorder(new EmptyBorder(0, 5, 0, 5));

        JPanel row5Panel = new JPanel();
        row5Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row5Panel.add(warehouseName);
        row5Panel.add(new JLabel("     "));
        row5Panel.add(warehouseReference);

        // Struts of 2 pixels separate a caption from its field, and struts of 5 pixels separate
        // one caption and field pair from the next.
        Box titleBox1 = Box.createVerticalBox();
        titleBox1.add(row0Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row1Panel);
        titleBox1.add(Box.createVerticalStrut(5));
        titleBox1.add(row2Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row3Panel);
        titleBox1.add(Box.createVerticalStrut(5));
        titleBox1.add(row4Panel);
        titleBox1.add(Box.createVerticalStrut(2));
        titleBox1.add(row5Panel);
        titleBox1.add(Box.createVerticalStrut(5));

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titlePanel.add(titleBox1);

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout());
        detailsPanel.add(titlePanel, BorderLayout.NORTH);

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(detailsPanel, BorderLayout.NORTH);
        topPanel.add(setupDetailsPanel(), BorderLayout.CENTER);

        // The header and details go north at their preferred height and the items panel takes the
        // centre, so only the item grid grows when the window is resized.
        setLayout(new BorderLayout(0, 10));
        add(topPanel, BorderLayout.NORTH);
        add(setupItemsPanel(), BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    /**
     * Setup the details panel
     * @return The details panel
     */
    private JPanel setupDetailsPanel()
    {
        // Each date chooser's calendar popup gets a null button and a today button, so a date can
        // be cleared back to null as well as set.
        placedWithSupplierDate.getJCalendar().setNullDateButtonVisible(true);
        placedWithSupplierDate.getJCalendar().setTodayButtonVisible(true);
        placedWithSupplierDate.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)placedWithSupplierDate.getDateEditor()).addFocusListener(

            new FocusAdapter()
            {
                // When focus leaves the typed text, the text is parsed again with Params.getDate
                // and written back, so the chooser's date matches what was typed. On a parse
                // failure the error is shown and focus returns to the field until the text is
                // corrected.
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

        collectedByShippingCoDate.getJCalendar().setNullDateButtonVisible(true);
        collectedByShippingCoDate.getJCalendar().setTodayButtonVisible(true);
        collectedByShippingCoDate.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)collectedByShippingCoDate.getDateEditor()).addFocusListener(

            new FocusAdapter()
            {
                // Same reparse on focus loss as the placed date; an unparsable entry keeps focus
                // in this field.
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

        expectedDeliveryDate.getJCalendar().setNullDateButtonVisible(true);
        expectedDeliveryDate.getJCalendar().setTodayButtonVisible(true);
        expectedDeliveryDate.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)expectedDeliveryDate.getDateEditor()).addFocusListener(

            new FocusAdapter()
            {
                // Same reparse on focus loss for the expected delivery date.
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

        deliveredToWarehouseDate.getJCalendar().setNullDateButtonVisible(true);
        deliveredToWarehouseDate.getJCalendar().setTodayButtonVisible(true);
        deliveredToWarehouseDate.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)deliveredToWarehouseDate.getDateEditor()).addFocusListener(

            new FocusAdapter()
            {
                // Same reparse on focus loss for the delivered date, which getDelivered reads.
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

        landedAtWarehouseDate.getJCalendar().setNullDateButtonVisible(true);
        landedAtWarehouseDate.getJCalendar().setTodayButtonVisible(true);
        landedAtWarehouseDate.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)landedAtWarehouseDate.getDateEditor()).addFocusListener(

            new FocusAdapter()
            {
                // Same reparse on focus loss for the landed date, which save also passes to
                // items.save.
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

        // The totals are read-only and greyed with Params.noEditColour because their values arrive
        // through setTotalAmount, setTotalWeight, setTotalNumCases and setTotalNumPallets.
        totalItemCost.setEditable(false);
        totalItemCost.setBackground(Params.noEditColour);

        totalItemWeight.setEditable(false);
        totalItemWeight.setBackground(Params.noEditColour);

        totalNumCases.setEditable(false);
        totalNumCases.setBackground(Params.noEditColour);
        totalNumCases.setHorizontalAlignment(JTextField.RIGHT);

        totalNumPallets.setEditable(false);
        totalNumPallets.setBackground(Params.noEditColour);
        totalNumPallets.setHorizontalAlignment(JTextField.RIGHT);

        // The container box is not editable, so its index comes from the fixed list.
        containerType.setEditable(false);
        containerType.setBackground(Color.white);
        containerType.setFont(containerType.getFont().deriveFont(Font.PLAIN));
        containerType.setPreferredSize(new Dimension(70, 20));

        containerType.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Choosing a different container type, when not loading, repeats the shipping
                    // cost lookup, which may replace the transport cost. During find the stored
                    // cost is kept.
                    if (containerType.getSelectedIndex() != currentContainerTypeIndex)
                    {
                        currentContainerTypeIndex = containerType.getSelectedIndex();

                        if (!finding)
                        {
                            try
                            {
                                getTransportCost();
                            }
                            catch(Exception ex)
                            {
                                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            }
        );

        notes.setWrapStyleWord(true);
        notes.setLineWrap(true);

        supplierNotes.setWrapStyleWord(true);
        supplierNotes.setLineWrap(true);

        transportNotes.setWrapStyleWord(true);
        transportNotes.setLineWrap(true);

        // Leaving the pallet cost refreshes its GBP value at the supplier rate, because
        // setSupplier labels the pallet cost with the supplier's currency. Example: 80.00 at rate
        // 1.10 gives 88.00; with a GBP label it is copied as 80.00.
        palletCost.addFocusListener(

            new FocusAdapter()
            {
                public void focusLost(FocusEvent fe)
                {
                    if (palletCostCcy.getText().trim().equals(palletCostCcyGBP.getText().trim()))
                        palletCostGBP.setAmount(palletCost.getAmount());
                    else
                        palletCostGBP.setAmount(palletCost.getAmount() * supplierCurrencyExchangeRate.getAmount());
                }
            }
        );

        // Transport cost converts with the shipping company rate instead, which matches the
        // currency label setShippingCompany puts on it. Example: 300.00 at 0.90 gives 270.00.
        transportCost.addFocusListener(

            new FocusAdapter()
            {
                public void focusLost(FocusEvent fe)
                {
                    if (transportCostCcy.getText().trim().equals(transportCostCcyGBP.getText().trim()))
                        transportCostGBP.setAmount(transportCost.getAmount());
                    else
                        transportCostGBP.setAmount(transportCost.getAmount() * shippingCoCurrencyExchangeRate.getAmount());
                }
            }
        );

        // The GBP values are only computed, never typed.
        totalItemCostGBP.setEditable(false);
        palletCostGBP.setEditable(false);
        transportCostGBP.setEditable(false);

        totalItemCostGBP.setBackground(Params.noEditColour);
        palletCostGBP.setBackground(Params.noEditColour);
        transportCostGBP.setBackground(Params.noEditColour);

        // Each field sits in its own left-aligned FlowLayout panel so that the GridLayout cell
        // does not stretch it to the width of the cell.
        JPanel placedWithSupplierDatePanel = new JPanel();
        placedWithSupplierDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        placedWithSupplierDatePanel.add(placedWithSupplierDate);

        JPanel collectedByShippingCoDatePanel = new JPanel();
        collectedByShippingCoDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        collectedByShippingCoDatePanel.add(collectedByShippingCoDate);

        JPanel expectedDeliveryDatePanel = new JPanel();
        expectedDeliveryDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        expectedDeliveryDatePanel.add(expectedDeliveryDate);

        JPanel deliveredToWarehouseDatePanel = new JPanel();
        deliveredToWarehouseDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        deliveredToWarehouseDatePanel.add(deliveredToWarehouseDate);

        JPanel landedAtWarehouseDatePanel = new JPanel();
        landedAtWarehouseDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        landedAtWarehouseDatePanel.add(landedAtWarehouseDate);

        JPanel AADNumberPanel = new JPanel();
        AADNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        AADNumberPanel.add(AADNumber);


        JPanel totalItemCostPanel = new JPanel();
        totalItemCostPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        totalItemCostPanel.add(totalItemCost);
        totalItemCostPanel.add(totalItemCostCcy);

        JPanel palletCostPanel = new JPanel();
        palletCostPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        palletCostPanel.add(palletCost);
        palletCostPanel.add(palletCostCcy);

        JPanel transportCostPanel = new JPanel();
        transportCostPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        transportCostPanel.add(transportCost);
        transportCostPanel.add(transportCostCcy);

        JPanel totalWeightPanel = new JPanel();
        totalWeightPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        totalWeightPanel.add(totalItemWeight);
        totalWeightPanel.add(new JLabel("  (Kg)"));

        JPanel totalNumCasesPanel = new JPanel();
        totalNumCasesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        totalNumCasesPanel.add(totalNumCases);

        JPanel totalNumPalletsPanel = new JPanel();
        totalNumPalletsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        totalNumPalletsPanel.add(totalNumPallets);

        JPanel containerTypePanel = new JPanel();
        containerTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        containerTypePanel.add(containerType);

        JPanel totalItemCostGBPPanel = new JPanel();
        totalItemCostGBPPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        totalItemCostGBPPanel.add(totalItemCostGBP);
        totalItemCostGBPPanel.add(totalItemCostCcyGBP);

        JPanel palletCostGBPPanel = new JPanel();
        palletCostGBPPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        palletCostGBPPanel.add(palletCostGBP);
        palletCostGBPPanel.add(palletCostCcyGBP);

        JPanel transportCostGBPPanel = new JPanel();
        transportCostGBPPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        transportCostGBPPanel.add(transportCostGBP);
        transportCostGBPPanel.add(transportCostCcyGBP);


        // Captions and fields are two side-by-side GridLayouts with equal row counts. The
        // different vertical gaps make up for the different heights of labels and input fields, so
        // each caption stays level with its field.
        JPanel labelsPanel1 = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            labelsPanel1.setLayout(new GridLayout(6, 0, 0, 10));
        else
            labelsPanel1.setLayout(new GridLayout(6, 0, 0, 7));

        labelsPanel1.add(new JLabel("Placed date: "));
        labelsPanel1.add(new JLabel("Collected date: "));
        labelsPanel1.add(new JLabel("Expected delivery date: "));
        labelsPanel1.add(new JLabel("Delivered date: "));
        labelsPanel1.add(new JLabel("Landed date: "));
        labelsPanel1.add(new JLabel("AAD number: "));


        JPanel fieldsPanel1 = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            fieldsPanel1.setLayout(new GridLayout(6, 0, 0, 0));
        else
            fieldsPanel1.setLayout(new GridLayout(6, 0, 0, 3));

        fieldsPanel1.add(placedWithSupplierDatePanel);
        fieldsPanel1.add(collectedByShippingCoDatePanel);
        fieldsPanel1.add(expectedDeliveryDatePanel);
        fieldsPanel1.add(deliveredToWarehouseDatePanel);
        fieldsPanel1.add(landedAtWarehouseDatePanel);
        fieldsPanel1.add(AADNumberPanel);

        JPanel labelsPanel2 = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            labelsPanel2.setLayout(new GridLayout(3, 0, 0, 10));
        else
            labelsPanel2.setLayout(new GridLayout(3, 0, 0, 7));

        labelsPanel2.add(new JLabel("Total item cost: "));
        labelsPanel2.add(new JLabel("Additional cost: "));
        labelsPanel2.add(new JLabel("Transport cost: "));
        // The right padding of 42 here, and 35 on the weight block, widens the shorter caption
        // columns so the field columns of the stacked blocks start at similar positions.
        labelsPanel2.setBorder(new EmptyBorder(0, 0, 0, 42));

        JPanel fieldsPanel2 = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            fieldsPanel2.setLayout(new GridLayout(3, 0, 0, 0));
        else
            fieldsPanel2.setLayout(new GridLayout(3, 0, 0, 3));

        fieldsPanel2.add(totalItemCostPanel);
        fieldsPanel2.add(palletCostPanel);
        fieldsPanel2.add(transportCostPanel);

        JPanel labelsPanel3 = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            labelsPanel3.setLayout(new GridLayout(4, 0, 0, 10));
        else
            labelsPanel3.setLayout(new GridLayout(4, 0, 0, 7));

        labelsPanel3.add(new JLabel("Total weight: "));
        labelsPanel3.add(new JLabel("Total no. cases: "));
        labelsPanel3.add(new JLabel("Total no. pallets: "));
        labelsPanel3.add(new JLabel("Container type: "));
        labelsPanel3.setBorder(new EmptyBorder(0, 0, 0, 35));

        JPanel fieldsPanel3 = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            fieldsPanel3.setLayout(new GridLayout(4, 0, 0, 0));
        else
            fieldsPanel3.setLayout(new GridLayout(4, 0, 0, 3));

        fieldsPanel3.add(totalWeightPanel);
        fieldsPanel3.add(totalNumCasesPanel);
        fieldsPanel3.add(totalNumPalletsPanel);
        fieldsPanel3.add(containerTypePanel);

        JPanel labelsPanel4 = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            labelsPanel4.setLayout(new GridLayout(3, 0, 0, 10));
        else
            labelsPanel4.setLayout(new GridLayout(3, 0, 0, 7));

        labelsPanel4.add(new JLabel("Total item cost: "));
        labelsPanel4.add(new JLabel("Additional cost: "));
        labelsPanel4.add(new JLabel("Transport cost: "));
        labelsPanel4.setBorder(new EmptyBorder(0, 0, 0, 42));

        JPanel fieldsPanel4 = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            fieldsPanel4.setLayout(new GridLayout(3, 0, 0, 0));
        else
            fieldsPanel4.setLayout(new GridLayout(3, 0, 0, 3));

        fieldsPanel4.add(totalItemCostGBPPanel);
        fieldsPanel4.add(palletCostGBPPanel);
        fieldsPanel4.add(transportCostGBPPanel);


        // The four caption and field blocks are stacked in two pairs: dates with own-currency
        // costs on top, and weights with GBP costs below. The bottom margin of 10 separates the
        // blocks.
        JPanel purchaseOrderDetailsPanel1 = new JPanel();
        purchaseOrderDetailsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        purchaseOrderDetailsPanel1.add(labelsPanel1);
        purchaseOrderDetailsPanel1.add(fieldsPanel1);
        purchaseOrderDetailsPanel1.setBorder(new EmptyBorder(0, 0, 10, 0));

        JPanel purchaseOrderDetailsPanel2 = new JPanel();
        purchaseOrderDetailsPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        purchaseOrderDetailsPanel2.add(labelsPanel2);
        purchaseOrderDetailsPanel2.add(fieldsPanel2);
        purchaseOrderDetailsPanel2.setBorder(new EmptyBorder(0, 0, 10, 0));

        JPanel purchaseOrderDetailsPanel3 = new JPanel();
        purchaseOrderDetailsPanel3.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        purchaseOrderDetailsPanel3.add(labelsPanel3);
        purchaseOrderDetailsPanel3.add(fieldsPanel3);
        purchaseOrderDetailsPanel3.setBorder(new EmptyBorder(0, 0, 10, 0));

        JPanel purchaseOrderDetailsPanel4 = new JPanel();
        purchaseOrderDetailsPanel4.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        purchaseOrderDetailsPanel4.add(labelsPanel4);
        purchaseOrderDetailsPanel4.add(fieldsPanel4);

        JPanel purchaseOrderDetailsTopPanel = new JPanel();
        purchaseOrderDetailsTopPanel.setLayout(new BorderLayout(0, 0));
        purchaseOrderDetailsTopPanel.add(purchaseOrderDetailsPanel1, BorderLayout.NORTH);
        purchaseOrderDetailsTopPanel.add(purchaseOrderDetailsPanel2, BorderLayout.SOUTH);

        JPanel purchaseOrderDetailsBottomPanel = new JPanel();
        purchaseOrderDetailsBottomPanel.setLayout(new BorderLayout(0, 0));
        purchaseOrderDetailsBottomPanel.add(purchaseOrderDetailsPanel3, BorderLayout.NORTH);
        purchaseOrderDetailsBottomPanel.add(purchaseOrderDetailsPanel4, BorderLayout.SOUTH);

        JPanel purchaseOrderDetailsPanel = new JPanel();
        purchaseOrderDetailsPanel.setLayout(new BorderLayout(0, 0));
        purchaseOrderDetailsPanel.add(purchaseOrderDetailsTopPanel, BorderLayout.NORTH);
        purchaseOrderDetailsPanel.add(purchaseOrderDetailsBottomPanel, BorderLayout.SOUTH);

        JPanel notesPanel = new JPanel();
        notesPanel.setLayout(new BorderLayout(0, 0));
        notesPanel.add(new JScrollPane(notes), BorderLayout.CENTER);
        notesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        JPanel supplierNotesPanel = new JPanel();
        supplierNotesPanel.setLayout(new BorderLayout(0, 0));
        supplierNotesPanel.add(new JScrollPane(supplierNotes), BorderLayout.CENTER);
        supplierNotesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        JPanel transportNotesPanel = new JPanel();
        transportNotesPanel.setLayout(new BorderLayout(0, 0));
        transportNotesPanel.add(new JScrollPane(transportNotes), BorderLayout.CENTER);
        transportNotesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        // The three notes areas share one tabbed pane. The Supplier tab shows supplierNotes,
        // Logistic shows notes, and Transport shows transportNotes.
        JTabbedPane notesPane = new JTabbedPane();
        notesPane.add("Supplier", supplierNotesPanel);
        notesPane.add("Logistic", notesPanel);
        notesPane.add("Transport", transportNotesPanel);

        TitledBorder notesBorder = new TitledBorder(" Notes ");
        notesBorder.setTitleColor(Params.titleColour);
        notesBorder.setTitleFont(Params.titleFont);

        JPanel notePanel = new JPanel();
        notePanel.setLayout(new BorderLayout(0, 0));
        notePanel.add(notesPane, BorderLayout.CENTER);
        notePanel.setBorder(new CompoundBorder(notesBorder, new EmptyBorder(5, 5, 5, 5)));

        JPanel rightTopTopPanel = new JPanel();
        rightTopTopPanel.setLayout(new BorderLayout(0, 0));
        rightTopTopPanel.add(setupExchangeRatesPanel(), BorderLayout.WEST);

        rightTopTopPanel.add(setupInvoicePanel(), BorderLayout.EAST);

        JPanel rightTopPanel = new JPanel();
        rightTopPanel.setLayout(new BorderLayout(0, 10));
        rightTopPanel.add(rightTopTopPanel, BorderLayout.NORTH);
        rightTopPanel.add(notePanel, BorderLayout.CENTER);

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout(0, 0));
        rightPanel.add(rightTopPanel, BorderLayout.CENTER);

        // The three report blocks share a GridLayout column of equal-height cells, 30 pixels
        // apart.
        JPanel orderPanel = new JPanel();
        orderPanel.setLayout(new GridLayout(3, 0, 0, 30));
        orderPanel.add(purchaseOrderPanel());
        orderPanel.add(transportOrderPanel());
        orderPanel.add(goodsInAdvicePanel());
        orderPanel.setBorder(new EmptyBorder(0, 15, 0, 15));

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout(0, 0));
        leftPanel.add(purchaseOrderDetailsPanel, BorderLayout.WEST);
        leftPanel.add(orderPanel, BorderLayout.EAST);

        // The left side holds the detail grids and the report blocks at their preferred width. The
        // exchange rates, invoices and notes take the remaining width.
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BorderLayout(10, 0));
        detailsPanel.add(leftPanel, BorderLayout.WEST);
        detailsPanel.add(rightPanel, BorderLayout.CENTER);
        detailsPanel.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(5, 5, 5, 5)));

        return detailsPanel;
    }

    /**
     * Setup the purchase order panel for printing/emailing/exporting the purchase order to Excel
     * @return The purchase order panel
     */
    private JPanel purchaseOrderPanel()
    {
        // The order date chooser has the same null and today buttons and the same reparse on focus
        // loss as the detail dates.
        orderDate.getJCalendar().setNullDateButtonVisible(true);
        orderDate.getJCalendar().setTodayButtonVisible(true);
        orderDate.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)orderDate.getDateEditor()).addFocusListener(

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

        previewPurchaseOrder.setPreferredSize(new Dimension(21, 21));
        previewPurchaseOrder.setToolTipText("Preview the purchase order");

        previewPurchaseOrder.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        // Each report button first saves through the parent callback, so the
                        // report is built from the stored row under purchaseOrderID. If the save
                        // throws, the report step does not run and the message is shown.
                        actionSave();
                        preview(reportType_PURCHASE_ORDER);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        printPurchaseOrder.setPreferredSize(new Dimension(21, 21));
        printPurchaseOrder.setToolTipText("Print the purchase order");

        printPurchaseOrder.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        // Same save-then-run sequence as preview, calling print for the purchase
                        // order.
                        actionSave();
                        print(reportType_PURCHASE_ORDER);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        emailPurchaseOrder.setPreferredSize(new Dimension(21, 21));
        emailPurchaseOrder.setToolTipText("Email the purchase order to the supplier");

        emailPurchaseOrder.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        // Same save-then-run sequence, sending the purchase order to the
                        // supplier's stored recipients.
                        actionSave();
                        email(reportType_PURCHASE_ORDER);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        exportPurchaseOrderToExcel.setPreferredSize(new Dimension(21, 21));
        exportPurchaseOrderToExcel.setToolTipText("Export the purchase order to Excel");

        exportPurchaseOrderToExcel.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        // Same save-then-run sequence, writing and opening the export file.
                        actionSave();
                        exportToExcel(reportType_PURCHASE_ORDER);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        // Each report block is a date row above a centred row of the four icon buttons.
        JPanel datePanel = new JPanel();
        datePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        datePanel.add(new JLabel("Date: "));
        datePanel.add(orderDate);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        buttonPanel.add(previewPurchaseOrder);
        buttonPanel.add(printPurchaseOrder);
        buttonPanel.add(emailPurchaseOrder);
        buttonPanel.add(exportPurchaseOrderToExcel);

        JPanel purchaseOrderPanel = new JPanel();
        purchaseOrderPanel.setLayout(new GridLayout(2, 0, 0, 10));
        purchaseOrderPanel.add(datePanel);
        purchaseOrderPanel.add(buttonPanel);

        TitledBorder purchaseOrderPanelBorder = new TitledBorder(" Purchase Order ");
        purchaseOrderPanelBorder.setTitleColor(Params.titleColour);
        purchaseOrderPanelBorder.setTitleFont(Params.titleFont);
        purchaseOrderPanel.setBorder(new CompoundBorder(purchaseOrderPanelBorder, new EmptyBorder(5, 5, 5, 5)));

        return purchaseOrderPanel;
    }

    /**
     * Setup the transport order panel for printing/emailing/exporting the transport order to Excel
     * @return The transport order panel
     */
    private JPanel transportOrderPanel()
    {
        // The transport date chooser is set up the same way as the order date.
        transportDate.getJCalendar().setNullDateButtonVisible(true);
        transportDate.getJCalendar().setTodayButtonVisible(true);
        transportDate.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)transportDate.getDateEditor()).addFocusListener(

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

        previewTransportOrder.setPreferredSize(new Dimension(21, 21));
        previewTransportOrder.setToolTipText("Preview the transport order");

        previewTransportOrder.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        // The transport order buttons follow the same save-then-run sequence as
                        // the purchase order buttons, with reportType_TRANSPORT_ORDER.
                        actionSave();
                        preview(reportType_TRANSPORT_ORDER);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        printTransportOrder.setPreferredSize(new Dimension(21, 21));
        printTransportOrder.setToolTipText("Print the transport order");

        printTransportOrder.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        actionSave();
                        print(reportType_TRANSPORT_ORDER);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        emailTransportOrder.setPreferredSize(new Dimension(21, 21));
        emailTransportOrder.setToolTipText("Email the transport order to the shipping company");

        emailTransportOrder.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        // Emails the transport order to the shipping company's stored recipients
                        // after saving.
                        actionSave();
                        email(reportType_TRANSPORT_ORDER);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        exportTransportOrderToExcel.setPreferredSize(new Dimension(21, 21));
        exportTransportOrderToExcel.setToolTipText("Export the transport order to Excel");

        exportTransportOrderToExcel.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        actionSave();
                        exportToExcel(reportType_TRANSPORT_ORDER);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        JPanel datePanel = new JPanel();
        datePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        datePanel.add(new JLabel("Date: "));
        datePanel.add(transportDate);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        buttonPanel.add(previewTransportOrder);
        buttonPanel.add(printTransportOrder);
        buttonPanel.add(emailTransportOrder);
        buttonPanel.add(exportTransportOrderToExcel);

        JPanel transportOrderPanel = new JPanel();
        transportOrderPanel.setLayout(new GridLayout(2, 0, 0, 10));
        transportOrderPanel.add(datePanel);
        transportOrderPanel.add(buttonPanel);

        TitledBorder transportOrderPanelBorder = new TitledBorder(" Transport Order ");
        transportOrderPanelBorder.setTitleColor(Params.titleColour);
        transportOrderPanelBorder.setTitleFont(Params.titleFont);
        transportOrderPanel.setBorder(new CompoundBorder(transportOrderPanelBorder, new EmptyBorder(5, 5, 5, 5)));

        return transportOrderPanel;
    }


    /**
     * Setup the goods in advice panel for printing/emailing/exporting the goods in advice to Excel
     * @return The goods in advice panel
     */
    private JPanel goodsInAdvicePanel()
    {
        // The goods in date chooser is set up the same way as the order date.
        goodsInDate.getJCalendar().setNullDateButtonVisible(true);
        goodsInDate.getJCalendar().setTodayButtonVisible(true);
        goodsInDate.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)goodsInDate.getDateEditor()).addFocusListener(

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

        previewGoodsInAdvice.setPreferredSize(new Dimension(21, 21));
        previewGoodsInAdvice.setToolTipText("Preview the goods in advice");

        previewGoodsInAdvice.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        // The goods in advice buttons follow the same save-then-run sequence, with
                        // reportType_GOODS_IN_ADVICE.
                        actionSave();
                        preview(reportType_GOODS_IN_ADVICE);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        printGoodsInAdvice.setPreferredSize(new Dimension(21, 21));
        printGoodsInAdvice.setToolTipText("Print the goods in advice");

        printGoodsInAdvice.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        actionSave();
                        print(reportType_GOODS_IN_ADVICE);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        emailGoodsInAdvice.setPreferredSize(new Dimension(21, 21));
        emailGoodsInAdvice.setToolTipText("Email the goods in advice to the warehouse");

        emailGoodsInAdvice.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        // Emails the goods in advice to the warehouse's stored recipients after
                        // saving.
                        actionSave();
                        email(reportType_GOODS_IN_ADVICE);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        exportGoodsInAdviceToExcel.setPreferredSize(new Dimension(21, 21));
        exportGoodsInAdviceToExcel.setToolTipText("Export the goods in advice to Excel");

        exportGoodsInAdviceToExcel.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    try
                    {
                        actionSave();
                        exportToExcel(reportType_GOODS_IN_ADVICE);
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        JPanel datePanel = new JPanel();
        datePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        datePanel.add(new JLabel("Date: "));
        datePanel.add(goodsInDate);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        buttonPanel.add(previewGoodsInAdvice);
        buttonPanel.add(printGoodsInAdvice);
        buttonPanel.add(emailGoodsInAdvice);
        buttonPanel.add(exportGoodsInAdviceToExcel);

        JPanel goodsInAdvicePanel = new JPanel();
        goodsInAdvicePanel.setLayout(new GridLayout(2, 0, 0, 10));
        goodsInAdvicePanel.add(datePanel);
        goodsInAdvicePanel.add(buttonPanel);

        TitledBorder goodsInAdvicePanelBorder = new TitledBorder(" Goods In Advice ");
        goodsInAdvicePanelBorder.setTitleColor(Params.titleColour);
        goodsInAdvicePanelBorder.setTitleFont(Params.titleFont);
        goodsInAdvicePanel.setBorder(new CompoundBorder(goodsInAdvicePanelBorder, new EmptyBorder(5, 5, 5, 5)));

        return goodsInAdvicePanel;
    }

    /**
     * Setup the exchange rates panel
     * @return The exchange rates panel
     */
    private JPanel setupExchangeRatesPanel()
    {
        // Changing the supplier rate converts both supplier-currency amounts again, the item total
        // and the pallet cost. Each is copied instead of multiplied when its label reads GBP.
        // Example: an item total of 1,000.00 at 1.20 becomes 1,200.00.
        supplierCurrencyExchangeRate.addFocusListener(

            new FocusAdapter()
            {
                public void focusLost(FocusEvent fe)
                {
                    if (totalItemCostCcy.getText().trim().equals(totalItemCostCcyGBP.getText().trim()))
                        totalItemCostGBP.setAmount(totalItemCost.getAmount());
                    else
                        totalItemCostGBP.setAmount(totalItemCost.getAmount() * supplierCurrencyExchangeRate.getAmount());

                    if (palletCostCcy.getText().trim().equals(palletCostCcyGBP.getText().trim()))
                        palletCostGBP.setAmount(palletCost.getAmount());
                    else
                        palletCostGBP.setAmount(palletCost.getAmount() * supplierCurrencyExchangeRate.getAmount());
                }
            }
        );

        // The shipping company rate affects only the transport cost.
        shippingCoCurrencyExchangeRate.addFocusListener(

            new FocusAdapter()
            {
                public void focusLost(FocusEvent fe)
                {
                    if (transportCostCcy.getText().trim().equals(transportCostCcyGBP.getText().trim()))
                        transportCostGBP.setAmount(transportCost.getAmount());
                    else
                        transportCostGBP.setAmount(transportCost.getAmount() * shippingCoCurrencyExchangeRate.getAmount());
                }
            }
        );

        JPanel labelsPanel = new JPanel();

        // Same paired caption and field grids as the detail blocks, with two rows: supplier rate,
        // then transport rate.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            labelsPanel.setLayout(new GridLayout(2, 0, 0, 10));
        else
            labelsPanel.setLayout(new GridLayout(2, 0, 0, 7));

        labelsPanel.add(new JLabel("Supplier currency: "));
        labelsPanel.add(new JLabel("Transport currency: "));

        JPanel fieldsPanel = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            fieldsPanel.setLayout(new GridLayout(2, 0, 0, 0));
        else
            fieldsPanel.setLayout(new GridLayout(2, 0, 0, 3));

        JPanel supplierRatePanel = new JPanel();
        supplierRatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        supplierRatePanel.add(supplierCurrencyExchangeRate);
        fieldsPanel.add(supplierRatePanel);

        JPanel transportRatePanel = new JPanel();
        transportRatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        transportRatePanel.add(shippingCoCurrencyExchangeRate);
        fieldsPanel.add(transportRatePanel);

        JPanel exchangeRatePanel = new JPanel();
        exchangeRatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        exchangeRatePanel.add(labelsPanel);
        exchangeRatePanel.add(fieldsPanel);

        TitledBorder exchangeRateBorder = new TitledBorder(" Exchange Rates ");
        exchangeRateBorder.setTitleColor(Params.titleColour);
        exchangeRateBorder.setTitleFont(Params.titleFont);
        exchangeRatePanel.setBorder(new CompoundBorder(exchangeRateBorder, new EmptyBorder(5, 5, 5, 5)));

        return exchangeRatePanel;
    }

    /**
     * Setup the invoice panel
     * @return The invoice panel
     */
    private JPanel setupInvoicePanel()
    {
        // Both invoice date choosers get the same null and today buttons and the same reparse on
        // focus loss as the other dates.
        supplierInvoiceDate.getJCalendar().setNullDateButtonVisible(true);
        supplierInvoiceDate.getJCalendar().setTodayButtonVisible(true);
        supplierInvoiceDate.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)supplierInvoiceDate.getDateEditor()).addFocusListener(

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

        transportInvoiceDate.getJCalendar().setNullDateButtonVisible(true);
        transportInvoiceDate.getJCalendar().setTodayButtonVisible(true);
        transportInvoiceDate.setPreferredSize(new Dimension(140, 20));

        ((JTextFieldDateEditor)transportInvoiceDate.getDateEditor()).addFocusListener(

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

        JPanel supplierInvoiceNumberPanel = new JPanel();
        supplierInvoiceNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        supplierInvoiceNumberPanel.add(supplierInvoiceNumber);

        JPanel supplierInvoiceDatePanel = new JPanel();
        supplierInvoiceDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        supplierInvoiceDatePanel.add(supplierInvoiceDate);

        JPanel transportInvoiceNumberPanel = new JPanel();
        transportInvoiceNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        transportInvoiceNumberPanel.add(transportInvoiceNumber);

        JPanel transportInvoiceDatePanel = new JPanel();
        transportInvoiceDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        transportInvoiceDatePanel.add(transportInvoiceDate);

        JLabel supplierLabel = new JLabel("Supplier");
        supplierLabel.setForeground(Params.titleColour);
        supplierLabel.setFont(Params.titleFont);

        JLabel transportLabel = new JLabel("Transport");
        transportLabel.setForeground(Params.titleColour);
        transportLabel.setFont(Params.titleFont);

        JPanel supplierLabelPanel = new JPanel();
        supplierLabelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        supplierLabelPanel.add(supplierLabel);

        JPanel transportLabelPanel = new JPanel();
        transportLabelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        transportLabelPanel.add(transportLabel);

        JPanel labelsPanel = new JPanel();

        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            labelsPanel.setLayout(new GridLayout(3, 0, 0, 10));
        else
            labelsPanel.setLayout(new GridLayout(3, 0, 0, 7));

        // An empty caption fills the first row so that "Invoice no." and "Invoice date" line up
        // with their rows under the Supplier and Transport headings.
        labelsPanel.add(new JLabel(""));
        labelsPanel.add(new JLabel("Invoice no.: "));
        labelsPanel.add(new JLabel("Invoice date: "));

        JPanel fieldsPanel = new JPanel();

        // Three rows by two columns, filled row by row: headings, then invoice numbers, then
        // invoice dates. Supplier is on the left and transport on the right.
        if ((Params.opSystem == Params.OS_MAC) && (Params.applicationLF == Params.MAC_LF))
            fieldsPanel.setLayout(new GridLayout(3, 2, 10, 0));
        else
            fieldsPanel.setLayout(new GridLayout(3, 2, 10, 3));

        fieldsPanel.add(supplierLabelPanel);
        fieldsPanel.add(transportLabelPanel);
        fieldsPanel.add(supplierInvoiceNumberPanel);
        fieldsPanel.add(transportInvoiceNumberPanel);
        fieldsPanel.add(supplierInvoiceDatePanel);
        fieldsPanel.add(transportInvoiceDatePanel);

        JPanel invoiceNumbersPanel = new JPanel();
        invoiceNumbersPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        invoiceNumbersPanel.add(labelsPanel);
        invoiceNumbersPanel.add(fieldsPanel);
        invoiceNumbersPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return invoiceNumbersPanel;
    }

    /**
     * Setup the item details panel
     * @return The item details panel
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
                    // Adding an item is left entirely to the grid, with no save or error dialog
                    // here.
                    items.add();
                }
            }
        );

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
                        // Any error from the grid's delete is shown; the header is not touched.
                        items.delete();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        changeRotationButton.setMaximumSize(new Dimension(100, 22));
        changeRotationButton.setPreferredSize(new Dimension(100, 22));
        changeRotationButton.setToolTipText("Change the rotation number");
        changeRotationButton.setFont(changeRotationButton.getFont().deriveFont(11f));
        changeRotationButton.setEnabled(false);
        changeRotationButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        // The order is saved before the rotation change. If the save throws,
                        // changeRotationNumber is not called and the error is shown over
                        // Params.frame.
                        actionSave();
                        items.changeRotationNumber();
                    }
                    catch(Exception ex)
                    {
                        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        buttonPanel.add(addItemButton);
        buttonPanel.add(deleteItemButton);
        // A wide run of spaces pushes the rotation button towards the right end of the button row.
        buttonPanel.add(new JLabel("                                                                                                                                                                                      "));
        buttonPanel.add(changeRotationButton);

        JPanel itemsPanel = new JPanel();
        itemsPanel.setLayout(new BorderLayout(0, 5));
        itemsPanel.add(buttonPanel, BorderLayout.NORTH);
        itemsPanel.add(items, BorderLayout.CENTER);
        itemsPanel.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(5, 5, 5, 5)));

        return itemsPanel;
    }

    /**
     * Get the name for the given supplier ID
     * @param supplierID The supplier ID
     * @return The supplier name
     */
    private String getSupplierName(int supplierID)
    {
        // Maps an ID to its name through the parallel lists. ID 0 gives the blank placeholder, and
        // an ID not in the loaded list gives null.
        String supplierName = null;
        int index = supplierIDs.indexOf(Integer.valueOf(supplierID));

        if (index >= 0)
            supplierName = supplierNames.elementAt(index);

        return supplierName;
    }

    /**
     * Get the ID for the given supplier name
     * @param supplierName The supplier name
     * @return The supplier ID
     */
    private int getSupplierID(String supplierName)
    {
        // Reverse lookup by name; a name not in the list gives 0, the same as the blank entry.
        // With duplicate names indexOf returns the first, so that supplier's ID wins. Example:
        // names ["", "Alpha", "Alpha"] with IDs [0, 7, 9] map "Alpha" to 7.
        Integer supplierID = new Integer(0);
        int index = supplierNames.indexOf(supplierName);

        if (index >= 0)
            supplierID = supplierIDs.elementAt(index);

        return supplierID.intValue();
    }

    /**
     * Get all the suppliers
     * @throws Exception
     */
    private void getSuppliers() throws Exception
    {
        // Both lists are rebuilt from scratch with the blank placeholder first, which is what
        // makes index 0 mean no supplier.
        supplierIDs.removeAllElements();
        supplierNames.removeAllElements();
        supplierIDs.addElement(new Integer(0));
        supplierNames.addElement("");

        // Only suppliers whose SupplierType is 1 are listed, ordered by name. A stored order that
        // points at another supplier row finds no name through getSupplierName.
        String query = " select ID,\t Name" +
                       " from\t tblSupplier" +
                       " where  SupplierType = 1" +
                       " order by Name";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while(resultSet.next())
            {
                int supplierID = resultSet.getInt(1);
                String supplierName = resultSet.getString(2);

                // Names are trimmed so the name lookups match the text shown in the box; a null
                // name stays null.
                if (supplierName != null)
                    supplierName = supplierName.trim();

                supplierIDs.addElement(new Integer(supplierID));
                supplierNames.addElement(supplierName);
            }

            resultSet.close();
        }
        catch (SQLException ex)
        {
            // SQL errors are wrapped again with their SQL state and vendor code so the caller's
            // error dialog shows all three.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // The combo box receives the names only after the query has succeeded.
        supplierName.setDataList(supplierNames);
        supplierName.setPreferredSize(new Dimension(500, 20));
    }

    /**
     * Get the name for the given shipping company ID
     * @param shippingCompanyID The shipping company ID
     * @return The shipping company name
     */
    private String getShippingCompanyName(int shippingCompanyID)
    {
        String shippingCompanyName = null;
        int index = shippingCompanyIDs.indexOf(Integer.valueOf(shippingCompanyID));

        if (index >= 0)
            shippingCompanyName = shippingCompanyNames.elementAt(index);

        return shippingCompanyName;
    }

    /**
     * Get the ID for the given shipping company name
     * @param shippingCompanyName The shipping company name
     * @return The shipping company ID
     */
    private int getShippingCompanyID(String shippingCompanyName)
    {
        Integer shippingCompanyID = new Integer(0);
        int index = shippingCompanyNames.indexOf(shippingCompanyName);

        if (index >= 0)
            shippingCompanyID = shippingCompanyIDs.elementAt(index);

        return shippingCompanyID.intValue();
    }

    /**
     * Get all shipping companies
     * @throws Exception
     */
    private void getShippingCompanies() throws Exception
    {
        // Same rebuild as getSuppliers: a blank entry with ID 0 first, then every shipping company
        // ordered by name, with no type filter.
        shippingCompanyIDs.removeAllElements();
        shippingCompanyNames.removeAllElements();
        shippingCompanyIDs.addElement(new Integer(0));
        shippingCompanyNames.addElement("");

        String query = " select ID,\t Name" +
                       " from\t tblShippingCompany" +
                       " order by Name";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while(resultSet.next())
            {
                int shippingCompanyID = resultSet.getInt(1);
                String shippingCompanyName = resultSet.getString(2);

                if (shippingCompanyName != null)
                    shippingCompanyName = shippingCompanyName.trim();

                shippingCompanyIDs.addElement(new Integer(shippingCompanyID));
                shippingCompanyNames.addElement(shippingCompanyName);
            }

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // The shipping company box gets the same 500 pixel width as the supplier box.
        shippingCompanyName.setDataList(shippingCompanyNames);
        shippingCompanyName.setPreferredSize(new Dimension(500, 20));
    }

    /**
     * Get the name for the given warehouse ID
     * @param warehouseID The warehouse ID
     * @return The warehouse name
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
     * @return The warehouse ID
     */
    private int getWarehouseID(String warehouseName)
    {
        Integer warehouseID = new Integer(0);
        int index = warehouseNames.indexOf(warehouseName);

        if (index >= 0)
            warehouseID = warehouseIDs.elementAt(index);

        return warehouseID.intValue();
    }

    /**
     * Get all warehouses
     * @throws Exception
     */
    private void getWarehouses() throws Exception
    {
        // Same rebuild for warehouses, every row ordered by name, with the blank entry first.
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
                int warehouseID = resultSet.getInt(1);
                String warehouseName = resultSet.getString(2);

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

        // The warehouse box is narrower, at 300 pixels, leaving room for the reference field on
        // the same row.
        warehouseName.setDataList(warehouseNames);
        warehouseName.setPreferredSize(new Dimension(300, 20));
    }

    /**
     * Set the supplier details entered
     * @throws Exception
     */
    private void setSupplier() throws Exception
    {
        // Currency labels and symbols are cleared first, so a supplier with no row or no currency
        // ends with blank labels.
        totalItemCostCcy.setText("");
        palletCostCcy.setText("");
        totalItemCostCcySymbol = "";
        palletCostCcySymbol = "";

        int supplierCurrencyID = 0;
        String supplierCurrencyCode = "";
        String supplierCurrencySymbol = "";

        // The left join keeps the supplier row even when it has no currency. In that case getInt
        // on the null ID returns 0 and getString returns null, which the branches below rely on.
        String query = " select tblCurrency.ID,        tblCurrency.Code,        tblCurrency.Symbol,        tblSupplier.DutyPaid,        tblSupplier.Notes" +
                       " from\t tblSupplier left join tblCurrency on     tblCurrency.ID = tblSupplier.CurrencyID" +
                       " where\t tblSupplier.ID = " + getSupplierID((String)supplierName.getSelectedItem());
        try
        {
            // Uses db_statement2, the same named statement as the rate query below and
            // getTransportCost.
            ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query);

            if (resultSet2.next())
            {
                supplierCurrencyID = resultSet2.getInt(1);
                supplierCurrencyCode = resultSet2.getString(2);
                supplierCurrencySymbol = resultSet2.getString(3);
                String supplierDutyPaid = resultSet2.getString(4);
                String supplierNotes = resultSet2.getString(5);

                if (supplierCurrencyCode != null)
                {
                    supplierCurrencyCode = supplierCurrencyCode.trim();
                    totalItemCostCcy.setText("  " + supplierCurrencyCode);
                    palletCostCcy.setText("  " + supplierCurrencyCode);
                    totalItemCostCcySymbol = supplierCurrencySymbol;
                    palletCostCcySymbol = supplierCurrencySymbol;
                }
                else
                {
                    totalItemCostCcy.setText("");
                    palletCostCcy.setText("");
                    totalItemCostCcySymbol = "";
                    palletCostCcySymbol = "";
                }

                // Duty paid and the supplier notes are supplier defaults applied only when a
                // supplier is chosen by hand. While find() loads, the order's stored values stay.
                if (!finding)
                {
                    if ((supplierDutyPaid != null) && (supplierDutyPaid.equals("T")))
                        dutyPaid.setSelected(true);
                    else
                        dutyPaid.setSelected(false);

                    // Blank supplier notes clear the area. Notes with text are trimmed and the
                    // caret is moved to the start, so the area shows them from the top.
                    if ((supplierNotes != null) && (!supplierNotes.trim().equals("")))
                    {
                        this.supplierNotes.setText(supplierNotes.trim());
                        this.supplierNotes.setCaretPosition(0);
                    }
                    else
                        this.supplierNotes.setText("");
                }
            }

            resultSet2.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // When the supplier has no currency, the method stops here: the rate field keeps its value
        // and its editable state.
        if (supplierCurrencyID != 0)
        {
            // GBP needs no conversion, so the rate is fixed at 1.0 and locked.
            if ((supplierCurrencyCode != null) && (supplierCurrencyCode.equals("GBP")))
            {
                supplierCurrencyExchangeRate.setAmount(1.0);
                supplierCurrencyExchangeRate.setEditable(false);
                supplierCurrencyExchangeRate.setBackground(Params.noEditColour);
            }
            else
            {
                supplierCurrencyExchangeRate.setEditable(true);
                supplierCurrencyExchangeRate.setBackground(Color.WHITE);

                // During find() the stored rate is kept; otherwise the rate in force is fetched.
                if (!finding)
                {
                    LightDateField effectiveDate = new LightDateField();
                    effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

                    // The effective date is the order date, else the placed-with-supplier date,
                    // else today.
                    if (orderDate.getDate() != null)
                        effectiveDate.setDate(orderDate.getDate());
                    else if (placedWithSupplierDate.getDate() != null)
                        effectiveDate.setDate(placedWithSupplierDate.getDate());
                    else
                        effectiveDate.setDate(Params.getCurrentDate());

                    // Rows with EffectiveDate on or before that date are sorted newest first, so
                    // the first row is the rate in force. If there is no such row, the field keeps
                    // its previous value. Example: rates of 1.10 from day 1 and 1.15 from day 20,
                    // with an effective date of day 10, give 1.10.
                    query = " select ExchangeRate" +
                            " from   tblExchangeRate" +
                            " where  CurrencyID = " + supplierCurrencyID +
                            " and    EffectiveDate <= " + effectiveDate.getDBQueryDate() +
                            " order by EffectiveDate desc";

                    try
                    {
                        ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query);

                        if (resultSet2.next())
                            supplierCurrencyExchangeRate.setAmount(resultSet2.getFloat(1));

                        resultSet2.close();
                    }
                    catch (SQLException ex)
                    {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                    }
                }
            }
        }
    }

    /**
     * Setup the shipping company details entered
     * @throws Exception
     */
    private void setShippingCompany() throws Exception
    {
        // Same sequence as setSupplier for the transport label, symbol and shipping rate, without
        // the duty paid or notes defaults.
        transportCostCcy.setText("");
        transportCostCcySymbol = "";

        int shippingCompanyCurrencyID = 0;
        String shippingCompanyCurrencyCode = "";
        String shippingCompanyCurrencySymbol = "";

        String query = " select tblCurrency.ID,        tblCurrency.Code,        tblCurrency.Symbol" +
                       " from\t tblShippingCompany left join tblCurrency on     tblCurrency.ID = tblShippingCompany.CurrencyID" +
                       " where\t tblShippingCompany.ID = " + getShippingCompanyID((String)shippingCompanyName.getSelectedItem());
        try
        {
            ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query);

            if (resultSet2.next())
            {
                shippingCompanyCurrencyID = resultSet2.getInt(1);
                shippingCompanyCurrencyCode = resultSet2.getString(2);
                shippingCompanyCurrencySymbol = resultSet2.getString(3);

                if (shippingCompanyCurrencyCode != null)
                {
                    shippingCompanyCurrencyCode = shippingCompanyCurrencyCode.trim();
                    transportCostCcy.setText("  " + shippingCompanyCurrencyCode);
                    transportCostCcySymbol = shippingCompanyCurrencySymbol;
                }
                else
                {
                    transportCostCcy.setText("");
                    transportCostCcySymbol = "";
                }
            }

            resultSet2.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // A shipping company with no currency leaves the shipping rate field as it was.
        if (shippingCompanyCurrencyID != 0)
        {
            // GBP fixes the shipping rate at 1.0 and locks it.
            if ((shippingCompanyCurrencyCode != null) && (shippingCompanyCurrencyCode.equals("GBP")))
            {
                shippingCoCurrencyExchangeRate.setAmount(1.0);
                shippingCoCurrencyExchangeRate.setEditable(false);
                shippingCoCurrencyExchangeRate.setBackground(Params.noEditColour);
            }
            else
            {
                shippingCoCurrencyExchangeRate.setEditable(true);
                shippingCoCurrencyExchangeRate.setBackground(Color.WHITE);

                if (!finding)
                {
                    LightDateField effectiveDate = new LightDateField();
                    effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

                    // Unlike setSupplier, this fallback skips the placed date: the order date,
                    // else today.
                    if (orderDate.getDate() != null)
                        effectiveDate.setDate(orderDate.getDate());
                    else
                        effectiveDate.setDate(Params.getCurrentDate());

                    // Same newest-first lookup of the rate in force on or before the effective
                    // date. When no row matches, the field is unchanged.
                    query = " select ExchangeRate" +
                            " from   tblExchangeRate" +
                            " where  CurrencyID = " + shippingCompanyCurrencyID +
                            " and    EffectiveDate <= " + effectiveDate.getDBQueryDate() +
                            " order by EffectiveDate desc";

                    try
                    {
                        ResultSet resultSet2 = DatabaseManager.executeQuery("db_statement2", query);

                        if (resultSet2.next())
                            shippingCoCurrencyExchangeRate.setAmount(resultSet2.getFloat(1));

                        resultSet2.close();
                    }
                    catch (SQLException ex)
                    {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                    }
                }
            }
        }
    }

    /**
     * Try to get the transport cost from the shipping company cost table
     * @throws Exception
     */
    private void getTransportCost() throws Exception
    {
        // All four pickers must be past index 0; otherwise the method returns and the transport
        // cost stays as it is.
        if (supplierName.getSelectedIndex() < 1)
            return;

        if (shippingCompanyName.getSelectedIndex() < 1)
            return;

        if (warehouseName.getSelectedIndex() < 1)
            return;

        if (containerType.getSelectedIndex() < 1)
            return;

        // The cost table is keyed by shipping company, supplier, warehouse and container type
        // index together. When no row matches, the transport cost and its GBP value are left
        // unchanged.
        String query = " select ShippingCost" +
                       " from   tblShippingCompanyCost" +
                       " where  ShippingCompanyID = " + getShippingCompanyID((String)shippingCompanyName.getSelectedItem()) +
                       " and    SupplierID = " + getSupplierID((String)supplierName.getSelectedItem()) +
                       " and    WarehouseID = " + getWarehouseID((String)warehouseName.getSelectedItem()) +
                       " and    ContainerType = " + containerType.getSelectedIndex();
        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

            if (resultSet.next())
            {
                // The pallet count is read from totalNumPallets at this moment. Changing the items
                // later does not repeat the lookup; picking the container type again does.
                float shippingCost = resultSet.getFloat(1);

                // Container type 4 is costed per pallet
                if (containerType.getSelectedIndex() == 4)
                    transportCost.setAmount(shippingCost * totalNumPallets.getNumber());
                else
                    transportCost.setAmount(shippingCost);

                // The GBP value is refreshed straight away. Example with the per-pallet type: a
                // cost of 45.00 and 12 pallets give 540.00. At a shipping rate of 0.90 the GBP
                // field shows 486.00, or 540.00 if the label reads GBP.
                if (transportCostCcy.getText().trim().equals(transportCostCcyGBP.getText().trim()))
                    transportCostGBP.setAmount(transportCost.getAmount());
                else
                    transportCostGBP.setAmount(transportCost.getAmount() * shippingCoCurrencyExchangeRate.getAmount());
            }

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Print the given purchase, transport or goods in advice report
     * @param reportType The type of report
     * @throws Exception
     */
    private void print(int reportType) throws Exception
    {
        // First looks up the report's three address IDs: one for the selected supplier, one for
        // the shipping company and one for the warehouse, each of the address type named in row 1
        // of tblParameters. A missing address row leaves that ID at 0, and 0 is passed on.
        long supplierAddressID = 0;
        long shippingCompanyAddressID = 0;
        long warehouseAddressID = 0;

        String query = " select AddressID" +
                       " from   tblSupplierAddress" +
                       " where  SupplierID = " + getSupplierID((String)supplierName.getSelectedItem()) +
                       " and    AddressTypeID = (select SupplierPurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            // The first matching row is taken when more than one address has the configured type.
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                supplierAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        query = " select AddressID" +
                " from   tblShippingCompanyAddress" +
                " where  ShippingCompanyID = " + getShippingCompanyID((String)shippingCompanyName.getSelectedItem()) +
                " and    AddressTypeID = (select ShippingCoPurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                shippingCompanyAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        query = " select AddressID" +
                " from   tblWarehouseAddress" +
                " where  WarehouseID = " + getWarehouseID((String)warehouseName.getSelectedItem()) +
                " and    AddressTypeID = (select WarehousePurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                warehouseAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // print passes output mode 2. preview passes 1, and email passes 4 together with a file
        // path; the report runner interprets these values.
        Params.crystalReport.runPurchaseOrderReport(purchaseOrderID, supplierAddressID, shippingCompanyAddressID, warehouseAddressID, reportType, 2, "");
    }

    /**
     * Preview the given purchase, transport or goods in advice report
     * @param reportType The type of report
     * @throws Exception
     */
    private void preview(int reportType) throws Exception
    {
        // Same three address lookups as print; only the output mode passed to the report runner
        // differs.
        long supplierAddressID = 0;
        long shippingCompanyAddressID = 0;
        long warehouseAddressID = 0;

        String query = " select AddressID" +
                       " from   tblSupplierAddress" +
                       " where  SupplierID = " + getSupplierID((String)supplierName.getSelectedItem()) +
                       " and    AddressTypeID = (select SupplierPurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                supplierAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        query = " select AddressID" +
                " from   tblShippingCompanyAddress" +
                " where  ShippingCompanyID = " + getShippingCompanyID((String)shippingCompanyName.getSelectedItem()) +
                " and    AddressTypeID = (select ShippingCoPurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                shippingCompanyAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        query = " select AddressID" +
                " from   tblWarehouseAddress" +
                " where  WarehouseID = " + getWarehouseID((String)warehouseName.getSelectedItem()) +
                " and    AddressTypeID = (select WarehousePurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                warehouseAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Preview uses mode 1 with no file path.
        Params.crystalReport.runPurchaseOrderReport(purchaseOrderID, supplierAddressID, shippingCompanyAddressID, warehouseAddressID, reportType, 1, "");
    }

    /**
     * Email the given purchase order, transport order or goods in advice
     * @param reportType The type of report
     * @throws Exception
     */
    private void email(int reportType) throws Exception
    {
        // The same three address lookups as print come first. After them come the recipients
        // stored on the record that receives this document type.
        long supplierAddressID = 0;
        long shippingCompanyAddressID = 0;
        long warehouseAddressID = 0;

        String query = " select AddressID" +
                       " from   tblSupplierAddress" +
                       " where  SupplierID = " + getSupplierID((String)supplierName.getSelectedItem()) +
                       " and    AddressTypeID = (select SupplierPurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                supplierAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        query = " select AddressID" +
                " from   tblShippingCompanyAddress" +
                " where  ShippingCompanyID = " + getShippingCompanyID((String)shippingCompanyName.getSelectedItem()) +
                " and    AddressTypeID = (select ShippingCoPurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                shippingCompanyAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        query = " select AddressID" +
                " from   tblWarehouseAddress" +
                " where  WarehouseID = " + getWarehouseID((String)warehouseName.getSelectedItem()) +
                " and    AddressTypeID = (select WarehousePurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                warehouseAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        String emailPurchaseOrderTo                 = "";
        String emailPurchaseOrderCC                 = "";
        String emailPurchaseOrderBCC                = "";
        String emailPurchaseOrderDirectory          = "";

        // Purchase orders use the supplier's stored To, CC and BCC. Transport orders use the
        // shipping company's To and CC, and goods in advice the warehouse's To and CC, so BCC
        // stays empty for those two. Null columns become empty strings.
        if (reportType == reportType_PURCHASE_ORDER)
        {
            query = " select EmailPurchaseOrderTo,        EmailPurchaseOrderCC,        EmailPurchaseOrderBCC,        EmailedPurchaseOrderDirectory" +
                    " from   tblSupplier" +
                    " where  ID = " + getSupplierID((String)supplierName.getSelectedItem());

            try
            {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next())
                {
                    emailPurchaseOrderTo = resultSet.getString(1);
                    emailPurchaseOrderCC = resultSet.getString(2);
                    emailPurchaseOrderBCC = resultSet.getString(3);
                    emailPurchaseOrderDirectory = resultSet.getString(4);

                    if (emailPurchaseOrderTo != null)
                        emailPurchaseOrderTo = emailPurchaseOrderTo.trim();
                    else
                        emailPurchaseOrderTo = "";

                    if (emailPurchaseOrderCC != null)
                        emailPurchaseOrderCC = emailPurchaseOrderCC.trim();
                    else
                        emailPurchaseOrderCC = "";

                    if (emailPurchaseOrderBCC != null)
                        emailPurchaseOrderBCC = emailPurchaseOrderBCC.trim();
                    else
                        emailPurchaseOrderBCC = "";

                    if (emailPurchaseOrderDirectory != null)
                        emailPurchaseOrderDirectory = emailPurchaseOrderDirectory.trim();
                    else
                        emailPurchaseOrderDirectory = "";
                }

                resultSet.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }
        else if (reportType == reportType_TRANSPORT_ORDER)
        {
            query = " select EmailPurchaseOrderTo,        EmailPurchaseOrderCC,        EmailedPurchaseOrderDirectory" +
                    " from   tblShippingCompany" +
                    " where  ID = " + getShippingCompanyID((String)shippingCompanyName.getSelectedItem());

            try
            {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next())
                {
                    emailPurchaseOrderTo = resultSet.getString(1);
                    emailPurchaseOrderCC = resultSet.getString(2);
                    emailPurchaseOrderDirectory = resultSet.getString(3);

                    if (emailPurchaseOrderTo != null)
                        emailPurchaseOrderTo = emailPurchaseOrderTo.trim();
                    else
                        emailPurchaseOrderTo = "";

                    if (emailPurchaseOrderCC != null)
                        emailPurchaseOrderCC = emailPurchaseOrderCC.trim();
                    else
                        emailPurchaseOrderCC = "";

                    if (emailPurchaseOrderDirectory != null)
                        emailPurchaseOrderDirectory = emailPurchaseOrderDirectory.trim();
                    else
                        emailPurchaseOrderDirectory = "";
                }

                resultSet.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }
        else if (reportType == reportType_GOODS_IN_ADVICE)
        {
            query = " select EmailPurchaseOrderTo,        EmailPurchaseOrderCC,        EmailedPurchaseOrderDirectory" +
                    " from   tblWarehouse" +
                    " where  ID = " + getWarehouseID((String)warehouseName.getSelectedItem());

            try
            {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next())
                {
                    emailPurchaseOrderTo = resultSet.getString(1);
                    emailPurchaseOrderCC = resultSet.getString(2);
                    emailPurchaseOrderDirectory = resultSet.getString(3);

                    if (emailPurchaseOrderTo != null)
                        emailPurchaseOrderTo = emailPurchaseOrderTo.trim();
                    else
                        emailPurchaseOrderTo = "";

                    if (emailPurchaseOrderCC != null)
                        emailPurchaseOrderCC = emailPurchaseOrderCC.trim();
                    else
                        emailPurchaseOrderCC = "";

                    if (emailPurchaseOrderDirectory != null)
                        emailPurchaseOrderDirectory = emailPurchaseOrderDirectory.trim();
                    else
                        emailPurchaseOrderDirectory = "";
                }

                resultSet.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }

        // The PDF goes to the JVM temp directory under a name built from the order number. For
        // example, the number P4207013 gives POP4207013.pdf. It is registered in Params.tempFiles
        // before the report writes it.
        String filename = "PO" + purchaseOrderNumber.getText() + ".pdf";
        File exportFile = new File(System.getProperty("java.io.tmpdir"), filename);
        Params.tempFiles.addElement(exportFile);

        // Mode 4 with the file path makes the report runner write the PDF that is attached below.
        Params.crystalReport.runPurchaseOrderReport(purchaseOrderID, supplierAddressID, shippingCompanyAddressID, warehouseAddressID, reportType, 4, exportFile.getPath());

        String emailPurchaseOrderFromName           = "";
        String emailPurchaseOrderFromList           = "";
        String emailPurchaseOrderToList             = "";
        String emailPurchaseOrderCCList             = "";
        String emailPurchaseOrderBCCList            = "";
        String emailPurchaseOrderSubject            = "Purchase Order " + purchaseOrderNumber.getText();
        String emailPurchaseOrderMessage            = "";
        int importanceType                          = Params.emailImportanceType_NORMAL;

        if ((emailPurchaseOrderTo != null) && (!emailPurchaseOrderTo.equals("")))
            emailPurchaseOrderToList = emailPurchaseOrderTo;

        if ((emailPurchaseOrderCC != null) && (!emailPurchaseOrderCC.equals("")))
            emailPurchaseOrderCCList = emailPurchaseOrderCC;

        if ((emailPurchaseOrderBCC != null) && (!emailPurchaseOrderBCC.equals("")))
            emailPurchaseOrderBCCList = emailPurchaseOrderBCC;

        // Outlook is used only when Params.useOutlookEmail is set and the shared Outlook instance
        // can be created, or reused, and can report its current user. Any failure there is printed
        // and falls back to the email dialog.
        boolean useOutlook = true;

        // Use Outlook if it is configured and available
        if (Params.useOutlookEmail)
        {
            try
            {
                // The Outlook connection is created once and kept in Params.outlookApplication for
                // later emails.
                if (Params.outlookApplication == null)
                    Params.outlookApplication = new Outlook();

                emailPurchaseOrderFromName = Params.outlookApplication.getCurrentUser().getName();
                emailPurchaseOrderFromList = Params.outlookApplication.getCurrentUser().getName();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                useOutlook = false;
            }
        }
        else
            useOutlook = false;

        if (useOutlook)
        {
            // The Outlook route sends straight through SendEmail.sendOutlookMsg with the recipient
            // lists, the subject, an empty message, the PDF path and normal importance.
            SendEmail.sendOutlookMsg(emailPurchaseOrderToList, emailPurchaseOrderCCList, emailPurchaseOrderBCCList, emailPurchaseOrderSubject, emailPurchaseOrderMessage, exportFile.getPath(), importanceType, null, true);
        }
        else
        {
            // Otherwise an EmailParameterDialog is filled with the same recipients and subject,
            // and with the PDF as its single attachment, before getParameters is called on it.
            Vector<File> attachments = new Vector<File>();
            attachments.add(exportFile);

            EmailParameterDialog email = new EmailParameterDialog(this, useOutlook);
            email.setToList(emailPurchaseOrderToList);
            email.setCCList(emailPurchaseOrderCCList);
            email.setBCCList(emailPurchaseOrderBCCList);
            email.setSubject(emailPurchaseOrderSubject);
            email.setMessage(emailPurchaseOrderMessage);

            if (!attachments.isEmpty())
                email.setAttachments(attachments);

            email.setMessage("");
            email.getParameters();
        }

        // The document date for this type is set to today in the panel only. It reaches the
        // database on the next save, and until then modified() reports a change.
        if (reportType == reportType_PURCHASE_ORDER)
            orderDate.setDate(Params.getCurrentDate().getTime());

        if (reportType == reportType_TRANSPORT_ORDER)
            transportDate.setDate(Params.getCurrentDate().getTime());

        if (reportType == reportType_GOODS_IN_ADVICE)
            goodsInDate.setDate(Params.getCurrentDate().getTime());
    }

    /**
     * Send the email with the given parameters
     *
     * @param parameters     The email parameters
     * @throws Exception
     */
    public void sendEmail(SendEmailParameters parameters) throws Exception
    {
        // A null parameter set means there is nothing to send.
        if (parameters == null)
            return;

        String emailFromName = parameters.getFromName();
        String emailFromList = parameters.getFromList();
        String emailToList = parameters.getToList();
        String emailCCList = parameters.getCCList();
        String emailBCCList = parameters.getBCCList();
        String emailSubject = parameters.getSubject();
        String emailMessage = parameters.getMessage();
        Vector emailAttachments = parameters.getAttachments();

        // Each text value that is null becomes an empty string before the send. The attachments
        // are passed on as they arrive.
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

        // The confirmation appears only when SendEmail.sendEmail returns without throwing; its
        // exceptions reach the caller.
        SendEmail.sendEmail(emailToList, emailCCList, emailBCCList, emailSubject, emailMessage, emailAttachments);
        JOptionPane.showMessageDialog(parentFrame, "The email has been sent", "Email", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Export the purchase order, transport order or goods in advice to excel
     * @param reportType The type of report
     * @throws Exception
     */
    private void exportToExcel(int reportType) throws Exception
    {
        // Same three address lookups as print. Then ExportPurchaseOrderToExcel writes the file and
        // the desktop's default application opens it.
        long supplierAddressID = 0;
        long shippingCompanyAddressID = 0;
        long warehouseAddressID = 0;

        String query = " select AddressID" +
                       " from   tblSupplierAddress" +
                       " where  SupplierID = " + getSupplierID((String)supplierName.getSelectedItem()) +
                       " and    AddressTypeID = (select SupplierPurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                supplierAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        query = " select AddressID" +
                " from   tblShippingCompanyAddress" +
                " where  ShippingCompanyID = " + getShippingCompanyID((String)shippingCompanyName.getSelectedItem()) +
                " and    AddressTypeID = (select ShippingCoPurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                shippingCompanyAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        query = " select AddressID" +
                " from   tblWarehouseAddress" +
                " where  WarehouseID = " + getWarehouseID((String)warehouseName.getSelectedItem()) +
                " and    AddressTypeID = (select WarehousePurchaseOrderAddressTypeID from tblParameters where ID = 1)";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
                warehouseAddressID = resultSet.getLong(1);

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        File exportFile = new ExportPurchaseOrderToExcel(parentFrame, reportType, purchaseOrderID, supplierAddressID, shippingCompanyAddressID, warehouseAddressID).writeToFile();

        // A null result from writeToFile opens nothing.
        if (exportFile != null)
        {
            // Desktop.open throws when the platform cannot open the file, and the exception
            // reaches the button's error dialog.
            Desktop.getDesktop().open(exportFile);
        }
    }

    /**
     * Create the next purchase order number
     * @return The next purchase order number
     * @throws Exception
     */
    private String createPurchaseOrderNumber() throws Exception
    {
        // Builds the prefix, a two-digit year, a two-digit month and a three-digit sequence.
        // Example: prefix P, a year ending in 42 and month 7 give the stem P4207. If the highest
        // stored number on that stem is P4207012, the result is P4207013; with none stored it is
        // P4207001.
        String purchaseOrderNumber = "";
        Calendar now = Params.getCurrentDate();
        int year = now.get(Calendar.YEAR);
        int mon = now.get(Calendar.MONTH) + 1;
        // substring(2) keeps the last two digits of a four-digit year.
        String yr = ("" + year).substring(2);
        String numberPrefix = "P";

        String query = " select PurchaseOrderPrefix" +
                       " from\t tblParameters" +
                       " where\t ID = 1";
        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
            {
                String purchaseOrderPrefix = resultSet.getString(1);

                // The prefix in row 1 of tblParameters replaces the default P when it is not
                // empty. It is trimmed after that check, so a value made only of spaces gives an
                // empty prefix.
                if ((purchaseOrderPrefix != null) && (!purchaseOrderPrefix.equals("")))
                    numberPrefix = purchaseOrderPrefix.trim();
            }

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        String orderNumber = numberPrefix + yr + StringManager.padStringLeft(""+mon, 2, '0');
        int sequence = 0;

        // The like pattern matches numbers on the stem, sorted as text newest first. The first row
        // is the highest while every sequence has the same width, which the three-digit padding
        // keeps up to 999.
        query = " select PurchaseOrderNumber" +
                " from\t tblPurchaseOrder" +
                " where\t PurchaseOrderNumber like '" + orderNumber + "%'" +
                " order by PurchaseOrderNumber desc";

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
            {
                String num = resultSet.getString(1);

                // Only the part after the stem is parsed; a stored number equal to the stem leaves
                // the sequence at 0. A suffix that is not a number makes parseInt throw
                // NumberFormatException, which passes through without being wrapped.
                if (num.length() > orderNumber.length())
                    sequence = Integer.parseInt(num.substring(orderNumber.length()));
            }

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Example: a sequence of 12 becomes "013" after the padding.
        purchaseOrderNumber = orderNumber + StringManager.padStringLeft(""+(sequence+1), 3, '0');

        return purchaseOrderNumber;
    }

    /**
     * Call back function to save the data
     * @throws Exception
     */
    public void actionSave() throws Exception
    {
        // Forwards to the parent's public no-argument actionSave through reflection; null
        // parameter types and arguments mean an empty list. An exception thrown inside the parent
        // arrives wrapped in InvocationTargetException and is unwrapped, so callers show the
        // parent's own message.
        try
        {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
            actionSaveMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e)
        {
            throw e;
        }
        catch(IllegalAccessException e)
        {
            throw e;
        }
        catch(InvocationTargetException e)
        {
            throw (Exception)e.getCause();
        }
    }

    /**
     * Call back function to find the previous record
     * @throws Exception
     */
    private void previousRecord() throws Exception
    {
        // Same reflective forwarding and unwrapping as actionSave, calling the parent's
        // previousRecord.
        try
        {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method previousRecordMethod = parent.getClass().getMethod("previousRecord", parameterTypes);
            previousRecordMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e)
        {
            throw e;
        }
        catch(IllegalAccessException e)
        {
            throw e;
        }
        catch(InvocationTargetException e)
        {
            throw (Exception)e.getCause();
        }
    }

    /**
     * Call back function to find the next record
     * @throws Exception
     */
    private void nextRecord() throws Exception
    {
        // Same reflective forwarding and unwrapping, calling the parent's nextRecord.
        try
        {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method nextRecordMethod = parent.getClass().getMethod("nextRecord", parameterTypes);
            nextRecordMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e)
        {
            throw e;
        }
        catch(IllegalAccessException e)
        {
            throw e;
        }
        catch(InvocationTargetException e)
        {
            throw (Exception)e.getCause();
        }
    }

    /**
     * Set the total purchase order amount
     * @param amount The total purchase order amount
     */
    public void setTotalAmount(Float amount)
    {
        // Sets the item total and its GBP value together at the current supplier rate. Example:
        // 1,000.00 at 1.20 shows 1,200.00 GBP. A null argument throws NullPointerException when
        // unboxed.
        totalItemCost.setAmount(amount.floatValue());

        if (totalItemCostCcy.getText().trim().equals(totalItemCostCcyGBP.getText().trim()))
            totalItemCostGBP.setAmount(totalItemCost.getAmount());
        else
            totalItemCostGBP.setAmount(totalItemCost.getAmount() * supplierCurrencyExchangeRate.getAmount());
    }

    /**
     * Set the purchase order total weight
     * @param weight The purchase order total weight
     */
    public void setTotalWeight(Float weight)
    {
        // The weight shows beside the (Kg) caption; a null argument throws when unboxed.
        totalItemWeight.setAmount(weight.floatValue());
    }

    /**
     * Set the purchase order total number of cases
     * @param numCases The purchase order total number of cases
     */
    public void setTotalNumCases(Integer numCases)
    {
        totalNumCases.setNumber(numCases.intValue());
    }

    /**
     * Set the purchase order total number of pallets
     * @param numPallets The purchase order total number of pallets
     */
    public void setTotalNumPallets(Integer numPallets)
    {
        // This pallet count is what getTransportCost multiplies by for container type 4.
        totalNumPallets.setNumber(numPallets.intValue());
    }

    /**
     * Set the change rotation button enabled
     * @param enabled Is the button enabled
     */
    public void setChangeRotationButtonEnabled(Boolean enabled)
    {
        // A null argument throws when unboxed.
        changeRotationButton.setEnabled(enabled.booleanValue());
    }

    /**
     * Check the mandatory fields
     * @throws Exception
     */
    public void checkMand() throws Exception
    {
        // The checks run in a fixed order and stop at the first failure. Where there is a field to
        // focus, focus moves to it, and a message is thrown for the caller's dialog.
        if (purchaseOrderNumber.getText().equals(""))
        {
            purchaseOrderNumber.requestFocus();
            throw new Exception("Please enter a purchase order number");
        }

        // Index 0 is the blank placeholder, so a picker left there fails the check.
        if (supplierName.getSelectedIndex() == 0)
        {
            supplierName.requestFocus();
            throw new Exception("Please select a supplier");
        }

        if (shippingCompanyName.getSelectedIndex() == 0)
        {
            shippingCompanyName.requestFocus();
            throw new Exception("Please select a shipping company");
        }

        if (warehouseName.getSelectedIndex() == 0)
        {
            warehouseName.requestFocus();
            throw new Exception("Please select a warehouse");
        }

        if (placedWithSupplierDate.getDate() == null)
        {
            placedWithSupplierDate.requestFocus();
            throw new Exception("Please enter the date the order was placed with the supplier");
        }

        // The item count comes from the grid, so there is no field to focus.
        if (items.getNumberOfItems() == 0)
        {
            throw new Exception("Please enter one or more purchase order items");
        }

        // Only an empty transport cost text fails; an entered 0.00 passes.
        if (transportCost.getText().equals(""))
        {
            transportCost.requestFocus();
            throw new Exception("Please enter the transport cost");
        }
    }

    /**
     * Initialise the panel
     */
    public void init()
    {
        purchaseOrderNumber.setFormatStyle((byte)0);

        // All six money fields share one two-decimal format. The two rates use
        // Params.exchangeRateFormat instead.
        AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
        totalItemCost.setAmountFormat(amountFormat);
        palletCost.setAmountFormat(amountFormat);
        transportCost.setAmountFormat(amountFormat);
        totalItemCostGBP.setAmountFormat(amountFormat);
        palletCostGBP.setAmountFormat(amountFormat);
        transportCostGBP.setAmountFormat(amountFormat);
        supplierCurrencyExchangeRate.setAmountFormat(Params.exchangeRateFormat);
        shippingCoCurrencyExchangeRate.setAmountFormat(Params.exchangeRateFormat);

        items.init();

        try
        {
            // A failure reading the delete permission is shown but does not stop the rest of init.
            boolean deleteEnabled = Params.deleteRecordsEnabled();

            deleteIncidentButton.setEnabled(deleteEnabled);
            deleteItemButton.setEnabled(deleteEnabled);
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        try
        {
            // The three lists load before clear(), which selects index 0 of each box and so needs
            // the placeholder entries in place. A failure in one list skips the lists after it and
            // is shown.
            getSuppliers();
            getShippingCompanies();
            getWarehouses();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        clear();
        purchaseOrderNumber.requestFocus();
    }

    /**
     * Clear all fields entered
     */
    public void clear()
    {
        // Resets the panel to a blank new order: purchaseOrderID 0, navigation disabled, each
        // picker on its blank entry, and each date chooser null.
        purchaseOrderID = 0;
        previous.setEnabled(false);
        next.setEnabled(false);
        purchaseOrderNumber.setText("");

        // When an index actually changes, selecting index 0 fires the listeners. Outside find()
        // these reload the blank supplier and shipping company details and tell the item grid.
        supplierName.setSelectedIndex(0);
        shippingCompanyName.setSelectedIndex(0);
        warehouseName.setSelectedIndex(0);
        dutyPaid.setSelected(false);
        warehouseReference.setText("");

        placedWithSupplierDate.setDate(null);
        collectedByShippingCoDate.setDate(null);
        expectedDeliveryDate.setDate(null);
        deliveredToWarehouseDate.setDate(null);
        landedAtWarehouseDate.setDate(null);
        AADNumber.setText("");

        // Each amount is cleared in its own try block, so one failing field does not stop the
        // rest. The finally blocks blank the currency label and symbol whatever happens.
        try
        {
            totalItemCost.setAmount("");
        }
        catch(Exception ex)
        {
        }
        finally
        {
            totalItemCostCcy.setText("");
            totalItemCostCcySymbol = "";
        }

        try
        {
            palletCost.setAmount("");
        }
        catch(Exception ex)
        {
        }
        finally
        {
            palletCostCcy.setText("");
            palletCostCcySymbol = "";
        }

        try
        {
            transportCost.setAmount("");
        }
        catch(Exception ex)
        {
        }
        finally
        {
            transportCostCcy.setText("");
            transportCostCcySymbol = "";
        }

        try
        {
            totalItemWeight.setAmount("");
        }
        catch(Exception ex)
        {
        }

        try
        {
            totalNumCases.setNumber("");
        }
        catch(Exception ex)
        {
        }

        try
        {
            totalNumPallets.setNumber("");
        }
        catch(Exception ex)
        {
        }

        // Index 0 reaches the container listener too, but getTransportCost returns at once for
        // index 0.
        containerType.setSelectedIndex(0);

        try
        {
            totalItemCostGBP.setAmount("");
        }
        catch(Exception ex)
        {
        }

        try
        {
            palletCostGBP.setAmount("");
        }
        catch(Exception ex)
        {
        }

        try
        {
            transportCostGBP.setAmount("");
        }
        catch(Exception ex)
        {
        }

        orderDate.setDate(null);
        transportDate.setDate(null);
        goodsInDate.setDate(null);

        supplierInvoiceNumber.setText("");
        supplierInvoiceDate.setDate(null);
        transportInvoiceNumber.setText("");
        transportInvoiceDate.setDate(null);

        notes.setText("");
        supplierNotes.setText("");
        transportNotes.setText("");

        // The item grid is cleared last. Setting foundPurchaseOrder to false makes modified()
        // compare against blank defaults.
        items.clear();

        foundPurchaseOrder = false;
        purchaseOrderNumber.requestFocus();
    }

    /**
     * Find the purchase order for the given ID
     * @param purchaseOrderID The purchase order ID
     * @param enablePrevious  Should the previous button be enabled?
     * @param enableNext      Should the next button be enabled?
     */
    public void find(long purchaseOrderID, boolean enablePrevious, boolean enableNext) throws Exception
    {
        // clear() runs first because it would otherwise undo the ID and the button states set
        // next.
        clear();
        this.purchaseOrderID = purchaseOrderID;
        previous.setEnabled(enablePrevious);
        next.setEnabled(enableNext);

        find();
    }

    /**
     * Find the purchase order for the current purchase order ID
     */
    public void find() throws Exception
    {
        // finding is set before any field changes and reset in finally even when a query throws.
        // This keeps the listeners fired by loading from overwriting stored rates, duty paid,
        // notes or the transport cost.
        finding = true;
        try
        {
        foundPurchaseOrder = false;

        // Columns are read by position, 1 to 31, below, so the select list and the getter indices
        // must change together. modified reads the same columns in the same order.
        String query = " select tblPurchaseOrder.PurchaseOrderNumber,        tblPurchaseOrder.SupplierID,        tblPurchaseOrder.ShippingCompanyID,        tblPurchaseOrder.WarehouseID," +
                       "\t tblPurchaseOrder.DutyPaid,        tblPurchaseOrder.WarehouseReference,        tblPurchaseOrder.PlacedWithSupplierDate,        tblPurchaseOrder.CollectedByShippingCoDate," +
                       "        tblPurchaseOrder.ExpectedDeliveryDate,        tblPurchaseOrder.DeliveredToWarehouseDate,        tblPurchaseOrder.LandedAtWarehouseDate,        tblPurchaseOrder.AADNumber," +
                       "        tblPurchaseOrder.SupplierTotalItemCost,        tblPurchaseOrder.SupplierPalletCost,        tblPurchaseOrder.TransportCost,        tblPurchaseOrder.SupplierCurrencyExchangeRate," +
                       "        tblPurchaseOrder.ShippingCoCurrencyExchangeRate,        tblPurchaseOrder.TotalItemCostGBP,        tblPurchaseOrder.PalletCostGBP,        tblPurchaseOrder.TransportCostGBP," +
                       "        tblPurchaseOrder.ContainerType,        tblPurchaseOrder.OrderDate,        tblPurchaseOrder.TransportDate,        tblPurchaseOrder.GoodsInDate," +
                       "        tblPurchaseOrder.SupplierInvoiceNumber,        tblPurchaseOrder.SupplierInvoiceDate,        tblPurchaseOrder.TransportInvoiceNumber,        tblPurchaseOrder.TransportInvoiceDate," +
                       "\t tblPurchaseOrder.Notes,\t tblPurchaseOrder.SupplierNotes,\t tblPurchaseOrder.TransportNotes" +
                       " from\t tblPurchaseOrder" +
                       " where\t tblPurchaseOrder.ID = " + purchaseOrderID;

        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
            {
                // Text columns may be null. The trimming further down runs only when a field's
                // text is not empty.
                purchaseOrderNumber.setText(resultSet.getString(1));
                int supplierID = resultSet.getInt(2);
                int shippingCompanyID = resultSet.getInt(3);
                int warehouseID = resultSet.getInt(4);
                String dutyPaid = resultSet.getString(5);
                warehouseReference.setText(resultSet.getString(6));
                placedWithSupplierDate.setDate(resultSet.getDate(7));
                collectedByShippingCoDate.setDate(resultSet.getDate(8));
                expectedDeliveryDate.setDate(resultSet.getDate(9));
                deliveredToWarehouseDate.setDate(resultSet.getDate(10));
                landedAtWarehouseDate.setDate(resultSet.getDate(11));
                AADNumber.setText(resultSet.getString(12));
                // The stored amounts, rates and GBP values are shown as saved, not recomputed.
                totalItemCost.setAmount(resultSet.getDouble(13));
                palletCost.setAmount(resultSet.getDouble(14));
                transportCost.setAmount(resultSet.getDouble(15));
                supplierCurrencyExchangeRate.setAmount(resultSet.getDouble(16));
                shippingCoCurrencyExchangeRate.setAmount(resultSet.getDouble(17));
                totalItemCostGBP.setAmount(resultSet.getDouble(18));
                palletCostGBP.setAmount(resultSet.getDouble(19));
                transportCostGBP.setAmount(resultSet.getDouble(20));
                int containerType = resultSet.getInt(21);
                orderDate.setDate(resultSet.getDate(22));
                transportDate.setDate(resultSet.getDate(23));
                goodsInDate.setDate(resultSet.getDate(24));
                supplierInvoiceNumber.setText(resultSet.getString(25));
                supplierInvoiceDate.setDate(resultSet.getDate(26));
                transportInvoiceNumber.setText(resultSet.getString(27));
                transportInvoiceDate.setDate(resultSet.getDate(28));
                notes.setText(resultSet.getString(29));
                supplierNotes.setText(resultSet.getString(30));
                transportNotes.setText(resultSet.getString(31));

                if (!purchaseOrderNumber.getText().equals(""))
                    purchaseOrderNumber.setText(purchaseOrderNumber.getText().trim());

                if (!warehouseReference.getText().equals(""))
                    warehouseReference.setText(warehouseReference.getText().trim());

                if (!AADNumber.getText().equals(""))
                    AADNumber.setText(AADNumber.getText().trim());

                if (!supplierInvoiceNumber.getText().equals(""))
                    supplierInvoiceNumber.setText(supplierInvoiceNumber.getText().trim());

                if (!transportInvoiceNumber.getText().equals(""))
                    transportInvoiceNumber.setText(transportInvoiceNumber.getText().trim());

                if (!notes.getText().equals(""))
                    notes.setText(notes.getText().trim());

                if (!supplierNotes.getText().equals(""))
                    supplierNotes.setText(supplierNotes.getText().trim());

                if (!transportNotes.getText().equals(""))
                    transportNotes.setText(transportNotes.getText().trim());

                // The pickers are set after the values are loaded. Their listeners record the
                // index and update the item grid, but with finding set they leave the loaded
                // values alone.
                supplierName.setSelectedItem(getSupplierName(supplierID));
                shippingCompanyName.setSelectedItem(getShippingCompanyName(shippingCompanyID));
                warehouseName.setSelectedItem(getWarehouseName(warehouseID));

                if ((dutyPaid != null) && (dutyPaid.equals("T")))
                    this.dutyPaid.setSelected(true);
                else
                    this.dutyPaid.setSelected(false);

                // The stored ContainerType is used directly as the box index. A value outside the
                // list makes setSelectedIndex throw IllegalArgumentException.
                this.containerType.setSelectedIndex(containerType);
                // The caret goes to position 0 so long names and notes show from their start.
                supplierName.getAutoTextFieldEditor().setCaretPosition(0);
                shippingCompanyName.getAutoTextFieldEditor().setCaretPosition(0);
                warehouseName.getAutoTextFieldEditor().setCaretPosition(0);

                notes.setCaretPosition(0);
                supplierNotes.setCaretPosition(0);
                transportNotes.setCaretPosition(0);

                foundPurchaseOrder = true;
            }

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Only after a row has loaded are the currency labels and symbols refreshed from the
        // chosen supplier and shipping company, still with finding set so the stored rates stay.
        // The items for this ID are loaded after that.
        if (foundPurchaseOrder)
        {
            try
            {
                setSupplier();
                setShippingCompany();
                items.find(purchaseOrderID);
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }

        }
        finally
        {
        finding = false;
        }
        // Focus returns to the number only when loading succeeded, because an exception leaves the
        // method before this line.
        purchaseOrderNumber.requestFocus();
    }

    /**
     * Setup a new purchase order
     */
    public void add()
    {
        // Prepares a new order on a cleared panel: a generated number and today as the placed
        // date. A numbering failure leaves both unset and shows the error.
        try
        {
            purchaseOrderNumber.setText(createPurchaseOrderNumber());
            placedWithSupplierDate.setDate(Params.getCurrentDate().getTime());
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        // Both rates stay locked until setSupplier or setShippingCompany unlocks them for a
        // currency other than GBP.
        supplierCurrencyExchangeRate.setEditable(false);
        supplierCurrencyExchangeRate.setBackground(Params.noEditColour);
        shippingCoCurrencyExchangeRate.setEditable(false);
        shippingCoCurrencyExchangeRate.setBackground(Params.noEditColour);
    }

    /**
     * Save the purchase order details entered
     * @return The purchase order ID of the saved record
     * @throws Exception
     */
    public long save() throws Exception
    {
        boolean insert = true;

        try
        {
            // No database work happens unless every mandatory field passes.
            checkMand();
        }
        catch (Exception me)
        {
            throw me;
        }

        // Does the purchase order exist?
        String select = "select 0 from tblPurchaseOrder where ID = " + purchaseOrderID;
        // A row under purchaseOrderID means update. No row, including for the 0 of a cleared
        // panel, means insert under a fresh ID.
        try
        {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", select);

            if (resultSet.next())
                insert = false;

            resultSet.close();
        }
        catch (SQLException ex)
        {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Text values start as a Java null, which string concatenation writes into the SQL as the
        // literal null, so blank fields store NULL. Fields with text are quoted after
        // StringManager.SQLStringFormat.
        String purchaseOrderNumber = null;
        // Duty paid defaults to 'F' and becomes 'T' when the box is ticked.
        String dutyPaid = "'F'";
        String warehouseReference = null;
        String AADNumber = null;
        String supplierInvoiceNumber = null;
        String transportInvoiceNumber = null;
        String notes = null;
        String supplierNotes = null;
        String transportNotes = null;

        if (!this.purchaseOrderNumber.getText().equals(""))
            purchaseOrderNumber = "'" + StringManager.SQLStringFormat(this.purchaseOrderNumber.getText()) + "'";

        if (!this.warehouseReference.getText().equals(""))
            warehouseReference = "'" + StringManager.SQLStringFormat(this.warehouseReference.getText()) + "'";

        if (!this.AADNumber.getText().equals(""))
            AADNumber = "'" + StringManager.SQLStringFormat(this.AADNumber.getText()) + "'";

        if (!this.supplierInvoiceNumber.getText().equals(""))
            supplierInvoiceNumber = "'" + StringManager.SQLStringFormat(this.supplierInvoiceNumber.getText()) + "'";

        if (!this.transportInvoiceNumber.getText().equals(""))
            transportInvoiceNumber = "'" + StringManager.SQLStringFormat(this.transportInvoiceNumber.getText()) + "'";

        if (!this.notes.getText().equals(""))
            notes = "'" + StringManager.SQLStringFormat(this.notes.getText()) + "'";

        if (!this.supplierNotes.getText().equals(""))
            supplierNotes = "'" + StringManager.SQLStringFormat(this.supplierNotes.getText()) + "'";

        if (!this.transportNotes.getText().equals(""))
            transportNotes = "'" + StringManager.SQLStringFormat(this.transportNotes.getText()) + "'";

        if (this.dutyPaid.isSelected())
            dutyPaid = "'T'";

        // Each chooser date is copied into a LightDateField so getDBDate can write it in
        // Params.dateDBFormat inside the statement.
        LightDateField placedWithSupplierDate = new LightDateField();
        placedWithSupplierDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        placedWithSupplierDate.setDate(this.placedWithSupplierDate.getDate());

        LightDateField collectedByShippingCoDate = new LightDateField();
        collectedByShippingCoDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        collectedByShippingCoDate.setDate(this.collectedByShippingCoDate.getDate());

        LightDateField expectedDeliveryDate = new LightDateField();
        expectedDeliveryDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        expectedDeliveryDate.setDate(this.expectedDeliveryDate.getDate());

        LightDateField deliveredToWarehouseDate = new LightDateField();
        deliveredToWarehouseDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        deliveredToWarehouseDate.setDate(this.deliveredToWarehouseDate.getDate());

        LightDateField landedAtWarehouseDate = new LightDateField();
        landedAtWarehouseDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        landedAtWarehouseDate.setDate(this.landedAtWarehouseDate.getDate());

        LightDateField orderDate = new LightDateField();
        orderDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        orderDate.setDate(this.orderDate.getDate());

        LightDateField transportDate = new LightDateField();
        transportDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        transportDate.setDate(this.transportDate.getDate());

        LightDateField goodsInDate = new LightDateField();
        goodsInDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        goodsInDate.setDate(this.goodsInDate.getDate());

        LightDateField supplierInvoiceDate = new LightDateField();
        supplierInvoiceDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        supplierInvoiceDate.setDate(this.supplierInvoiceDate.getDate());

        LightDateField transportInvoiceDate = new LightDateField();
        transportInvoiceDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        transportInvoiceDate.setDate(this.transportInvoiceDate.getDate());

        String saveStatement = "";

        if (insert)
        {
            try
            {
                // The new ID comes from IDGenerator before the insert and is kept in
                // purchaseOrderID, which the item save and the return value then use.
                purchaseOrderID = IDGenerator.getID("tblPurchaseOrder", "ID");
            }
            catch (Exception ex)
            {
                throw ex;
            }

            // Columns and values follow the same order as the select in find. The item total and
            // its GBP value are rounded to two places, while the pallet cost, transport cost and
            // rates go in unrounded.
            saveStatement = " insert into tblPurchaseOrder\t(ID,\t PurchaseOrderNumber,    SupplierID,    ShippingCompanyID,    WarehouseID,    DutyPaid,    WarehouseReference," +
                            "    PlacedWithSupplierDate,    CollectedByShippingCoDate,    ExpectedDeliveryDate,    DeliveredToWarehouseDate,    LandedAtWarehouseDate,    AADNumber," +
                            "\t SupplierTotalItemCost,\t SupplierPalletCost,\t TransportCost,\t SupplierCurrencyExchangeRate,\t ShippingCoCurrencyExchangeRate,\t TotalItemCostGBP," +
                            "\t PalletCostGBP,\t TransportCostGBP,    ContainerType,    OrderDate,    TransportDate,    GoodsInDate,    SupplierInvoiceNumber,    SupplierInvoiceDate," +
                            "    TransportInvoiceNumber,    TransportInvoiceDate,\t Notes,\t SupplierNotes,\t TransportNotes)" +
                            " values (" + purchaseOrderID + "," + purchaseOrderNumber + "," + getSupplierID((String)supplierName.getSelectedItem()) + "," +
                            getShippingCompanyID((String)shippingCompanyName.getSelectedItem()) + "," + getWarehouseID((String)warehouseName.getSelectedItem()) + "," +
                            dutyPaid + "," + warehouseReference + "," + placedWithSupplierDate.getDBDate() + "," + collectedByShippingCoDate.getDBDate() + "," +
                            expectedDeliveryDate.getDBDate() + "," + deliveredToWarehouseDate.getDBDate() + "," + landedAtWarehouseDate.getDBDate() + "," + AADNumber + "," +
                            Params.round(totalItemCost.getAmount(),2) + "," + palletCost.getAmount() + "," + transportCost.getAmount() + "," + supplierCurrencyExchangeRate.getAmount() + "," +
                            shippingCoCurrencyExchangeRate.getAmount() + "," + Params.round(totalItemCostGBP.getAmount(),2) + "," + palletCostGBP.getAmount() + "," + transportCostGBP.getAmount() + "," +
                            containerType.getSelectedIndex() + "," + orderDate.getDBDate() + "," + transportDate.getDBDate() + "," + goodsInDate.getDBDate() + "," + supplierInvoiceNumber + "," +
                            supplierInvoiceDate.getDBDate() + "," + transportInvoiceNumber + "," + transportInvoiceDate.getDBDate() + "," + notes + "," + supplierNotes + "," +
                            transportNotes + ")";
        }
        else
        {
            // The update writes every header column, not just the changed ones, keyed by
            // purchaseOrderID.
            saveStatement = " update tblPurchaseOrder" +
                            " set    PurchaseOrderNumber = " + purchaseOrderNumber+
                            ",        SupplierID = " + getSupplierID((String)supplierName.getSelectedItem()) +
                            ",        ShippingCompanyID = " + getShippingCompanyID((String)shippingCompanyName.getSelectedItem()) +
                            ",        WarehouseID = " + getWarehouseID((String)warehouseName.getSelectedItem()) +
                            ",        DutyPaid = " + dutyPaid +
                            ",        WarehouseReference = " + warehouseReference +
                            ",        PlacedWithSupplierDate = " + placedWithSupplierDate.getDBDate() +
                            ",        CollectedByShippingCoDate = " + collectedByShippingCoDate.getDBDate() +
                            ",        ExpectedDeliveryDate = " + expectedDeliveryDate.getDBDate() +
                            ",        DeliveredToWarehouseDate = " + deliveredToWarehouseDate.getDBDate() +
                            ",        LandedAtWarehouseDate = " + landedAtWarehouseDate.getDBDate() +
                            ",        AADNumber = " + AADNumber +
                            ",\t     SupplierTotalItemCost = " + Params.round(totalItemCost.getAmount(),2) +
                            ",\t     SupplierPalletCost = " + palletCost.getAmount() +
                            ",\t     TransportCost = " + transportCost.getAmount() +
                            ",\t     SupplierCurrencyExchangeRate = " + supplierCurrencyExchangeRate.getAmount() +
                            ",\t     ShippingCoCurrencyExchangeRate = " + shippingCoCurrencyExchangeRate.getAmount() +
                            ",\t     TotalItemCostGBP = " + Params.round(totalItemCostGBP.getAmount(),2) +
                            ",\t     PalletCostGBP = " + palletCostGBP.getAmount() +
                            ",\t     TransportCostGBP = " + transportCostGBP.getAmount() +
                            ",        ContainerType = " + containerType.getSelectedIndex() +
                            ",        OrderDate = " + orderDate.getDBDate() +
                            ",        TransportDate = " + transportDate.getDBDate() +
                            ",        GoodsInDate = " + goodsInDate.getDBDate() +
                            ",        SupplierInvoiceNumber = " + supplierInvoiceNumber +
                            ",        SupplierInvoiceDate = " + supplierInvoiceDate.getDBDate() +
                            ",        TransportInvoiceNumber = " + transportInvoiceNumber +
                            ",        TransportInvoiceDate = " + transportInvoiceDate.getDBDate() +
                            ",\t     Notes = " + notes +
                            ",\t     SupplierNotes = " + supplierNotes +
                            ",\t     TransportNotes = " + transportNotes +
                            " where  ID = " + purchaseOrderID;
        }

        try
        {
            // The header statement, the item rows and the product transactions are committed
            // together by one commit("db"). Any failure rolls back and rethrows; rollback errors
            // are ignored so the original error is the one reported.
            DatabaseManager.executeUpdate("db_statement", saveStatement);
            items.save(purchaseOrderID, landedAtWarehouseDate);
            // Receives the invoice number already quoted as an SQL literal, or null when blank,
            // together with the LightDateField copy of the invoice date.
            items.updateProductTransactions(supplierInvoiceNumber, supplierInvoiceDate);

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

        // After a successful save the stored row matches the form, so modified() compares with it
        // from now on.
        foundPurchaseOrder = true;

        return purchaseOrderID;
    }

    /**
     * Has the purchase order been modified?
     * @return True if the purchase order has been modified
     */
    public boolean modified()
    {
        // These locals hold the stored values. They stay blank, zero or unset when
        // foundPurchaseOrder is false, so a new order counts as modified once any field differs
        // from an empty form.
        boolean modifiedFlag = false;
        String purchaseOrderNumber = "";
        int supplierID = 0;
        int shippingCompanyID = 0;
        int warehouseID = 0;
        boolean dutyPaid = false;
        String warehouseReference = "";
        LightDateField placedWithSupplierDate = new LightDateField();
        LightDateField collectedByShippingCoDate = new LightDateField();
        LightDateField expectedDeliveryDate = new LightDateField();
        LightDateField deliveredToWarehouseDate = new LightDateField();
        LightDateField landedAtWarehouseDate = new LightDateField();
        String AADNumber = "";
        float totalItemCost = 0;
        float palletCost = 0;
        float transportCost = 0;
        float supplierCurrencyExchangeRate = 0;
        float shippingCoCurrencyExchangeRate = 0;
        float totalItemCostGBP = 0;
        float palletCostGBP = 0;
        float transportCostGBP = 0;
        int containerType = 0;
        LightDateField orderDate = new LightDateField();
        LightDateField transportDate = new LightDateField();
        LightDateField goodsInDate = new LightDateField();
        String supplierInvoiceNumber = "";
        LightDateField supplierInvoiceDate = new LightDateField();
        String transportInvoiceNumber = "";
        LightDateField transportInvoiceDate = new LightDateField();
        String notes = "";
        String supplierNotes = "";
        String transportNotes = "";

        placedWithSupplierDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        collectedByShippingCoDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        expectedDeliveryDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        deliveredToWarehouseDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        landedAtWarehouseDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        orderDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        transportDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        goodsInDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        supplierInvoiceDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        transportInvoiceDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        // The form dates are copied into LightDateFields with the same display format as the
        // stored ones, so both sides are compared as formatted text.
        LightDateField placedWithSupplierDt = new LightDateField();
        placedWithSupplierDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        placedWithSupplierDt.setDate(this.placedWithSupplierDate.getDate());

        LightDateField collectedByShippingCoDt = new LightDateField();
        collectedByShippingCoDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        collectedByShippingCoDt.setDate(this.collectedByShippingCoDate.getDate());

        LightDateField expectedDeliveryDt = new LightDateField();
        expectedDeliveryDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        expectedDeliveryDt.setDate(this.expectedDeliveryDate.getDate());

        LightDateField deliveredToWarehouseDt = new LightDateField();
        deliveredToWarehouseDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        deliveredToWarehouseDt.setDate(this.deliveredToWarehouseDate.getDate());

        LightDateField landedAtWarehouseDt = new LightDateField();
        landedAtWarehouseDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        landedAtWarehouseDt.setDate(this.landedAtWarehouseDate.getDate());

        LightDateField orderDt = new LightDateField();
        orderDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        orderDt.setDate(this.orderDate.getDate());

        LightDateField transportDt = new LightDateField();
        transportDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        transportDt.setDate(this.transportDate.getDate());

        LightDateField goodsInDt = new LightDateField();
        goodsInDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        goodsInDt.setDate(this.goodsInDate.getDate());

        LightDateField supplierInvoiceDt = new LightDateField();
        supplierInvoiceDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        supplierInvoiceDt.setDate(this.supplierInvoiceDate.getDate());

        LightDateField transportInvoiceDt = new LightDateField();
        transportInvoiceDt.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        transportInvoiceDt.setDate(this.transportInvoiceDate.getDate());

        // The stored row is read again on every call.
        if (foundPurchaseOrder)
        {
            String query = " select PurchaseOrderNumber,        SupplierID,        ShippingCompanyID,        WarehouseID," +
                           "\t     DutyPaid,        WarehouseReference,        PlacedWithSupplierDate,        CollectedByShippingCoDate," +
                           "        ExpectedDeliveryDate,        DeliveredToWarehouseDate,        LandedAtWarehouseDate,        AADNumber," +
                           "        SupplierTotalItemCost,        SupplierPalletCost,        TransportCost,        SupplierCurrencyExchangeRate," +
                           "        ShippingCoCurrencyExchangeRate,        TotalItemCostGBP,        PalletCostGBP,        TransportCostGBP," +
                           "        ContainerType,        OrderDate,        TransportDate,        GoodsInDate," +
                           "        SupplierInvoiceNumber,        SupplierInvoiceDate,        TransportInvoiceNumber,        TransportInvoiceDate," +
                           "\t     Notes,\t     SupplierNotes,\t     TransportNotes" +
                           " from   tblPurchaseOrder" +
                           " where  ID = " + purchaseOrderID;

            try
            {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next())
                {
                    purchaseOrderNumber = resultSet.getString(1);
                    supplierID = resultSet.getInt(2);
                    shippingCompanyID = resultSet.getInt(3);
                    warehouseID = resultSet.getInt(4);
                    String dutyPaidStr = resultSet.getString(5);
                    warehouseReference = resultSet.getString(6);
                    placedWithSupplierDate.setDate(resultSet.getDate(7));
                    collectedByShippingCoDate.setDate(resultSet.getDate(8));
                    expectedDeliveryDate.setDate(resultSet.getDate(9));
                    deliveredToWarehouseDate.setDate(resultSet.getDate(10));
                    landedAtWarehouseDate.setDate(resultSet.getDate(11));
                    AADNumber = resultSet.getString(12);
                    totalItemCost = resultSet.getFloat(13);
                    palletCost = resultSet.getFloat(14);
                    transportCost = resultSet.getFloat(15);
                    supplierCurrencyExchangeRate = resultSet.getFloat(16);
                    shippingCoCurrencyExchangeRate = resultSet.getFloat(17);
                    totalItemCostGBP = resultSet.getFloat(18);
                    palletCostGBP = resultSet.getFloat(19);
                    transportCostGBP = resultSet.getFloat(20);
                    containerType = resultSet.getInt(21);
                    orderDate.setDate(resultSet.getDate(22));
                    transportDate.setDate(resultSet.getDate(23));
                    goodsInDate.setDate(resultSet.getDate(24));
                    supplierInvoiceNumber = resultSet.getString(25);
                    supplierInvoiceDate.setDate(resultSet.getDate(26));
                    transportInvoiceNumber = resultSet.getString(27);
                    transportInvoiceDate.setDate(resultSet.getDate(28));
                    notes = resultSet.getString(29);
                    supplierNotes = resultSet.getString(30);
                    transportNotes = resultSet.getString(31);

                    // Null stored texts become empty strings and the rest are trimmed, matching
                    // the trimmed form text on the other side of most comparisons.
                    if (purchaseOrderNumber != null)
                        purchaseOrderNumber = purchaseOrderNumber.trim();
                    else
                        purchaseOrderNumber = "";

                    if (warehouseReference != null)
                        warehouseReference = warehouseReference.trim();
                    else
                        warehouseReference = "";

                    if (AADNumber != null)
                        AADNumber = AADNumber.trim();
                    else
                        AADNumber = "";

                    if (supplierInvoiceNumber != null)
                        supplierInvoiceNumber = supplierInvoiceNumber.trim();
                    else
                        supplierInvoiceNumber = "";

                    if (transportInvoiceNumber != null)
                        transportInvoiceNumber = transportInvoiceNumber.trim();
                    else
                        transportInvoiceNumber = "";

                    if (notes != null)
                        notes = notes.trim();
                    else
                        notes = "";

                    if (supplierNotes != null)
                        supplierNotes = supplierNotes.trim();
                    else
                        supplierNotes = "";

                    if (transportNotes != null)
                        transportNotes = transportNotes.trim();
                    else
                        transportNotes = "";

                    if ((dutyPaidStr != null) && (dutyPaidStr.equals("T")))
                        dutyPaid = true;
                }

                resultSet.close();
            }
            catch (Exception ex)
            {
                // Any failure while reading the stored row reports a change, so the save prompt
                // appears.
                return true;
            }
        }

        // Every comparison runs and can only set the flag; the item grid's own modified() is
        // consulted at the end in any case.
        if (!purchaseOrderNumber.equals(this.purchaseOrderNumber.getText().trim()))
            modifiedFlag = true;

        // The ID comparison goes through the name lookup, so a stored ID missing from the picker
        // list differs from the 0 that the lookup returns.
        if (supplierID != getSupplierID((String)supplierName.getSelectedItem()))
            modifiedFlag = true;

        if (shippingCompanyID != getShippingCompanyID((String)shippingCompanyName.getSelectedItem()))
            modifiedFlag = true;

        if (warehouseID != getWarehouseID((String)warehouseName.getSelectedItem()))
            modifiedFlag = true;

        if (dutyPaid != this.dutyPaid.isSelected())
            modifiedFlag = true;

        if (!warehouseReference.equals(this.warehouseReference.getText()))
            modifiedFlag = true;

        if (!placedWithSupplierDate.getText().equals(placedWithSupplierDt.getText()))
            modifiedFlag = true;

        if (!collectedByShippingCoDate.getText().equals(collectedByShippingCoDt.getText()))
            modifiedFlag = true;

        if (!expectedDeliveryDate.getText().equals(expectedDeliveryDt.getText()))
            modifiedFlag = true;

        if (!deliveredToWarehouseDate.getText().equals(deliveredToWarehouseDt.getText()))
            modifiedFlag = true;

        if (!landedAtWarehouseDate.getText().equals(landedAtWarehouseDt.getText()))
            modifiedFlag = true;

        if (!AADNumber.equals(this.AADNumber.getText().trim()))
            modifiedFlag = true;

        // Money values are rounded to two places and cast to float on both sides, so float and
        // double noise below a cent does not count. Example: a stored 10.004999 and a shown 10.00
        // both round to 10.00.
        if ((float)Params.round(totalItemCost, 2) != (float)Params.round(this.totalItemCost.getAmount(), 2))
            modifiedFlag = true;

        if ((float)Params.round(palletCost, 2) != (float)Params.round(this.palletCost.getAmount(), 2))
            modifiedFlag = true;

        if ((float)Params.round(transportCost, 2) != (float)Params.round(this.transportCost.getAmount(), 2))
            modifiedFlag = true;

        // Rates are compared as floats without rounding, so any digit difference counts.
        if (supplierCurrencyExchangeRate != (float)this.supplierCurrencyExchangeRate.getAmount())
            modifiedFlag = true;

        if (shippingCoCurrencyExchangeRate != (float)this.shippingCoCurrencyExchangeRate.getAmount())
            modifiedFlag = true;

        if ((float)Params.round(totalItemCostGBP, 2) != (float)Params.round(this.totalItemCostGBP.getAmount(), 2))
            modifiedFlag = true;

        if ((float)Params.round(palletCostGBP, 2) != (float)Params.round(this.palletCostGBP.getAmount(), 2))
            modifiedFlag = true;

        if ((float)Params.round(transportCostGBP, 2) != (float)Params.round(this.transportCostGBP.getAmount(), 2))
            modifiedFlag = true;

        // The stored container type is compared with the box index, the same value save writes.
        if (containerType != this.containerType.getSelectedIndex())
            modifiedFlag = true;

        if (!orderDate.getText().equals(orderDt.getText()))
            modifiedFlag = true;

        if (!transportDate.getText().equals(transportDt.getText()))
            modifiedFlag = true;

        if (!goodsInDate.getText().equals(goodsInDt.getText()))
            modifiedFlag = true;

        if (!supplierInvoiceNumber.equals(this.supplierInvoiceNumber.getText().trim()))
            modifiedFlag = true;

        if (!supplierInvoiceDate.getText().equals(supplierInvoiceDt.getText()))
            modifiedFlag = true;

        if (!transportInvoiceNumber.equals(this.transportInvoiceNumber.getText().trim()))
            modifiedFlag = true;

        if (!transportInvoiceDate.getText().equals(transportInvoiceDt.getText()))
            modifiedFlag = true;

        if (!notes.equals(this.notes.getText().trim()))
            modifiedFlag = true;

        if (!supplierNotes.equals(this.supplierNotes.getText().trim()))
            modifiedFlag = true;

        if (!transportNotes.equals(this.transportNotes.getText().trim()))
            modifiedFlag = true;

        // Unsaved item changes make the whole order count as modified.
        if (items.modified())
            modifiedFlag = true;

        return modifiedFlag;
    }

    /**
     * Add a key listener to all fields
     * @param l The key listener
     */
    public void addKeyListener(KeyListener l)
    {
        // Replaces JPanel.addKeyListener by attaching the listener to each field and to the item
        // grid, because Swing delivers key events to the focused component rather than to this
        // panel. The panel itself gets no listener.
        purchaseOrderNumber.addKeyListener(l);
        supplierName.addKeyListener(l);
        shippingCompanyName.addKeyListener(l);
        warehouseName.addKeyListener(l);
        dutyPaid.addKeyListener(l);
        warehouseReference.addKeyListener(l);
        placedWithSupplierDate.addKeyListener(l);
        collectedByShippingCoDate.addKeyListener(l);
        expectedDeliveryDate.addKeyListener(l);
        deliveredToWarehouseDate.addKeyListener(l);
        landedAtWarehouseDate.addKeyListener(l);
        AADNumber.addKeyListener(l);
        totalItemCost.addKeyListener(l);
        palletCost.addKeyListener(l);
        transportCost.addKeyListener(l);
        totalItemCostCcy.addKeyListener(l);
        palletCostCcy.addKeyListener(l);
        transportCostCcy.addKeyListener(l);
        totalItemWeight.addKeyListener(l);
        totalNumCases.addKeyListener(l);
        totalNumPallets.addKeyListener(l);
        containerType.addKeyListener(l);
        supplierCurrencyExchangeRate.addKeyListener(l);
        shippingCoCurrencyExchangeRate.addKeyListener(l);
        totalItemCostGBP.addKeyListener(l);
        palletCostGBP.addKeyListener(l);
        transportCostGBP.addKeyListener(l);
        orderDate.addKeyListener(l);
        transportDate.addKeyListener(l);
        goodsInDate.addKeyListener(l);
        supplierInvoiceNumber.addKeyListener(l);
        supplierInvoiceDate.addKeyListener(l);
        transportInvoiceNumber.addKeyListener(l);
        transportInvoiceDate.addKeyListener(l);
        notes.addKeyListener(l);
        supplierNotes.addKeyListener(l);
        transportNotes.addKeyListener(l);
        items.addKeyListener(l);
    }

    /**
     * Delete the given purchase order from the database
     *
     * @param purchaseOrderID The purchase order ID
     * @throws Exception
     */
    public static void deletePurchaseOrder(long purchaseOrderID) throws Exception
    {
        // Static, so it needs no panel. It removes the item rows and then the header for the given
        // ID and commits both together, rolling back on any failure. An ID with no row deletes
        // nothing and still commits.
        String query = "";
        String delete = "";
        String purchaseOrderNumber = "";

        try
        {
            query = " select PurchaseOrderNumber" +
                    " from   tblPurchaseOrder" +
                    " where  ID = " + purchaseOrderID;

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            if (resultSet.next())
            {
                purchaseOrderNumber = resultSet.getString(1);

                if (purchaseOrderNumber != null)
                    purchaseOrderNumber = purchaseOrderNumber.trim();
            }

            resultSet.close();

            // Items go before the header so that no item row is left pointing at a deleted order.
            delete = " delete from tblPurchaseOrderItem where  PurchaseOrderID = " + purchaseOrderID;
            DatabaseManager.executeUpdate("db_statement", delete);

            delete = " delete from tblPurchaseOrder where  ID = " + purchaseOrderID;
            DatabaseManager.executeUpdate("db_statement", delete);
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
     * Get the purchase order number
     * @return The purchase order number
     */
    public String getPurchaseOrderNumber()
    {
        return purchaseOrderNumber.getText();
    }

    /**
     * Get the date the order was placed
     * @return The date the order was placed
     */
    public String getPlacedWithSupplierDate()
    {
        // Returns the placed date as text in the display format, by way of a LightDateField copy
        // of the chooser's date.
        LightDateField placedWithSupplierDate = new LightDateField();
        placedWithSupplierDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        placedWithSupplierDate.setDate(this.placedWithSupplierDate.getDate());

        return placedWithSupplierDate.getText();
    }

    /**
     * Get the supplier ID
     * @return The supplier ID
     */
    public Integer getSupplierID()
    {
        // Resolves the selected name to its ID, boxed as an Integer. It is 0 for the blank entry
        // or an unknown name.
        return getSupplierID((String)supplierName.getSelectedItem());
    }

    /**
     * Get the supplier name
     * @return The supplier name
     */
    public String getSupplier()
    {
        // Returns the selected item exactly as shown; the blank entry gives the empty string.
        return (String)supplierName.getSelectedItem();
    }

    /**
     * Get the shipping company name
     * @return The shipping company name
     */
    public String getShippingCompany()
    {
        return (String)shippingCompanyName.getSelectedItem();
    }

    /**
     * Get the warehouse ID
     * @return The warehouse ID
     */
    public Integer getWarehouseID()
    {
        // Same name-to-ID resolution for the warehouse; 0 when the blank entry is selected.
        return getWarehouseID((String)warehouseName.getSelectedItem());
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
     * Get the warehouse reference
     * @return The warehouse reference
     */
    public String getWarehouseReference()
    {
        return warehouseReference.getText();
    }

    /**
     * Get the delivered flag
     * @return The delivered flag
     */
    public boolean getDelivered()
    {
        // An order counts as delivered once the delivered-to-warehouse date is set, whatever the
        // other dates hold.
        boolean delivered = false;

        if (deliveredToWarehouseDate.getDate() != null)
            delivered = true;

        return delivered;
    }

    /**
     * Get the item cost currency symbol
     * @return The item cost currency symbol
     */
    public String getItemCostCcySymbol()
    {
        // Set by setSupplier, and empty after clear() or while the supplier has no currency.
        return totalItemCostCcySymbol;
    }

    /**
     * Get the pallet cost currency symbol
     * @return The pallet cost currency symbol
     */
    public String getPalletCostCcySymbol()
    {
        return palletCostCcySymbol;
    }

    /**
     * Get the transport cost currency symbol
     * @return The transport cost currency symbol
     */
    public String getTransportCostCcySymbol()
    {
        // Set by setShippingCompany, and empty after clear() or while the shipping company has no
        // currency.
        return transportCostCcySymbol;
    }

    /**
     * Get the duty paid?
     * @return The duty paid option
     */
    public Boolean getDutyPaid()
    {
        // Boxed copy of the duty paid box's current state.
        return new Boolean(dutyPaid.isSelected());
    }
}
