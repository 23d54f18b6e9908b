/*
 * Shows and edits the rows of tblSupplierWebUser that belong to one supplier ID, one page at a
 * time, in a sortable three-column table with back and forward buttons. find(long) stores the ID
 * and has the inner table model count the matches, build an ordered query and load the first page.
 * The buttons re-run that query and skip ahead to reach other pages. Cell edits and added rows are
 * tracked as model row indices until save(long) turns them into insert or update statements, while
 * delete() deletes at once and commits. Every model reload rebuilds the table's columns, so
 * widths, renderers and editors are reapplied after each one.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

// this class is used for displaying and editing the web users of a supplier

class SupplierWebUsers extends JPanel {
    /**
     * Owner panel. actionSave reaches its public no-argument actionSave method by reflection, so
     * the object passed here must declare one, or saving before a re-sort reports a
     * NoSuchMethodException.
     */
    private Object parent;
    /**
     * Owner window for every dialog that this panel and its model show.
     */
    private JFrame parentFrame;
    /**
     * Supplier whose users are listed. The model splices it into its select, count, insert and
     * username-check SQL, so find(long) or save(long) must set it first; clear() resets it to 0.
     */
    private long supplierID;
    private SupplierWebUsersModel supplierWebUsersModel = new SupplierWebUsersModel();
    private JTable supplierWebUsersTable = new JTable(supplierWebUsersModel);
    private JScrollPane supplierWebUsersTableScrollPane =
                new JScrollPane(supplierWebUsersTable);
    private JButton navigateBack;
    private JButton navigateForward;
    private JLabel navigateLabel = new JLabel();
    /**
     * Model column index of the current sort, 0 to 2. executeQuery maps it to an order-by on
     * Username, Password or Name.
     */
    private int sortColumn = 0;
    /**
     * Either "asc" or "desc", appended verbatim to the order-by clause; a second click on the same
     * header flips it.
     */
    private String sortDirection = "asc";
    /**
     * Lowest selected view row, or -1 when the selection is empty, kept current by the selection
     * listener.
     */
    private int selectedRow = 0;
    /**
     * Key event most recently seen by any of the three cell editors. The listeners share it and
     * clear it after a Tab has been handled.
     */
    private KeyEvent lastKeyEvent;

    // constructor
    SupplierWebUsers(Object parent, JFrame parentFrame) {
        this.parent = parent;
        this.parentFrame = parentFrame;
        resultsTable();

        // navigation panel
        JPanel navigationPanel = setupNavigationPanel();

        // main panel
        setLayout(new BorderLayout(0, 5));
        add(supplierWebUsersTableScrollPane, BorderLayout.CENTER);
        add(navigationPanel, BorderLayout.SOUTH);

        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    /**
     * Sets the table's preferred viewport size and font, applies column widths and editors, and
     * installs a header click listener for sorting and a selection listener. The 300 by 100 size
     * is only a preference, so the BorderLayout centre can still stretch the table.
     */
    private void resultsTable() {
        // resultsTable model
        supplierWebUsersTable.setPreferredScrollableViewportSize(
                    new Dimension(300, 100));

        supplierWebUsersTable.setFont(supplierWebUsersTable.getFont().deriveFont(11f));
        setColumnSizes();
        setColumnCells();

        supplierWebUsersTable.setShowHorizontalLines(false);

        // register JTableHeader listener and invoke method to re-sort by selected column
        JTableHeader th = supplierWebUsersTable.getTableHeader();
        th.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    TableColumnModel columnModel = supplierWebUsersTable.getColumnModel();
                    // Converting the view index to a model index keeps sorting on the right field
                    // after the user drags columns into a new order. A click past the last column
                    // gives -1, which the test below ignores.
                    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                    int column = supplierWebUsersTable.convertColumnIndexToModel(viewColumn);

                    if ((e.getClickCount() == 1) && (column != -1)) {
                        try {
                            // check if the current record set is updated and prompt to save before prov. to refresh
                            if (modified()) {
                                // A new query would replace the loaded page along with its unsaved
                                // edits, so the user chooses first. Yes saves through the owner,
                                // No drops the edits, and Cancel or closing the dialog leaves both
                                // the sort and the data as they are.
                                int option = JOptionPane.showConfirmDialog(parentFrame,
                                            "Do you want to save the changes made",
                                            "Save Changes",
                                            JOptionPane.YES_NO_CANCEL_OPTION,
                                            JOptionPane.QUESTION_MESSAGE);

                                if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                                    return;
                                }
                                if (option == JOptionPane.YES_OPTION) {
                                    actionSave();
                                }
                            }

                            // Example: sorted on Username asc, a click on Username gives desc and
                            // a further click gives asc again, while a click on Name gives Name
                            // asc. Because sortColumn starts at 0 with "asc", the very first click
                            // on Username already sorts descending.
                            if (column == sortColumn) {
                                if (sortDirection.equals("asc")) {
                                    sortDirection = "desc";
                                } else {
                                    sortDirection = "asc";
                                }
                            } else {
                                sortDirection = "asc";
                            }

                            sortColumn = column;
                            // Re-runs the query from the first page in the new order.
                            find();
                        } catch (Exception ex) {
                            // Errors from saving, such as a missing username or password, land
                            // here before sortColumn changes, so the re-sort is abandoned. find()
                            // reports its own query errors.
                            JOptionPane.showMessageDialog(parentFrame,
                                        ex.getMessage(),
                                        "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });

        // register selection listener to keep track of last selected row
        supplierWebUsersTable.getSelectionModel()
                         .addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // getMinSelectionIndex returns -1 when nothing is selected, for example right
                    // after clearSelection in delete().
                    selectedRow = ((ListSelectionModel) e.getSource())
                                        .getMinSelectionIndex();
                }
            });
    }

    /**
     * Builds the bottom strip, with the record-range label in the left half and the back and
     * forward buttons in the right half. Both buttons start disabled, and find() sets them from
     * the first loaded page.
     */
    private JPanel setupNavigationPanel() {
        // navigation
        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);
        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);

        // navigate back listener
        navigateBack.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    try {
                        navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // previousRecordSet re-executes the query and loads the page before the
                        // current one. It returns without change when the page already starts at
                        // record 1.
                        supplierWebUsersModel.previousRecordSet();
                        navigateBack.setCursor(Cursor.getDefaultCursor());
                        // The model's fireTableChanged(null) makes the JTable recreate its
                        // columns, dropping widths, renderers and editors, so they are set again
                        // here.
                        setColumnSizes();
                        setColumnCells();

                        // select the first row
                        supplierWebUsersTable.addRowSelectionInterval(0, 0);

                        // The model leaves firstRecordSetRow at 1 only while the first page is
                        // shown, so Back is disabled exactly there.
                        if (supplierWebUsersModel.getFirstRecordSetRow() == 1) {
                            navigateBack.setEnabled(false);
                        } else {
                            navigateBack.setEnabled(true);
                        }

                        // endOfRecords is set once a load runs out of rows or finds nothing after
                        // a full page, so Forward is disabled on the last page.
                        if (supplierWebUsersModel.getEndOfRecords()) {
                            navigateForward.setEnabled(false);
                        } else {
                            navigateForward.setEnabled(true);
                        }
                    } catch (Exception e) {
                        // The cursor is reset here too, because an exception skips the reset that
                        // follows the model call.
                        navigateBack.setCursor(Cursor.getDefaultCursor());
                        JOptionPane.showMessageDialog(parentFrame,
                                    e.getMessage(), "Error",
                                    JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

        // navigate forward listener
        navigateForward.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    try {
                        navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // nextRecordSet skips the rows already passed and loads the following
                        // page; it does nothing once endOfRecords is set.
                        supplierWebUsersModel.nextRecordSet();
                        navigateForward.setCursor(Cursor.getDefaultCursor());
                        setColumnSizes();
                        setColumnCells();

                        // select the first row
                        supplierWebUsersTable.addRowSelectionInterval(0, 0);

                        // Same button rules as the back listener: Back is enabled whenever the
                        // page does not start at record 1, and Forward until the last page.
                        if (supplierWebUsersModel.getFirstRecordSetRow() == 1) {
                            navigateBack.setEnabled(false);
                        } else {
                            navigateBack.setEnabled(true);
                        }

                        if (supplierWebUsersModel.getEndOfRecords()) {
                            navigateForward.setEnabled(false);
                        } else {
                            navigateForward.setEnabled(true);
                        }
                    } catch (Exception e) {
                        navigateForward.setCursor(Cursor.getDefaultCursor());
                        JOptionPane.showMessageDialog(parentFrame,
                                    e.getMessage(), "Error",
                                    JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

        // navigate panel
        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);

        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);

        JPanel navPanel = new JPanel();
        // A GridLayout with 0 rows and 2 columns gives the label panel and the button panel equal
        // halves of the width.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);

        return navPanel;
    }

    /**
     * Gives each of the three columns a preferred width of 100 pixels. It must run again after
     * every model reload, because the table recreates its columns then.
     */
    private void setColumnSizes() {
        // set preffered column widths
        TableColumn column = null;

        // username
        column = supplierWebUsersTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(100);

        // password
        column = supplierWebUsersTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(100);

        // name
        column = supplierWebUsersTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(100);
    }

    /**
     * Centres the header text under one shared tooltip, then gives each column its own renderer
     * with a tooltip and an editor built on a TextField with an 11 point font. Each editor's key
     * listener turns Tab into a move to the next column and Shift+Tab into a move to the previous
     * one, wrapping around among the three columns of the selected row.
     */
    private void setColumnCells() {
        // change the header renderer to show tool tip text
        TableCellRenderer headerRenderer = supplierWebUsersTable
                    .getTableHeader().getDefaultRenderer();

        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText(
                        "Web Users");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
        }

        MyDefaultCellRenderer renderer = null;

        // username
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Forename(s)");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        supplierWebUsersTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

        TextField username = new TextField();
        username.setFont(username.getFont().deriveFont(11f));

        // Editing starts after Params.editTableCellClickCount clicks. The cast on the next line
        // needs CellEditor to be a DefaultCellEditor.
        CellEditor editor = new CellEditor(username);
        ((DefaultCellEditor) editor).setClickCountToStart(Params.editTableCellClickCount);
        editor.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent ke) {
                    lastKeyEvent = ke;

                    // Only Tab is handled here; every other key falls through to the text field.
                    // The key character of Tab equals VK_TAB, which is 9.
                    if ((ke == null) || (ke.getKeyChar() != KeyEvent.VK_TAB)) {
                        return;
                    }

                    // Consuming the event stops the default Tab handling, so editCell alone
                    // decides which cell gets focus.
                    ke.consume();

                    // From Username, Shift+Tab wraps round to Name (column 2) and Tab moves on to
                    // Password (column 1).
                    if (lastKeyEvent.isShiftDown()) {
                        editCell(supplierWebUsersTable.getSelectedRow(), 2);
                    } else {
                        editCell(supplierWebUsersTable.getSelectedRow(), 1);
                    }

                    // Cleared so that the shared field does not keep a Tab that has already been
                    // handled.
                    lastKeyEvent = null;
                }
            });
        supplierWebUsersTable.getColumnModel().getColumn(0).setCellEditor(editor);


        // password
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Password");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        supplierWebUsersTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

        TextField password = new TextField();
        password.setFont(password.getFont().deriveFont(11f));

        editor = new CellEditor(password);
        ((DefaultCellEditor) editor).setClickCountToStart(Params.editTableCellClickCount);
        editor.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent ke) {
                    lastKeyEvent = ke;

                    if ((ke == null) || (ke.getKeyChar() != KeyEvent.VK_TAB)) {
                        return;
                    }

                    ke.consume();

                    // From Password, Shift+Tab goes back to Username and Tab goes forward to Name.
                    if (lastKeyEvent.isShiftDown()) {
                        editCell(supplierWebUsersTable.getSelectedRow(), 0);
                    } else {
                        editCell(supplierWebUsersTable.getSelectedRow(), 2);
                    }

                    lastKeyEvent = null;
                }
            });
        supplierWebUsersTable.getColumnModel().getColumn(1).setCellEditor(editor);


        // name
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Name");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        supplierWebUsersTable.getColumnModel().getColumn(2).setCellRenderer(renderer);

        TextField name = new TextField();
        name.setFont(name.getFont().deriveFont(11f));

        editor = new CellEditor(name);
        ((DefaultCellEditor) editor).setClickCountToStart(Params.editTableCellClickCount);
        editor.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent ke) {
                    lastKeyEvent = ke;

                    if ((ke == null) || (ke.getKeyChar() != KeyEvent.VK_TAB)) {
                        return;
                    }

                    ke.consume();

                    // From Name, Shift+Tab goes back to Password and Tab wraps round to Username.
                    if (lastKeyEvent.isShiftDown()) {
                        editCell(supplierWebUsersTable.getSelectedRow(), 1);
                    } else {
                        editCell(supplierWebUsersTable.getSelectedRow(), 0);
                    }

                    lastKeyEvent = null;
                }
            });
        supplierWebUsersTable.getColumnModel().getColumn(2).setCellEditor(editor);
        
    }

    /**
     * Scrolls so that the row's first cell sits at the top-left of the viewport, then repaints the
     * frame held in Params.frame. Passing true to getCellRect includes the cell spacing in the
     * rectangle.
     */
    private void scrollRowToVisible(int row) {
        JViewport viewport = supplierWebUsersTableScrollPane.getViewport();

        // scroll the resultsTable
        Rectangle rect = supplierWebUsersTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    }

    private void editCell(final int row, final int column) {
        // Deferred with invokeLater so that it runs after the current key or action event has
        // finished, the consumed Tab included. It selects only the target row and starts editing
        // the cell. Focus goes first to the table and then to the editor's text field, so typing
        // lands in the cell. The cast needs the column's editor to be the DefaultCellEditor that
        // setColumnCells installs.
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    supplierWebUsersTable.clearSelection();
                    supplierWebUsersTable.addRowSelectionInterval(row, row);
                    supplierWebUsersTable.editCellAt(row, column);
                    // put focus on editable table area
                    supplierWebUsersTable.requestFocus();
                    // put focus on the actual cell editor component
                    ((DefaultCellEditor) supplierWebUsersTable
                     .getCellEditor(row, column)).getComponent()
                        .requestFocus();
                }
            });
    }
    
    // save supplier basic details from the parent
    private void actionSave() throws Exception {
        // Calls the owner's public no-argument actionSave by reflection; null parameter types and
        // arguments stand for empty lists. Lookup and access failures are rethrown unchanged. An
        // InvocationTargetException is unwrapped, so the caller sees the exception that actionSave
        // itself threw.
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
            actionSaveMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
    
    // public methods
    
    // initialise the supplier webUsers tab
    public void init() {
    }

    // clear the webUser tab
    public void clear() {
        // Returns the panel to its empty state: no supplier, no rows, no pending changes and a
        // hidden navigation strip. Columns are reapplied because the model's clear fires a
        // structure change.
        supplierID = 0;
        supplierWebUsersModel.clear();
        setColumnSizes();
        setColumnCells();
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }

    // find supplier webUsers and display them on the tab
    public void find(long supplierID) {
        this.supplierID = supplierID;
        find();
    }

    /**
     * Loads the first page for the current supplierID, sortColumn and sortDirection. A query error
     * is shown but not thrown, and the table is then sized from whatever rows the model holds.
     * With no rows the navigation strip is hidden. Otherwise the first row is selected, Back is
     * disabled on page one, and Forward is enabled only if more records follow.
     */
    private void find() {
        try {
            supplierWebUsersModel.executeQuery();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parentFrame, e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
        }

        setColumnSizes();
        setColumnCells();

        if (supplierWebUsersModel.getRowCount() < 1) {
            supplierWebUsersModel.clear();
            supplierWebUsersModel.clear();
            setColumnSizes();
            setColumnCells();
            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);
        } else {
            // select the first row
            supplierWebUsersTable.addRowSelectionInterval(0, 0);

            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            navigateBack.setEnabled(false);

            navigateForward.setEnabled(!supplierWebUsersModel.getEndOfRecords());
        }
    }

    /**
     * Inserts a blank row below the selected row, or at the top when nothing is selected, then
     * selects it, scrolls to it and opens its Username cell for editing. Example: with row 4
     * selected, the new row becomes row 5 and the old rows from 5 onward move down one.
     */
    public void add() {
        // stop cell editing
        if (supplierWebUsersTable.isEditing()) {
            ((DefaultCellEditor) supplierWebUsersTable.getCellEditor())
                            .stopCellEditing();
        }

        // select row
        int rowId = 0;

        // Any open editor has already been stopped, so its text is stored against its own row
        // before the indices shift.
        if (supplierWebUsersTable.getSelectedRowCount() > 0) {
            rowId = supplierWebUsersTable.getSelectedRow();
            rowId += 1;
        }

        // add
        supplierWebUsersModel.addRow(rowId);

        // addRow fires a structure change, so widths, renderers and editors are reapplied before
        // the new row is selected.
        setColumnSizes();
        setColumnCells();
        supplierWebUsersTable.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);
        editCell(rowId, 0);
    }

    /**
     * Stores the supplier ID first, because inserts write it into the SupplierID column.
     */
    public void save(long supplierID) throws Exception {
        this.supplierID = supplierID;
        save();
    }

    /**
     * Stops any open editor so the text being typed reaches the model, then has the model write
     * every added or edited row. Errors, such as a missing username or password, propagate to the
     * caller with the pending changes still recorded.
     */
    private void save() throws Exception {
        // stop cell editing
        if (supplierWebUsersTable.isEditing()) {
            ((DefaultCellEditor) supplierWebUsersTable.getCellEditor())
                            .stopCellEditing();
        }

        try {
            supplierWebUsersModel.save();
        } catch (Exception e) {
            throw e;
        }

        setColumnSizes();
        setColumnCells();
    }

    /**
     * Asks for confirmation, then deletes every selected row, working from the highest index down
     * so that removing one row never shifts the rows still waiting. Example: with rows 1 and 3
     * selected, row 3 goes first and row 1 second; going upward, the old row 3 would have become
     * row 2. Rows that exist in the database are deleted there at once, and the deletions are
     * committed together at the end.
     */
    public void delete() throws Exception {
        // stop cell editing
        if (supplierWebUsersTable.isEditing()) {
            ((DefaultCellEditor) supplierWebUsersTable.getCellEditor())
                            .stopCellEditing();
        }

        // ask the user to confirm the deletion
        int option = JOptionPane.showConfirmDialog(parentFrame,
                    "Delete the selected record(s)", "Delete",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        // Any answer other than Yes, including closing the dialog, leaves the rows as they are.
        // The selection check comes after this prompt, so with nothing selected the user confirms
        // before "No Row Selected" is thrown.
        if (option != JOptionPane.YES_OPTION) {
            return;
        }

        // select row
        int rowId = 0;

        // check whether a row is selected
        if (supplierWebUsersTable.getSelectedRowCount() > 0) {
            // get selected row
            rowId = supplierWebUsersTable.getSelectedRow();

            // get selected rows
            int[] selectRows = supplierWebUsersTable.getSelectedRows();

            // The indices come from the array captured before the loop, and the bound is evaluated
            // once, so the selection changes made inside the loop do not alter which rows are
            // deleted.
            for (int i = supplierWebUsersTable.getSelectedRowCount() - 1;
                        i >= 0; i--) {
                rowId = selectRows[i];

                try {
                    supplierWebUsersModel.deleteRow(rowId);
                } catch (Exception e) {
                    throw e;
                }

                // select the row before the deleted row
                if (supplierWebUsersModel.getRowCount() > 0) {
                    // After each deletion, the row above the removed one is selected, or row 0 if
                    // the first row went. Nothing is selected once the table is empty.
                    supplierWebUsersTable.clearSelection();

                    if (rowId == 0) {
                        supplierWebUsersTable.addRowSelectionInterval(0, 0);
                    } else {
                        supplierWebUsersTable.addRowSelectionInterval(rowId - 1, rowId - 1);
                    }
                }
            }

            try {
                // Commits through DatabaseManager under the name "db". If the commit fails, a
                // rollback is tried and any error from it is ignored. The commit error is shown
                // rather than thrown, and the rows are already gone from the table either way.
                DatabaseManager.commit("db");
            } catch (Exception ce) {
                try {
                    DatabaseManager.rollback("db");
                } catch (Exception re) {
                }

                JOptionPane.showMessageDialog(parentFrame,
                            "Could not commit the transaction\n" +
                            ce.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
            }
        } else {
            throw new Exception("No Row Selected");
        }
    }

    // check if the model has been modified (added, edited or deleted)
    public boolean modified() {
        // True while at least one added or edited row is unsaved. Deletions never count, because
        // deleteRow sends them to the database at once and drops their index.
        return supplierWebUsersModel.modified();
    }

    // table model
    class SupplierWebUsersModel extends AbstractTableModel {
        ///////////
        // variables
        ///////////
        String query;
        /**
         * The inner table model holds one page of results. rows holds the three visible values of
         * each row, keys holds the matching database ID at the same index, and modifiedRows lists
         * the row indices edited or added since the last load or save. The page spans records
         * firstRecordSetRow to lastRecordSetRow, counted from 1 in query order. Each page change
         * re-runs query and steps forward with next(). countQuery counts every row of the supplier
         * for the label.
         */
        String countQuery;
        ResultSet resultSet;
        String[] columnNames = { "Username", "Password", "Name" };

        /**
         * Each inner vector is [username, password, name], in model column order.
         */
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>(); // data rows
        // key columns for rows
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
        /**
         * Holds row indices rather than IDs, so addRow and deleteRow renumber the entries as rows
         * shift. In keys, each row has a one-element vector holding its ID, or null for a row not
         * yet saved.
         */
        Vector<Integer> modifiedRows = new Vector<Integer>(); // holds the modified rows
        /**
         * Becomes true once the page that contains the final record has been loaded.
         */
        boolean endOfRecords = false;
        /**
         * Number, counted from 1, of the first record on the current page.
         */
        int firstRecordSetRow = 1;
        /**
         * Number of the last record loaded so far in query order, which is also the last record on
         * the current page.
         */
        int lastRecordSetRow = 0;
        /**
         * Total matching records from countQuery, shown only in the label.
         */
        int numRecords = 0;
        /**
         * Rows actually on the current page; the last page can hold fewer than a full page.
         */
        int numCurrentSetRows = 0;
        /**
         * Page size, read from Params.tableRecordSetSize when the model is created.
         */
        int numRecordSetRows = Params.tableRecordSetSize;

        ///////////
        // constructor
        ///////////
        public SupplierWebUsersModel() {
        }

        ///////////
        // public methods 
        ///////////
        public void executeQuery() throws Exception {
            // Builds the select and count statements for the current supplier and appends the
            // order-by for sortColumn. Columns come back as ID, Username, Password, Name, the
            // order that loadRecordSet reads. It then counts, resets the window to before record 1
            // and loads the first page. A failed count is shown, and loading still goes ahead.
            query = " select ID,\t" + " Username,\t" + " Password,\t" +
                        " Name from   tblSupplierWebUser where\t" +
                        " SupplierID = " + supplierID;
            countQuery = " select count(*) from   tblSupplierWebUser where\t" +
                        " SupplierID = " + supplierID;

            if (sortColumn == 0) {
                query += (" order by Username " + sortDirection);
            }

            if (sortColumn == 1) {
                query += (" order by Password " + sortDirection);
            }

            if (sortColumn == 2) {
                query += (" order by Name " + sortDirection);
            }

            try {
                getNumRecords();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
            }

            // With lastRecordSetRow at 0, nextRecordSet skips no rows, so the load starts at
            // record 1.
            firstRecordSetRow = 1;
            lastRecordSetRow = 0;
            endOfRecords = false;

            try {
                nextRecordSet();
            } catch (Exception e) {
                throw e;
            }
        }

        // get the number of records for this query
        public void getNumRecords() throws Exception {
            // Runs countQuery and stores its single value in numRecords; if no row comes back, the
            // previous count is kept. SQLExceptions are rethrown as plain Exceptions whose message
            // carries the SQL state and the vendor error code.
            try {
                // execute query
                resultSet = DatabaseManager.executeQuery("db_statement",
                            countQuery);

                // move the cursor to the next record which should be the first
                if (resultSet.next()) {
                    numRecords = resultSet.getInt(1);
                }

                resultSet.close();
            } catch (SQLException ex) { // if executed code gen. an error
                throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
            }
        }

        // fetch supplier webUsers by recordset
        public void nextRecordSet() throws Exception {
            // Loads the page after the current one by re-running query and stepping past the first
            // lastRecordSetRow rows. Example with a page size of 10 and 25 records: after the
            // first page lastRecordSetRow is 10, so 10 rows are skipped, firstRecordSetRow ends at
            // 11 and rows 11 to 20 load. The next call skips 20 rows, loads 21 to 25 and sets
            // endOfRecords.
            if (endOfRecords) {
                return;
            }

            // initialize vectors
            rows = new Vector<Vector<Object>>();
            // The page vectors and the pending changes are replaced before the query runs, so
            // unsaved edits on the old page are dropped.
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            try {
                // execute query
                resultSet = DatabaseManager.executeQuery("db_statement",
                            query);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
            }

            // go to the start of the next record set
            if (lastRecordSetRow > 0) {
                // The skip loop leaves firstRecordSetRow one past lastRecordSetRow, which is the
                // number of the first record on the new page.
                firstRecordSetRow = 1;

                while (firstRecordSetRow <= lastRecordSetRow) {
                    resultSet.next();
                    firstRecordSetRow++;
                }
            }

            try {
                loadRecordSet();
            } catch (Exception e) {
                throw e;
            }

            resultSet.close();
        }

        // fetch supplier webUsers by recordset
        public void previousRecordSet() throws Exception {
            // Loads the page before the current one. The number of rows to skip is
            // lastRecordSetRow minus the current page's rows minus one page size. Example with
            // page size 10: on rows 21 to 25, 25 - (5 + 10) = 10 rows are skipped and rows 11 to
            // 20 load. On rows 11 to 20 the result is 0, firstRecordSetRow stays 1, and rows 1 to
            // 10 load.
            if (firstRecordSetRow == 1) {
                return;
            }

            // initialize vectors
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            try {
                // execute query
                resultSet = DatabaseManager.executeQuery("db_statement",
                            query);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
            }

            // go to the start of the previous record set
            if (firstRecordSetRow > 1) {
                // Stepping back means a later page exists, so endOfRecords is cleared before
                // reloading.
                endOfRecords = false;
                firstRecordSetRow = 1;

                while (firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))) {
                    resultSet.next();
                    firstRecordSetRow++;
                }

                lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
                // lastRecordSetRow is set to the number of rows skipped, so loadRecordSet counts
                // on from there; the clamp keeps it from going below 0.
                if (lastRecordSetRow < 0) lastRecordSetRow = 0;
            }

            try {
                loadRecordSet();
            } catch (Exception e) {
                throw e;
            }

            resultSet.close();
        }

        // load the record set into the vectors
        private void loadRecordSet() throws Exception {
            // Reads up to numRecordSetRows rows from the open cursor, stores the three strings in
            // rows and the ID in keys, and advances both counters for each row. Running out of
            // rows sets endOfRecords. If a full page loads, one more next() checks whether
            // anything follows. Example: with exactly 10 records and page size 10, the loop reads
            // all 10, the check finds nothing, and Forward is disabled on the first page.
            numCurrentSetRows = 0;

            for (int row = 0; row < numRecordSetRows; row++) {
                // move the cursor to the next record and check that it exists
                if (!resultSet.next()) {
                    endOfRecords = true;

                    break;
                }

                // get result row
                // ID
                long ID = resultSet.getLong(1);

                // username
                String username = resultSet.getString(2);

                // password
                String password = resultSet.getString(3);

                // name
                String name = resultSet.getString(4);

                // trim strings
                if (username != null) {
                    // Database NULLs stay null; only actual strings lose their surrounding spaces.
                    username = username.trim();
                }

                if (password != null) {
                    password = password.trim();
                }

                if (name != null) {
                    name = name.trim();
                }

                // make a row
                Vector<Object> newRow = new Vector<Object>();

                // username
                newRow.addElement(username);

                // password
                newRow.addElement(password);
                newRow.addElement(name);

                // add row to main vector
                rows.addElement(newRow);

                // make a key column for row
                Vector<Object> newKey = new Vector<Object>();

                // add key to main vector
                newKey.addElement(new Long(ID));
                keys.addElement(newKey);

                // increment counters
                numCurrentSetRows++;
                lastRecordSetRow++;
            }
            if (!endOfRecords && !resultSet.next()) {
                endOfRecords = true;
            }

            try {
                // A null event makes the JTable treat this as a structure change, which rebuilds
                // its columns and clears the selection; that is why callers reapply column
                // settings after each load. Exceptions from listeners are ignored. The label then
                // reads, for example, Records 11 to 20 [of 25].
                fireTableChanged(null);
            } catch (Exception e) {
            }

            // set label text
            navigateLabel.setText("Records " + getFirstRecordSetRow() +
                        " to " + getLastRecordSetRow() + " [of " +
                        getNumRecordSetRows() + "]");
        }

        // clear the vectors
        public void clear() {
            // Empties the page and drops the pending changes without touching the paging counters
            // or numRecords.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            try {
                fireTableChanged(null);
            } catch (Exception e) {
            }
        }

        // add row
        public void addRow(int rowId) {
            // go through each modified row and increase the row number
            for (int i = 0; i < modifiedRows.size(); i++) {
                // Before inserting the empty row at rowId, every recorded index at or after the
                // insert point moves down one, so each still names the same row. Example: with
                // modifiedRows [2, 5] and an insert at 3, the list becomes [2, 6], then 3 is
                // added.
                int row = modifiedRows.elementAt(i).intValue();

                if (row >= rowId) {
                    modifiedRows.setElementAt(new Integer(row + 1), i);
                }
            }

            // add a new row
            Vector<Object> newRow = new Vector<Object>();

            // username, password, name
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);

            // insert row to main vector
            rows.insertElementAt(newRow, rowId);

            // make a key column for row
            Vector<Object> newKey = new Vector<Object>();

            // add key to main vector
            newKey.addElement(null);
            // The null key marks the row as new, so checkDBRow reports it absent and save inserts
            // it.
            keys.insertElementAt(newKey, rowId);

            // add to modified vector
            if (modifiedRows.indexOf(new Integer(rowId)) < 0) {
                modifiedRows.addElement(new Integer(rowId));
            }

            try {
                // This structure change rebuilds the table's columns, which add() reapplies
                // afterwards.
                fireTableChanged(null);
            } catch (Exception e) {
            }
        }

        // delete row
        public void deleteRow(int rowId) throws Exception {
            // If the row's ID exists in tblSupplierWebUser, the record is deleted immediately and
            // lastRecordSetRow, numCurrentSetRows and numRecords each drop by one. A row that was
            // never saved is only removed from the vectors. SQLExceptions are rewrapped with their
            // state and code.
            try {
                // check if row exists on database
                if (checkDBRow(rowId)) {
                    String delete;
                    // get ID
                    long ID = ((Long) getKeyValueAt(rowId, 0)).longValue();

                    // create statement
                    delete = " delete from tblSupplierWebUser where " + " ID = " +
                                ID;

                    // execute statement
                    DatabaseManager.executeUpdate("db_statement", delete);
                    lastRecordSetRow--;
                    numCurrentSetRows--;
                    numRecords--;
                }
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
            } catch (Exception e) {
                throw e;
            }

            // remove row from modifiers vector
            if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {
                modifiedRows.remove(new Integer(rowId));
            }

            // go through each modified row and decrease the row number for all rows after this one
            for (int i = 0; i < modifiedRows.size(); i++) {
                // Indices above the deleted row move up one. Example: [2, 5] after deleting row 3
                // becomes [2, 4]. The row and key removal follows with a rows-deleted event,
                // which, unlike fireTableChanged(null), leaves the table's columns and editors in
                // place.
                int row = modifiedRows.elementAt(i).intValue();

                if (row > rowId) {
                    modifiedRows.setElementAt(new Integer(row - 1), i);
                }
            }

            // remove row from table
            rows.removeElementAt(rowId);

            // remove keys from table
            keys.removeElementAt(rowId);

            // notify listeners
            fireTableRowsDeleted(rowId, rowId);
        }

        // save modified rows
        public void save() throws Exception {
            // Writes each row in modifiedRows, in list order. A null or empty username or password
            // throws an Exception with a prompt message and stops the save at that row. Rows
            // written before it stay written, and modifiedRows stays intact. Values are trimmed,
            // passed through StringManager.SQLStringFormat and wrapped in single quotes. A null
            // name is concatenated as the word null, which the statement reads as SQL NULL.
            String saveStatement = "";

            for (int row = 0; row < modifiedRows.size(); row++) {
                long ID;
                String username;
                String password;
                String name;
                int rowId = modifiedRows.elementAt(row).intValue();

                if ((((String) getValueAt(rowId, 0)) == null) ||
                            ((String) getValueAt(rowId, 0)).equals("")) {
                    throw new Exception("Please enter a username");
                }

                if ((((String) getValueAt(rowId, 1)) == null) ||
                            ((String) getValueAt(rowId, 1)).equals("")) {
                    throw new Exception("Please enter a password");
                }

                // get supplier user details
                username = (String) getValueAt(rowId, 0);
                password = (String) getValueAt(rowId, 1);
                name = (String) getValueAt(rowId, 2);

                if (username != null) {
                    username = "'" +
                                StringManager.SQLStringFormat(username.trim()) +
                                "'";
                }

                if (password != null) {
                    password = "'" +
                                StringManager.SQLStringFormat(password.trim()) +
                                "'";
                }

                if (name != null) {
                    name = "'" +
                                StringManager.SQLStringFormat(name.trim()) + "'";
                }

                // A row whose ID is found in the table gets an update. Any other row gets a new ID
                // from IDGenerator and an insert that carries supplierID.
                try {
                    // initialize ID
                    ID = 0;

                    // check if row exists on database
                    if (checkDBRow(rowId)) {
                        // get old ID
                        ID = ((Long) getKeyValueAt(rowId, 0)).longValue();

                        // update record
                        // create statement
                        saveStatement = " update tblSupplierWebUser set   " +
                                    " Username = " + username + ",\t" +
                                    " Password = " + password + ",\t" +
                                    " Name = " + name + " where\t" +
                                    " ID = " + ID;

                        // execute statement
                        try {
                            DatabaseManager.executeUpdate("db_statement",
                                        saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" +
                                        ex.getSQLState() +
                                        "] Database error code:" +
                                        ex.getErrorCode());
                        }
                    } else {
                        // get a new ID
                        try {
                            ID = IDGenerator.getID("tblSupplierWebUser", "ID");
                            // With the new ID stored in keys, checkDBRow finds this row on a later
                            // save, so the row is updated rather than inserted a second time.
                            setKeyValueAt(new Long(ID), rowId, 0);
                        } catch (Exception e) {
                            throw e;
                        }

                        // insert statement
                        // create statement
                        saveStatement = " insert into tblSupplierWebUser   (" +
                                    "ID,    " + "SupplierID,    " +
                                    "Username,    " + "Password,    " +
                                    "Name) values (" + ID + "," +
                                    supplierID + "," + username + "," +
                                    password + "," + name + ")";

                        // execute statement
                        try {
                            DatabaseManager.executeUpdate("db_statement",
                                        saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" +
                                        ex.getSQLState() +
                                        "] Database error code:" +
                                        ex.getErrorCode());
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            // Cleared only after every row has been written, so modified() turns false only when
            // the whole save succeeds.
            modifiedRows = new Vector<Integer>();
        }

        // check if a row exists on database using a key value
        private boolean checkDBRow(int rowId) throws Exception {
            // Reports whether the row's ID is present in tblSupplierWebUser. A null key, which
            // addRow gives every new row, returns false without a query. The query selects the
            // constant 0, so only whether a row comes back matters.
            boolean DBrecord = false;

            if (getKeyValueAt(rowId, 0) == null) {
                return DBrecord;
            }

            long ID = ((Long) getKeyValueAt(rowId, 0)).longValue();

            try {
                // create count query
                String query;

                query = " select 0 from   tblSupplierWebUser where " + " ID = " +
                            ID;

                // execute count query
                resultSet = DatabaseManager.executeQuery("db_statement",
                            query);

                // move the cursor to the next record
                if (resultSet.next()) {
                    DBrecord = true;
                }

                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                            ex.getSQLState() + "] Database error code:" +
                            ex.getErrorCode());
            }

            return DBrecord;
        }

        // get first row in record set
        public int getFirstRecordSetRow() {
            return firstRecordSetRow;
        }

        // get last row in record set
        public int getLastRecordSetRow() {
            return lastRecordSetRow;
        }

        // get number of rows in current record set
        public int getNumCurrentSetRows() {
            return numCurrentSetRows;
        }

        // get total number of records for the query
        public int getNumRecordSetRows() {
            return numRecords;
        }

        // check if the last record has been reached
        public boolean getEndOfRecords() {
            return endOfRecords;
        }

        // returns the number of columns in the model
        public int getColumnCount() {
            return columnNames.length;
        }

        // returns the number of rows in the model
        public int getRowCount() {
            return rows.size();
        }

        // returns the column name at columnIndex
        public String getColumnName(int column) {
            if (columnNames[column] != null) {
                return columnNames[column];
            } else {
                return "";
            }
        }

        // method for setting column types
        public Class getColumnClass(int column) {
            // Each of the three real columns reports String; any other index falls back to Object.
            if (column == 0) {
                // username
                return String.class;
            } else if (column == 1) {
                // password
                return String.class;
            } else if (column == 2) {
                // name
                return String.class;
            } else {
                return Object.class;
            }
        }

        // method for allowing update only for some columns
        public boolean isCellEditable(int row, int column) {
            // can update all the columns
            return true;
        }

        // returns the value in the cell at columnIndex and rowIndex
        public Object getValueAt(int aRow, int aColumn) {
            // aRow indexes the current page, not the record number in the whole query.
            Vector<Object> row = rows.elementAt(aRow);

            return row.elementAt(aColumn);
        }

        // get key value
        public Object getKeyValueAt(int aRow, int aColumn) {
            // The key vector of each row holds only the ID, at index 0.
            Vector<Object> key = keys.elementAt(aRow);

            return key.elementAt(aColumn);
        }

        // sets the value in the cell at columnIndex and rowIndex to obValue
        public void setValueAt(Object value, int row, int column) {
            // do extra check if username has already been used
            if ((column == 0) && value != null &&
                        !(((String) value).equals(""))) {
                // A non-empty username is first looked up among other suppliers' users. If it is
                // found there, an error is shown and the value is discarded, so the cell keeps its
                // old text and the row is not marked. If the lookup itself fails, its error is
                // shown and the value is stored anyway.
                boolean exists = false;

                // create count query to check if username exists
                String query = " select 0 from   tblSupplierWebUser where " +
                            " SupplierID <> " + supplierID + " and " +
                            "   Username = '" +
                            StringManager.SQLStringFormat((String) value) +
                            "'";

                try {
                    resultSet = DatabaseManager.executeQuery("db_statement",
                                query);

                    // move the cursor to the next record
                    if (resultSet.next()) {
                        exists = true;
                    }

                    resultSet.close();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame,
                                ex.getMessage(), "Error",
                                JOptionPane.ERROR_MESSAGE);
                }

                // notify user that username has already been used.
                if (exists) {
                    JOptionPane.showMessageDialog(parentFrame,
                                "The username has already been used by another supplier user",
                                "Error", JOptionPane.ERROR_MESSAGE);

                    return;
                }
            }

            // add row to changes vector
            if (modifiedRows.indexOf(new Integer(row)) < 0) {
                // Any accepted edit marks the row for saving, even one that puts back the old
                // value.
                modifiedRows.addElement(new Integer(row));
            }

            // get row
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);
        }

        // set key value
        public void setKeyValueAt(Object value, int row, int column) {
            // Changes only the key and fires no table event, because keys are not displayed.
            Vector<Object> keyRow = keys.elementAt(row);
            keyRow.setElementAt(value, column);
        }

        // check if the table has been modified (added, edited or deleted)
        public boolean modified() {
            // An empty list means nothing has been added or edited since the last load, clear or
            // save.
            if (modifiedRows.isEmpty()) {
                return false;
            }

            return true;
        }
    }
}
