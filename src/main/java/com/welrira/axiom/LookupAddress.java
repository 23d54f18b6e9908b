/*
 * Runs a modal-free address lookup dialog that searches a postcode service as the user types,
 * lists the matches in a one-column table and hands the chosen address back to the caller. The
 * constructor loads the access token and country list in init, then builds and shows the dialog.
 * Results are grouped: a row whose count exceeds one is a group, and choosing it queries again
 * inside that group, with filterIDs and filterNo recording the path so the back button can step
 * out. A row with count one is fetched in full and passed to the parent's showAddress method by
 * reflection.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MultiLineHTMLCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Owns the dialog, its controls and the drill-down state; each instance shows one dialog, built
 * once in the constructor.
 */
class LookupAddress {
    /**
     * Receiver of the chosen address; its class must have a public showAddress(Address) method,
     * looked up by reflection.
     */
    private Object parent;
    /**
     * Window the dialog is centred on and attached to; it also gets the wait cursor during
     * searches.
     */
    private Window parentDialog;
    /**
     * Text to search for as soon as the dialog opens; null or empty means wait for typing.
     */
    private String postcodeSearch;
    private EscapeDialog dialog;

    // Lookup table
    private LookupAddressModel lookupAddressModel = new LookupAddressModel();
    /**
     * The table reads its single column from lookupAddressModel, whose keys vector is
     * index-aligned with the rows.
     */
    private JTable lookupAddressTable = new JTable(lookupAddressModel);

    /**
     * Set from the database in init; every search and retrieval needs it non-empty.
     */
    private String accessToken = "";
    private TextField queryString = new TextField(30);
    private AutoCompleteComboBox country = new AutoCompleteComboBox(new Vector<String>());
    private JButton back, okay;
    private Address address;

    /**
     * Row last selected in the table; the selection listener keeps it when the selection is
     * cleared, so selectAddress still has a row to read.
     */
    private int selectedRow = 0;
    private int previousSelectedRow = 0;
    /**
     * countryCodes and countryNames are parallel lists filled in init; index i of one matches
     * index i of the other.
     */
    private Vector<String> countryCodes = new Vector<String>();
    private Vector<String> countryNames = new Vector<String>();
    /**
     * Stack of group IDs entered by drilling down; filterNo indexes the group currently shown, and
     * -1 means the top-level search with an empty stack.
     */
    private Vector<String> filterIDs = new Vector<String>();
    private int filterNo = -1;

    /**
     * Any failure in init, such as a missing token or a database error, is shown as a message and
     * skips createDialog, so no dialog appears.
     */
    LookupAddress(Object parent, Window parentDialog, String postcodeSearch) {
        this.parent = parent;
        this.parentDialog = parentDialog;
        this.postcodeSearch = postcodeSearch;
        try {
            init();
            createDialog();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this.parentDialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The dialog is non-modal, so this returns as soon as it is visible and the result arrives
     * later through the parent's showAddress.
     */
    private void createDialog() {
        if (parentDialog instanceof JFrame) {
            dialog = new EscapeDialog((JFrame) parentDialog, "Addresses", false);
        }
        if (parentDialog instanceof EscapeDialog) {
            dialog = new EscapeDialog((EscapeDialog) parentDialog, "Addresses", false);
        }
        dialog.addWindowListener(new WindowAdapter() {
            // Waits for the window to open before searching, so the find call can pack and focus a
            // dialog that is already shown.
            public void windowOpened(WindowEvent e) {
                if (postcodeSearch != null && !postcodeSearch.equals("")) {
                    queryString.setText(postcodeSearch);
                    find();
                }
            }
        });

        JScrollPane resultsPane = resultsTable();

        okay = new JButton("Ok");
        okay.setMnemonic('O');
        okay.setEnabled(false);
        okay.setToolTipText("Accept the currently selected address");
        okay.setPreferredSize(new Dimension(65, 25));
        // With results, Ok acts like a double-click on the selected row; with an empty table it
        // only closes the dialog.
        okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (lookupAddressModel.getRowCount() > 0) {
                    try {
                        selectAddress();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    dialog.dispose();
                }
            }
        });
        JPanel okayPanel = new JPanel();
        okayPanel.setLayout(new BorderLayout());
        okayPanel.add(okay, BorderLayout.NORTH);
        okayPanel.setBorder(new EmptyBorder(0, 10, 10, 0));

        JPanel workPanel = new JPanel();
        workPanel.setLayout(new BorderLayout());
        workPanel.add(filterPanel(), BorderLayout.NORTH);
        workPanel.add(resultsPane, BorderLayout.CENTER);
        workPanel.add(okayPanel, BorderLayout.EAST);
        workPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        dialog.getContentPane().add(workPanel, BorderLayout.CENTER);
        dialog.pack();

        // Centres the dialog over the parent: a parent 800 wide at x=100 with a dialog 500 wide
        // gives 400 - 250 = 150, so the dialog sits at x=250.
        Point point = parentDialog.getLocation();
        int frameHeight = parentDialog.getHeight();
        int frameWidth = parentDialog.getWidth();
        int dialogHeight = dialog.getHeight();
        int dialogWidth = dialog.getWidth();

        int translateX = ((frameWidth / 2) - (dialogWidth / 2));
        int translateY = ((frameHeight / 2) - (dialogHeight / 2));
        point.translate(translateX, translateY);
        dialog.setLocation(point);
        dialog.setVisible(true);
    }

    /**
     * Builds the search row (query field and back button) above the country row, with the labels
     * in a separate grid of two rows beside the fields.
     */
    private JPanel filterPanel() {
        queryString.addKeyListener(new KeyAdapter() {
            // Each key release that can change the text, with non-empty text, runs a fresh
            // top-level search and drops any group chain. Navigation, modifier and tab keys are
            // ignored. Empty text leaves the previous results in place.
            public void keyReleased(final KeyEvent ke) {
                if (ke.getKeyChar() == KeyEvent.CHAR_UNDEFINED || ke.getKeyCode() == KeyEvent.VK_TAB) {
                    return;
                }
                if (!queryString.getText().equals("")) {
                    if (!filterIDs.isEmpty()) {
                        filterIDs = new Vector<String>();
                        filterNo = -1;
                    }
                    find();
                    // find moves focus to the table when it has results, so focus is returned here
                    // to let the user keep typing.
                    queryString.requestFocus();
                }
            }
        });
        queryString.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent fe) {
                // Clears any selection and puts the caret at the end, so keystrokes on focus
                // append to the text and do not replace it.
                queryString.select(0, 0);
                queryString.setCaretPosition(queryString.getDocument().getLength());
            }
        });

        back = new JButton(Images.backIcon);
        back.setPreferredSize(new Dimension(21, 21));
        back.setVisible(false);
        back.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Steps out one level. With filterIDs [A, B, C] and filterNo 2, filterNo becomes
                // 1, C is removed and group B is queried again. From the first group (filterNo 0)
                // the stack is reset and the plain top-level search runs.
                if (!filterIDs.isEmpty() && filterNo > 0) {
                    filterNo--;
                    for (int i1 = (filterIDs.size() - 1); i1 > filterNo; i1--) {
                        filterIDs.removeElementAt(i1);
                    }
                    find(filterIDs.elementAt(filterNo));
                } else {
                    filterIDs = new Vector<String>();
                    filterNo = -1;
                    find();
                }
            }
        });

        country.setEditable(true);
        country.setBackground(Color.white);
        country.setFont(country.getFont().deriveFont(com.welrira.axiom.Params.applicationFontStyle));
        // Strict mode on the combo keeps the selection to names from the list loaded in init.
        country.setStrict(true);

        JPanel queryStringPanel = new JPanel();
        queryStringPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        queryStringPanel.add(queryString);
        queryStringPanel.add(new JLabel("    "));
        queryStringPanel.add(back);

        JPanel countryPanel = new JPanel();
        countryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        countryPanel.add(country);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new GridLayout(2, 0, 0, 7));
        labelPanel.add(new JLabel("Postcode or address: "));
        labelPanel.add(new JLabel("Country: "));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new GridLayout(2, 0, 0, 3));
        fieldPanel.add(queryStringPanel);
        fieldPanel.add(countryPanel);

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel.add(labelPanel);
        detailsPanel.add(fieldPanel);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(detailsPanel, BorderLayout.WEST);
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        return panel;
    }

    private JScrollPane resultsTable() {
        JScrollPane scrollpane = new JScrollPane(lookupAddressTable);
        lookupAddressTable.setPreferredScrollableViewportSize(new Dimension(500, 350));
        setColumnSizes();
        setColumnCells();
        lookupAddressTable.setShowHorizontalLines(false);
        lookupAddressTable.setRowHeight(lookupAddressTable.getRowHeight() * 2);
        // Records the lowest selected index; a cleared selection (index -1) leaves selectedRow
        // unchanged, and previousSelectedRow keeps the prior value, never below zero.
        lookupAddressTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (selectedRow < 0) {
                    previousSelectedRow = 0;
                } else {
                    previousSelectedRow = selectedRow;
                }
                int row = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
                if (row >= 0) {
                    selectedRow = row;
                }
            }
        });
        lookupAddressTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click selects like Ok: it either drills into a group or accepts a
                // single address.
                if (e.getClickCount() == 2) {
                    try {
                        selectAddress();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        return scrollpane;
    }

    /**
     * Re-run after each model change because the model fires a null event, which JTable treats as
     * a structure change and rebuilds its columns, losing the width and renderer.
     */
    private void setColumnSizes() {
        TableColumn column = null;
        column = lookupAddressTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(400);
    }

    private void setColumnCells() {
        TableCellRenderer headerRenderer = lookupAddressTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Addresses");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(JLabel.CENTER);
        }
        // Renders the label HTML built in executeQuery (bold first line, italic count) over the
        // doubled row height.
        MultiLineHTMLCellRenderer multiLineRenderer = new MultiLineHTMLCellRenderer(false, false);
        multiLineRenderer.setToolTipText("Address");
        lookupAddressTable.getColumnModel().getColumn(0).setCellRenderer(multiLineRenderer);
    }

    /**
     * Maps a display name to its service code by position in the parallel lists; a name not in the
     * list, including null, gives "gbr".
     */
    private String getCountryCode(String countryName) {
        String countryCode = "gbr";
        int i = countryNames.indexOf(countryName);
        if (i >= 0) {
            countryCode = countryCodes.elementAt(i);
        }
        return countryCode;
    }

    /**
     * Reverse of getCountryCode; an unknown code gives null and not a fallback.
     */
    private String getCountryName(String countryCode) {
        String countryName = null;
        int i = countryCodes.indexOf(countryCode);
        if (i >= 0) {
            countryName = countryNames.elementAt(i);
        }
        return countryName;
    }

    /**
     * Acts on the row in selectedRow; rows with an empty or null ID do nothing. Count one
     * retrieves the full address, stamps it with the country name shown in the combo, sends it to
     * the parent and closes. A larger count pushes the ID and lists that group's members.
     */
    private void selectAddress() throws Exception {
        CraftyClicks.CCAddress ccaddress = lookupAddressModel.getKeyValueAt(selectedRow);
        if (ccaddress.getID() != null && !ccaddress.getID().equals("")) {
            if (ccaddress.getCount() == 1) {
                // The code sent to the service comes from the combo's current name, so changing
                // the country between search and selection changes the retrieval code.
                address = CraftyClicks.retrieveAddress(accessToken, ccaddress.getID(), getCountryCode((String) country.getSelectedItem()));
                address.setCountry((String) country.getSelectedItem());
                showAddress();
                dialog.dispose();
            } else {
                filterNo++;
                filterIDs.addElement(ccaddress.getID());
                find(ccaddress.getID());
            }
        }
    }

    /**
     * getMethod finds public methods only, and the lookup needs the exact Address parameter type;
     * any failure is printed and the caller still closes the dialog.
     */
    private void showAddress() {
        try {
            final Class[] parameterTypes = {
                    com.welrira.axiom.Address.class
            };
            final Object arguments[] = {
                    address
            };
            Method showAddressMethod = parent.getClass().getMethod("showAddress", parameterTypes);
            showAddressMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the token from parameter row ID 1, trimming it and turning null into empty, then loads
     * the available countries and preselects the one matching the service's IP-based country code.
     * Throws if the token is missing, so no dialog is built.
     */
    public void init() throws Exception {
        String defaultCountry = "";
        String query = " select PostcodeAccessToken from   tblParameters where  ID = 1";
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                accessToken = resultSet.getString(1);
                if (accessToken != null) {
                    accessToken = accessToken.trim();
                } else {
                    accessToken = "";
                }
            }
            resultSet.close();
        } catch (SQLException ex) {
            // Folds SQL state and vendor code into the message, because the constructor shows only
            // getMessage.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        if (accessToken == null || accessToken.equals("")) {
            throw new Exception("No postcode access token has been set up");
        } else {
            // If no country list comes back, the combo stays empty and getCountryCode falls back
            // to "gbr" for every search.
            CraftyClicks.CCCountry ccCountry = CraftyClicks.getAvailableCountries(accessToken);
            if (ccCountry != null) {
                countryCodes = ccCountry.getCountryCodes();
                countryNames = ccCountry.getCountryNames();
                country.setDataList(countryNames);
                country.setPreferredSize(new Dimension((int) country.getPreferredSize().getWidth(), 20));
                // defaultCountry is set to empty above, so the IP-based choice is the one used
                // here.
                if (defaultCountry == null || defaultCountry.equals("")) {
                    if (ccCountry.getIPCountryCode() != null && !ccCountry.getIPCountryCode().equals("")) {
                        country.setSelectedItem(getCountryName(ccCountry.getIPCountryCode()));
                    }
                } else {
                    if (countryNames.indexOf(defaultCountry) >= 0) {
                        country.setSelectedItem(defaultCountry);
                    } else if (ccCountry.getIPCountryCode() != null && !ccCountry.getIPCountryCode().equals("")) {
                        country.setSelectedItem(getCountryName(ccCountry.getIPCountryCode()));
                    }
                }
            }
        }
    }

    /**
     * Resets the table and hides the controls that need results, then restores the column settings
     * that the model's null event discards.
     */
    public void clear() {
        okay.setEnabled(false);
        back.setVisible(false);
        lookupAddressModel.clear();
        setColumnSizes();
        setColumnCells();
    }

    /**
     * Top-level search with no group filter; also hides the back button.
     */
    public void find() {
        find(null);
    }

    /**
     * Shared search path. A null filterID searches the query text at the top level; a non-null one
     * lists the members of that group and shows the back button. Errors are reported but do not
     * stop the cursor reset and repack.
     */
    private void find(String filterID) {
        if (filterID == null) {
            back.setVisible(false);
        } else {
            back.setVisible(true);
        }
        // Wait cursors are set before the blocking service call on the event thread and always
        // restored below, since the catch only reports.
        parentDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        lookupAddressTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            lookupAddressModel.executeQuery(filterID);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parentDialog, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        setColumnSizes();
        setColumnCells();
        // No rows disables Ok and reports on the application status bar; a result selects row 0 so
        // Ok and Enter act on the first match.
        if (lookupAddressModel.getRowCount() < 1) {
            lookupAddressModel.clear();
            lookupAddressModel.clear();
            setColumnSizes();
            setColumnCells();
            okay.setEnabled(false);
            Params.navigation.setStatus("No matching entries found");
        } else {
            lookupAddressTable.addRowSelectionInterval(0, 0);
            lookupAddressTable.requestFocus();
            okay.setEnabled(true);
        }
        parentDialog.setCursor(Cursor.getDefaultCursor());
        dialog.setCursor(Cursor.getDefaultCursor());
        lookupAddressTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
        // Repacks because the row count changes the table's preferred size.
        dialog.pack();
    }

    /**
     * Safe to call when createDialog never ran, since dialog is then still null.
     */
    public void close() {
        if (dialog != null) {
            dialog.dispose();
        }
    }

    /**
     * Holds the rendered labels in rows and the source entries in keys at the same indices, so row
     * i's selection maps to keys[i] for IDs and counts.
     */
    class LookupAddressModel extends AbstractTableModel {
        String[] columnNames = {"Address"};
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<CraftyClicks.CCAddress> keys = new Vector<CraftyClicks.CCAddress>();

        public LookupAddressModel() {
        }

        /**
         * Replaces the contents with one row per result for the current query text, country and
         * optional group ID. For label1 "10 High St", label2 "Town" and count 3 the cell is "<b>10
         * High St</b> Town <i>(3 more)</i>". An empty label1 leaves only the count part, even when
         * label2 is set.
         */
        public void executeQuery(String filterID) throws Exception {
            if (accessToken != null && !accessToken.equals("")) {
                // Clearing first means a failing service call leaves the table empty and not
                // showing stale rows.
                clear();
                Vector<CraftyClicks.CCAddress> addresses = CraftyClicks.findAddresses(accessToken, queryString.getText(), filterID, getCountryCode((String) country.getSelectedItem()));
                for (int i = 0; i < addresses.size(); i++) {
                    CraftyClicks.CCAddress address = addresses.elementAt(i);
                    String label1 = address.getLabel1();
                    String label2 = address.getLabel2();

                    String addr = "";
                    if (label1 != null && !label1.equals("")) {
                        if (label2 != null && !label2.equals("")) {
                            addr = "<b>" + label1 + "</b> " + label2;
                        } else {
                            addr = label1;
                        }
                    }
                    if (address.getCount() > 1) {
                        addr += " <i>(" + address.getCount() + " more)</i>";
                    }
                    Vector<Object> newRow = new Vector<Object>();
                    newRow.addElement(addr);
                    rows.addElement(newRow);
                    keys.addElement(address);
                }
                try {
                    // A null event makes JTable redraw everything and rebuild its columns, which
                    // is why callers reapply the column settings afterwards.
                    fireTableChanged(null);
                } catch (Exception e) {
                }
            } else {
                throw new Exception("No postcode access token has been set up");
            }
        }

        public void clear() {
            // Fresh vectors and not cleared ones, so nothing keeps old rows through a shared
            // reference.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<CraftyClicks.CCAddress>();
            try {
                fireTableChanged(null);
            } catch (Exception e) {
            }
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        public String getColumnName(int column) {
            if (columnNames[column] != null) {
                return columnNames[column];
            } else {
                return "";
            }
        }

        public Class getColumnClass(int column) {
            if (column == 0) {
                return String.class;
            } else {
                return Object.class;
            }
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }

        /**
         * Returns the service entry behind a row; an index outside the results throws, as after an
         * empty search.
         */
        public CraftyClicks.CCAddress getKeyValueAt(int aRow) {
            return keys.elementAt(aRow);
        }

        public void setKeyValueAt(CraftyClicks.CCAddress value, int row) {
            keys.setElementAt(value, row);
        }

        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        /**
         * Changes only the displayed label; the matching keys entry stays as it was.
         */
        public void setValueAt(Object value, int row, int column) {
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);
        }
    }
}
