/*
 * Provides a paged editor over any table keyed by ID. A subclass sets it up through Column
 * objects, the references and children arrays, and an optional parent field and value. setupScreen
 * must run after the columns are added; it lays out the JTable over LookupTableModel and the
 * paging buttons. find first fills the lists that come from the database. It then builds a select
 * and a count from the columns, the sort state, the parent condition and getFilter, and loads one
 * page. Cell edits add row indices to modifiedRows, and save turns those rows into inserts or
 * updates. delete checks the references, then removes the children and the row itself at once. The
 * page's rows, their IDs and the modified indices live in the model and are replaced together on
 * each page load.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.CheckBoxCellEditor;
import com.welrira.utils.CheckBoxRenderer;
import com.welrira.utils.ComboBoxCellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.Color;
import java.awt.Component;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Title:		LookupTable
 * Description:	Screen over one setup table, in Brand's shape: its rows in pages of 50 with back and
 *				forward buttons, a header click sorts them, rows are added and edited in the table and
 *				saved, and deleted. Neither save nor delete commits (Navigation commits "db"). A row that
 *				another table uses is not deleted. Each registered screen is a subclass that names its
 *				table, its columns and the tables that refer to it; the key of every table is ID, given
 *				by IDGenerator.
 */
class LookupTable extends JPanel {

    static final int TEXT = 0;      // String, a text field
    static final int AMOUNT = 1;    // a number shown and edited in the column's amount format
    static final int DATE = 2;      // java.util.Date
    static final int FLAG = 3;      // Boolean, stored as 'T' or 'F'
    static final int LIST = 4;      // a name chosen from a list, stored as the number that goes with it
    static final int KEY = 5;       // the row's ID, shown only

    /**
     * One column of the table and the database field it shows.
     */
    static class Column {
        String heading;
        String field;
        int kind;
        int width;
        /**
         * Checked by save: a modified row whose value in this column is null or blank is refused,
         * with a message built from the heading in lower case.
         */
        boolean mandatory = false;
        /**
         * False makes isCellEditable refuse the column; KEY columns are refused whatever this
         * says.
         */
        boolean editable = true;
        /**
         * Used only by AMOUNT columns. It defaults to the program's amount format as it stands
         * when the Column is created.
         */
        AmountFieldFormat format = Params.amountFormat;
        /**
         * For a LIST: the names offered (the first is the blank choice), the numbers stored for
         * them, and, when the list comes from the database, its query ("select number, name").
         */
        Vector<String> names = new Vector<String>();
        /**
         * Parallel to names: element i is the number stored for name i.
         */
        Vector<Integer> values = new Vector<Integer>();
        /**
         * When set, loadLists refills names and values from this query before each find, replacing
         * anything setList put there.
         */
        String listQuery;

        Column(String heading, String field, int kind, int width) {
            this.heading = heading;
            this.field = field;
            this.kind = kind;
            this.width = width;
        }

        /**
         * A fixed list whose stored number is the index of the name.
         */
        void setList(String[] list) {
            // For example, the list {"", "Low", "High"} stores 0, 1 and 2.
            for (int i = 0; i < list.length; i++) {
                names.addElement(list[i]);
                values.addElement(new Integer(i));
            }
        }

        /**
         * A number missing from values gives an empty name. A NULL field reaches this as 0 through
         * getInt, which maps to the blank first entry when the list starts with one.
         */
        String getName(int value) {
            int index = values.indexOf(new Integer(value));
            return index < 0 ? "" : names.elementAt(index);
        }
    }

    /**
     * Joined into the SQL text of every statement the model builds, as are the column fields and
     * the references, children and parentField names.
     */
    String tableName;
    /**
     * Names the row's kind in the message shown when a delete is refused.
     */
    String itemName;
    /**
     * The order is the model's column order, and each non-KEY column maps to one selected field in
     * this same order.
     */
    Vector<Column> columns = new Vector<Column>();
    /**
     * {table, field, what}: a row is not deleted while table.field holds its ID.
     */
    String[][] references;
    /**
     * {table, field}: rows deleted together with the row whose ID table.field holds.
     */
    String[][] children = {};
    /**
     * When set, only the rows whose parentField holds parentValue are shown, and new rows get it.
     */
    String parentField = null;
    /**
     * Bound with setObject both in the where clause and into each inserted row, so it must be in
     * place before find or save whenever parentField is set.
     */
    Long parentValue = null;

    LookupTableModel model = new LookupTableModel();
    JTable table = new JTable(model);
    private JScrollPane tableScrollPane = new JScrollPane(table);

    private JButton navigateBack;
    private JButton navigateForward;
    private JLabel navigateLabel = new JLabel();

    /**
     * Model index of the sort column: the first column, ascending, to start with. ID is always the
     * last sort key.
     */
    private int sortColumn = 0;
    private String sortDirection = "asc";
    /**
     * Read only by setupScreen, so a subclass that changes it must do so before calling
     * setupScreen.
     */
    int tableHeight = 370;

    LookupTable(String tableName, String itemName, String[][] references) {
        this.tableName = tableName;
        this.itemName = itemName;
        // A null array becomes empty, so deleteRow can loop over references without a null check.
        this.references = references == null ? new String[0][] : references;
    }

    /**
     * A table of names only: ID and Name.
     */
    LookupTable(String tableName, String itemName, String heading, String[][] references) {
        this(tableName, itemName, references);
        // Name is the only column and is mandatory. The screen is laid out straight away, so this
        // constructor suits subclasses whose sole column is Name, such as ListingType.
        addColumn(heading, "Name", TEXT, 250).mandatory = true;
        setupScreen(null, null);
    }

    Column addColumn(String heading, String field, int kind, int width) {
        // The new column is returned so that callers can set mandatory, editable, format or a list
        // on it, as the constructor above does with mandatory.
        Column column = new Column(heading, field, kind, width);
        columns.addElement(column);
        return column;
    }

    /**
     * Lays the screen out once the columns are known: the top component (a filter, or null), the
     * table, the record navigation and the bottom component (or null).
     */
    void setupScreen(JComponent top, JComponent bottom) {
        // Makes the JTable build its columns from the now complete column list, before the widths
        // and renderers below are applied.
        model.fireTableStructureChanged();
        int width = 0;
        for (int i = 0; i < columns.size(); i++) {
            width += columns.elementAt(i).width;
        }
        // The viewport width is the columns' total, at least 250, plus 50; for example, columns of
        // 250 and 100 give 400 wide by tableHeight high.
        table.setPreferredScrollableViewportSize(new Dimension(Math.max(width, 250) + 50, tableHeight));
        table.setShowHorizontalLines(false);
        setColumnCells();

        // Clicking the sort column again flips its direction; another column sorts ascending.
        JTableHeader tableHeader = table.getTableHeader();
        tableHeader.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = table.getColumnModel();
                // The click's x position becomes a view index and then a model index, so the sort
                // follows the column the user clicked even after columns are dragged into a new
                // order. A click past the last column gives -1 and is ignored.
                int column = table.convertColumnIndexToModel(columnModel.getColumnIndexAtX(e.getX()));
                if (e.getClickCount() == 1 && column != -1) {
                    if (column == sortColumn && sortDirection.equals("asc")) {
                        sortDirection = "desc";
                    } else {
                        sortDirection = "asc";
                    }
                    sortColumn = column;
                    // find runs the query again in the new order from the first page, once any
                    // pending edits have been dealt with.
                    find();
                }
            }
        });

        Box workBox = Box.createVerticalBox();
        if (top != null) {
            workBox.add(top);
        }
        // A smaller gap is used when a top component sits above the table.
        workBox.add(Box.createVerticalStrut(top == null ? 30 : 5));
        workBox.add(tableScrollPane);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(setupNavigationPanel());
        if (bottom != null) {
            workBox.add(Box.createVerticalStrut(5));
            workBox.add(bottom);
        }
        add(workBox);
    }

    private JPanel setupNavigationPanel() {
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

        ActionListener navigate = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    // One listener serves both buttons, so any source other than the back button
                    // counts as forward.
                    if (ae.getSource() == navigateBack) {
                        model.previousRecordSet();
                    } else {
                        model.nextRecordSet();
                    }
                    setColumnCells();
                    if (model.getRowCount() > 0) {
                        table.addRowSelectionInterval(0, 0);
                    }
                    table.requestFocus();
                    // Back is enabled unless the page starts at row 1, and forward is enabled
                    // until loadRecordSet finds the end of the results.
                    navigateBack.setEnabled(model.firstRecordSetRow != 1);
                    navigateForward.setEnabled(!model.endOfRecords);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        navigateBack.addActionListener(navigate);
        navigateForward.addActionListener(navigate);

        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);
        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);
        JPanel navPanel = new JPanel();
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);
        return navPanel;
    }

    /**
     * Widths, renderers and editors belong to the table's columns, which every full model change
     * rebuilds, so this runs again after each load.
     */
    void setColumnCells() {
        TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(JLabel.CENTER);
        }
        // Stops at the smaller of the two counts, because the JTable may not yet have built a
        // column for every entry.
        for (int i = 0; i < columns.size() && i < table.getColumnCount(); i++) {
            Column column = columns.elementAt(i);
            javax.swing.table.TableColumn tableColumn = table.getColumnModel().getColumn(i);
            tableColumn.setPreferredWidth(column.width);
            // AMOUNT cells get a renderer that reformats the kept text and are right aligned; KEY
            // cells are centred, and the rest are left aligned.
            MyDefaultCellRenderer renderer = column.kind == AMOUNT ? new AmountCellRenderer(column.format)
                    : new MyDefaultCellRenderer();
            renderer.setToolTipText(column.heading);
            renderer.setHorizontalAlignment(column.kind == AMOUNT ? JLabel.RIGHT
                    : column.kind == KEY ? JLabel.CENTER : JLabel.LEFT);
            tableColumn.setCellRenderer(renderer);
            // TEXT and AMOUNT editors start after Params.editTableCellClickCount clicks and move
            // on with Tab. DATE, FLAG and LIST columns get their own editors without the Tab
            // handling, and KEY columns keep the default editor, which isCellEditable never lets
            // start.
            if (column.kind == TEXT) {
                CellEditor editor = new CellEditor(new TextField());
                editor.setClickCountToStart(Params.editTableCellClickCount);
                tableColumn.setCellEditor(moveOnTab(editor, i));
            } else if (column.kind == AMOUNT) {
                AmountField amount = new AmountField();
                // The editor works in the kept format, so a negative amount is shown and typed
                // with its minus sign.
                amount.setAmountFormat(keptFormat(column.format));
                CellEditor editor = new CellEditor(amount);
                editor.setClickCountToStart(Params.editTableCellClickCount);
                tableColumn.setCellEditor(moveOnTab(editor, i));
            } else if (column.kind == DATE) {
                DateTableCellRenderer dateRenderer = new DateTableCellRenderer();
                dateRenderer.setToolTipText(column.heading);
                dateRenderer.setHorizontalAlignment(JLabel.CENTER);
                tableColumn.setCellRenderer(dateRenderer);
                tableColumn.setCellEditor(new DateTableCellEditor());
            } else if (column.kind == FLAG) {
                tableColumn.setCellRenderer(new CheckBoxRenderer());
                tableColumn.setCellEditor(new CheckBoxCellEditor(new JCheckBox()));
            } else if (column.kind == LIST) {
                // A new combo box is built from column.names each time this runs, and find runs it
                // after loadLists has refilled the names.
                tableColumn.setCellEditor(new ComboBoxCellEditor(new JComboBox<String>(column.names)));
            }
        }
    }

    /**
     * The format the tables keep and edit an amount in: the column's format with the minus sign
     * shown, so a negative amount keeps its sign where the column's format shows it in red instead.
     */
    static AmountFieldFormat keptFormat(AmountFieldFormat format) {
        return new AmountFieldFormat(format.getFormatPattern(), format.getDecimalSeparator(),
                format.getGroupingSeparator(), format.getMinusSign(), true, format.getCurrencySymbol(),
                format.getShowCurrencySymbol(), format.getShowNegativeInRed());
    }

    /**
     * Shows an amount kept in keptFormat as its column's format says: a negative one in red when
     * the format asks for it.
     */
    static class AmountCellRenderer extends MyDefaultCellRenderer {
        private AmountFieldFormat format;

        AmountCellRenderer(AmountFieldFormat format) {
            this.format = format;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The superclass fills label and labelPanel with the raw cell text, and the code below
            // only replaces the text and colour of label.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            try {
                double amount = format.parse((String) value);
                label.setText(format.format(amount));
                if (amount < 0 && format.getShowNegativeInRed()) {
                    label.setForeground(Color.red);
                }
            } catch (Exception e) {
                // A blank amount shows as it is.
            }
            return labelPanel;
        }
    }

    /**
     * Tab (Shift+Tab) in a cell ends its edit and edits the next (previous) editable cell of the
     * row, as the price cells of ProductMarketValue do.
     */
    private CellEditor moveOnTab(CellEditor editor, final int column) {
        editor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() != KeyEvent.VK_TAB) {
                    return;
                }
                ke.consume();
                // The row is read before stopEditing, because once the edit ends getEditingRow
                // returns -1.
                int row = table.getEditingRow();
                stopEditing();
                int step = ke.isShiftDown() ? -1 : 1;
                // Steps from the edited column in the Tab direction and opens the first editable
                // cell; at either end of the row nothing opens. For example, with columns KEY,
                // Name, Amount, Tab in Name opens Amount, while Shift+Tab in Name opens nothing
                // because KEY is not editable.
                for (int next = column + step; row >= 0 && next >= 0 && next < columns.size(); next += step) {
                    if (model.isCellEditable(row, next)) {
                        editCell(row, next);
                        break;
                    }
                }
            }
        });
        return editor;
    }

    private void scrollRowToVisible(int row) {
        JViewport viewport = tableScrollPane.getViewport();
        Rectangle rect = table.getCellRect(row, 0, true);
        // Places the row's top left corner at the top of the viewport, so the row is scrolled to
        // the top rather than just into view.
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    }

    private void editCell(final int row, final int column) {
        // Deferred so the edit starts after the pending table change and scroll.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The row count is checked again because rows may have gone before this runs;
                // editCellAt returns false when the cell cannot be edited.
                if (row < table.getRowCount() && table.editCellAt(row, column)) {
                    Component editor = table.getEditorComponent();
                    table.requestFocus();
                    if (editor != null) {
                        editor.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * The open edit is committed, so the typed value reaches the model.
     */
    void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Fills the lists that come from the database: the blank choice, then each row of the query.
     */
    void loadLists() throws Exception {
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.elementAt(i);
            // Fixed lists from setList have no query and are left as they are.
            if (column.listQuery == null) {
                continue;
            }
            column.names.removeAllElements();
            column.values.removeAllElements();
            column.names.addElement("");
            // The blank choice maps to 0, and setFields saves it as NULL because its name is
            // empty.
            column.values.addElement(new Integer(0));
            try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", column.listQuery);
                while (resultSet.next()) {
                    column.values.addElement(new Integer(resultSet.getInt(1)));
                    String name = resultSet.getString(2);
                    column.names.addElement(name == null ? "" : name.trim());
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }
        }
    }

    /**
     * Conditions of the screen's filter, or null; their values are added to parameters.
     */
    String getFilter(Vector<Object> parameters) {
        // Subclasses override this. The values they add are bound after the parent value, which
        // matches the order of the ? marks, because the filter follows the parent condition in the
        // where clause.
        return null;
    }

    public void init() {
        find();
    }

    public void clear() {
        clearRows();
    }

    /**
     * Empties the table and hides the record navigation; a filter stays as it is.
     */
    void clearRows() {
        model.clear();
        setColumnCells();
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }

    public void find() {
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Lists are loaded before the query because loadRecordSet turns each stored LIST
            // number into its name through them.
            loadLists();
            model.executeQuery();
        } catch (Exception e) {
            // Errors are shown rather than thrown, so the renderers, the navigation and both
            // cursors below are still handled.
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        setColumnCells();

        if (model.getRowCount() < 1) {
            clearRows();
            Params.navigation.setStatus("No matching entries found");
        } else {
            table.addRowSelectionInterval(0, 0);
            table.requestFocus();
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            navigateBack.setEnabled(model.firstRecordSetRow != 1);
            navigateForward.setEnabled(!model.endOfRecords);
        }
        Params.frame.setCursor(Cursor.getDefaultCursor());
        setCursor(Cursor.getDefaultCursor());
    }

    public void add() {
        stopEditing();
        // The new row goes after the selected row, or at the top when nothing is selected.
        int rowId = 0;
        if (table.getSelectedRowCount() > 0) {
            rowId = table.getSelectedRow() + 1;
        }
        // Inserting shifts any modified row indices at or after rowId, so pending edits stay with
        // their own rows.
        model.addRow(rowId);
        setColumnCells();
        table.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);
        // Editing starts in the first editable column; for example, with columns KEY then Name it
        // opens Name.
        for (int i = 0; i < columns.size(); i++) {
            if (model.isCellEditable(rowId, i)) {
                editCell(rowId, i);
                break;
            }
        }
    }

    public void save() throws Exception {
        // A value still in an open editor reaches the model, and marks its row modified, before
        // model.save reads modifiedRows.
        stopEditing();
        model.save();
        setColumnCells();
    }

    public void delete() throws Exception {
        stopEditing();
        if (table.getSelectedRowCount() < 1) {
            throw new Exception("No Row Selected");
        }
        // Deleted bottom up, so the lower indices stay valid; a refusal stops the loop.
        int[] selectRows = table.getSelectedRows();
        for (int i = selectRows.length - 1; i >= 0; i--) {
            int rowId = selectRows[i];
            model.deleteRow(rowId);
            if (model.getRowCount() > 0) {
                table.clearSelection();
                // Selection moves to the row above the deleted one, or stays at row 0. The loop
                // goes on using the indices captured before it started.
                int row = rowId == 0 ? 0 : rowId - 1;
                table.addRowSelectionInterval(row, row);
            }
        }
    }

    public boolean modified() {
        return model.modified();
    }

    /**
     * One page of the table's rows with their IDs, and the rows edited since the last save.
     */
    class LookupTableModel extends AbstractTableModel {
        /**
         * The last page query, kept so that paging runs the same statement with the same
         * parameters again.
         */
        String query;
        String countQuery;
        /**
         * Bound in order, starting at parameter 1, to both query and countQuery.
         */
        Vector<Object> parameters = new Vector<Object>();
        /**
         * The open result set and statement shared by open, the paging methods and close; only one
         * is open at a time.
         */
        ResultSet resultSet;
        PreparedStatement statement;
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        /**
         * Parallel to rows: the stored ID, or null for a row added but not yet saved.
         */
        Vector<Long> keys = new Vector<Long>();
        /**
         * Row indices into rows, not IDs, so every insert or delete of a row must shift them. Each
         * index appears at most once.
         */
        Vector<Integer> modifiedRows = new Vector<Integer>();
        /**
         * Set once loadRecordSet finds no row after the page; nextRecordSet then returns without
         * loading.
         */
        boolean endOfRecords = false;
        int firstRecordSetRow = 1; // Row number of first record returned
        int lastRecordSetRow = 0; // Row number of last record returned
        int numRecords = 0; // Total number of records
        int numCurrentSetRows = 0; // Number of rows in current record set
        int numRecordSetRows = Params.tableRecordSetSize; // Number of rows in a record set

        public void executeQuery() throws Exception {
            // The previous query, parameters and paging state are kept so they can be put back if
            // no new page loads.
            String oldQuery = query;
            Vector<Object> oldParameters = parameters;
            int oldNumRecords = numRecords;
            String fields = "";
            // KEY columns are not selected. ID is always the first selected field, so data columns
            // start at result column 2.
            for (int i = 0; i < columns.size(); i++) {
                if (columns.elementAt(i).kind != KEY) {
                    fields += ", " + columns.elementAt(i).field;
                }
            }
            parameters = new Vector<Object>();
            String where = null;
            if (parentField != null) {
                where = parentField + " = ?";
                parameters.addElement(parentValue);
            }
            String filter = getFilter(parameters);
            if (filter != null) {
                where = (where == null) ? filter : where + " and " + filter;
            }
            String from = " from " + tableName + (where == null ? "" : " where " + where);
            Column sort = columns.elementAt(sortColumn);
            // ID is a second sort key, so rows with equal sort values keep one order between page
            // loads, which the row-skipping paging depends on. For example, sorting Name
            // descending on tblListingType gives "select ID, Name from tblListingType order by
            // Name desc, ID".
            query = " select ID" + fields + from + " order by "
                    + (sort.kind == KEY ? "ID" : sort.field) + " " + sortDirection + ", ID";
            countQuery = " select count(*)" + from;

            try {
                resultSet = open(countQuery);
                if (resultSet.next()) {
                    numRecords = resultSet.getInt(1);
                }
                close();
            } catch (SQLException ex) {
                // A failed count is shown but not thrown; numRecords keeps its old value and the
                // page is still loaded.
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            Vector<Vector<Object>> oldRows = rows;
            int oldFirstRecordSetRow = firstRecordSetRow;
            int oldLastRecordSetRow = lastRecordSetRow;
            boolean oldEndOfRecords = endOfRecords;
            firstRecordSetRow = 1;
            lastRecordSetRow = 0;
            endOfRecords = false;
            nextRecordSet();
            // rows is replaced only by loadRecordSet, so an unchanged reference means
            // nextRecordSet returned early, for instance because saveModifications refused. The
            // old query, parameters and paging state are then put back, so the page on screen
            // still matches them.
            if (rows == oldRows) {
                query = oldQuery;
                parameters = oldParameters;
                numRecords = oldNumRecords;
                firstRecordSetRow = oldFirstRecordSetRow;
                lastRecordSetRow = oldLastRecordSetRow;
                endOfRecords = oldEndOfRecords;
            }
        }

        /**
         * Statements run on "db", and the values are bound with setObject.
         */
        private ResultSet open(String sql) throws SQLException {
            statement = DatabaseManager.prepareStatement("db", sql);
            for (int i = 0; i < parameters.size(); i++) {
                statement.setObject(i + 1, parameters.elementAt(i));
            }
            return statement.executeQuery();
        }

        private void close() throws SQLException {
            resultSet.close();
            statement.close();
        }

        public void nextRecordSet() throws Exception {
            if (endOfRecords) {
                return;
            }
            // Unsaved edits are saved or dropped before the loaded rows are replaced.
            if (!Params.navigation.saveModifications()) {
                return;
            }
            try {
                resultSet = open(query);
                // Re-runs the query and skips the rows already shown.
                int skip = lastRecordSetRow;
                firstRecordSetRow = 1;
                // firstRecordSetRow ends one past the skipped rows: with 50 rows already shown it
                // ends at 51, the number of the first row of the new page. Fewer rows in the
                // results stop it earlier.
                while (firstRecordSetRow <= skip && resultSet.next()) {
                    firstRecordSetRow++;
                }
                loadRecordSet();
                close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }
        }

        public void previousRecordSet() throws Exception {
            if (firstRecordSetRow == 1) {
                return;
            }
            if (!Params.navigation.saveModifications()) {
                return;
            }
            try {
                resultSet = open(query);
                // Showing 101 to 130 skips 130 - (30 + 50) = 50 rows and reloads 51 to 100.
                endOfRecords = false;
                lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
                // Clamped to 0, so a step back from an early page starts at the first row.
                if (lastRecordSetRow < 0) lastRecordSetRow = 0;
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= lastRecordSetRow && resultSet.next()) {
                    firstRecordSetRow++;
                }
                loadRecordSet();
                close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }
        }

        private void loadRecordSet() throws SQLException {
            // A page load drops every pending edit and every unsaved new row, which is why both
            // paging methods ask saveModifications first.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Long>();
            modifiedRows = new Vector<Integer>();
            numCurrentSetRows = 0;
            // Reads up to numRecordSetRows rows from where the skipping left the cursor;
            // lastRecordSetRow counts on from the skipped rows.
            for (int row = 0; row < numRecordSetRows; row++) {
                if (!resultSet.next()) {
                    endOfRecords = true;
                    break;
                }
                long ID = resultSet.getLong(1);
                Vector<Object> newRow = new Vector<Object>();
                // field walks the result columns: column 1 is ID, so non-KEY columns read from 2
                // onward in column order, matching the select list built in executeQuery.
                int field = 2;
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.elementAt(i);
                    if (column.kind == KEY) {
                        newRow.addElement(String.valueOf(ID));
                        continue;
                    }
                    if (column.kind == DATE) {
                        java.sql.Date date = resultSet.getDate(field++);
                        // The java.sql.Date becomes a java.util.Date, which getColumnClass reports
                        // for DATE and setFields converts back.
                        newRow.addElement(date == null ? null : new Date(date.getTime()));
                    } else if (column.kind == AMOUNT) {
                        double amount = resultSet.getDouble(field++);
                        // A NULL amount becomes blank text. Other amounts are held as text in
                        // keptFormat, the form setValueAt and AmountCellRenderer work with.
                        newRow.addElement(resultSet.wasNull() ? "" : keptFormat(column.format).format(amount));
                    } else if (column.kind == LIST) {
                        newRow.addElement(column.getName(resultSet.getInt(field++)));
                    } else {
                        String text = resultSet.getString(field++);
                        text = (text == null) ? "" : text.trim();
                        // Any text other than "T", NULL included, reads as false.
                        newRow.addElement(column.kind == FLAG ? Boolean.valueOf(text.equals("T")) : text);
                    }
                }
                rows.addElement(newRow);
                keys.addElement(new Long(ID));
                numCurrentSetRows++;
                lastRecordSetRow++;
            }
            // One extra next() looks past a full page, so forward is disabled when the page used
            // up the results exactly. For example, with 100 rows in pages of 50, the second page
            // fills, this finds no row 101, and endOfRecords is set.
            if (!endOfRecords && !resultSet.next()) {
                endOfRecords = true;
            }
            fireTableChanged(null);
            // For example: "Records 51 to 100 [of 100]".
            navigateLabel.setText("Records " + firstRecordSetRow + " to " + lastRecordSetRow + " [of "
                    + numRecords + "]");
        }

        public void clear() {
            // The paging counters are left as they are; the next executeQuery resets them.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Long>();
            modifiedRows = new Vector<Integer>();
            fireTableChanged(null);
        }

        /**
         * Inserts a row: an empty one to be saved, or, with an ID, one already stored.
         */
        public void addRow(int rowId, Long ID, Vector<Object> values) {
            // Shift the modified rows >= rowId to allow the insertion of a new row
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = modifiedRows.elementAt(i).intValue();
                if (row >= rowId) {
                    modifiedRows.setElementAt(new Integer(row + 1), i);
                }
            }
            // Default values are false for FLAG, null for DATE and empty text otherwise; setFields
            // saves the blank text, amount and list values as NULL.
            if (values == null) {
                values = new Vector<Object>();
                for (int i = 0; i < columns.size(); i++) {
                    values.addElement(columns.elementAt(i).kind == FLAG ? Boolean.FALSE
                            : columns.elementAt(i).kind == DATE ? null : "");
                }
            }
            rows.insertElementAt(values, rowId);
            keys.insertElementAt(ID, rowId);
            // Only a row without an ID is marked for saving; a row passed in with its ID counts as
            // already stored.
            if (ID == null) {
                modifiedRows.addElement(new Integer(rowId));
            }
            fireTableChanged(null);
        }

        public void addRow(int rowId) {
            addRow(rowId, null, null);
        }

        public void deleteRow(int rowId) throws Exception {
            try {
                // checkDBRow is false both for an unsaved row and for one whose record no longer
                // exists. In that case only the row on screen is dropped, with no reference check.
                if (checkDBRow(rowId)) {
                    long ID = keys.elementAt(rowId).longValue();
                    // Any reference holding the ID refuses the delete with a message naming the
                    // row. For example, ListingType gives "Listing type 'X' has been assigned to
                    // one or more customer product(s) stocked", where X is the row's name.
                    for (int i = 0; i < references.length; i++) {
                        PreparedStatement check = DatabaseManager.prepareStatement("db",
                                " select 0 from " + references[i][0] + " where " + references[i][1] + " = ?");
                        check.setLong(1, ID);
                        ResultSet found = check.executeQuery();
                        boolean assigned = found.next();
                        found.close();
                        check.close();
                        // The exception leaves the row in the table.
                        if (assigned) {
                            throw new Exception(itemName + " '" + getRowName(rowId)
                                    + "' has been assigned to one or more " + references[i][2]);
                        }
                    }
                    // Children are deleted before the row itself, all on "db".
                    for (int i = 0; i < children.length; i++) {
                        delete(" delete from " + children[i][0] + " where " + children[i][1] + " = ?", ID);
                    }
                    delete(" delete from " + tableName + " where ID = ?", ID);
                    // The counters drop by one, so the next page skips one row fewer to match the
                    // shorter results.
                    lastRecordSetRow--;
                    numCurrentSetRows--;
                    numRecords--;
                }
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }
            // new Integer selects the remove(Object) form, which drops the value rowId from the
            // list rather than the element at position rowId.
            modifiedRows.remove(new Integer(rowId));
            // Shift the modified rows > rowId to allow for the deletion of a row
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = modifiedRows.elementAt(i).intValue();
                if (row > rowId) {
                    modifiedRows.setElementAt(new Integer(row - 1), i);
                }
            }
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            fireTableRowsDeleted(rowId, rowId);
        }

        private void delete(String sql, long ID) throws SQLException {
            PreparedStatement delete = DatabaseManager.prepareStatement("db", sql);
            delete.setLong(1, ID);
            delete.executeUpdate();
            delete.close();
        }

        /**
         * The text that names a row in messages: its first text or number column.
         */
        String getRowName(int rowId) {
            for (int i = 0; i < columns.size(); i++) {
                int kind = columns.elementAt(i).kind;
                if (kind == TEXT || kind == KEY || kind == AMOUNT) {
                    return String.valueOf(getValueAt(rowId, i)).trim();
                }
            }
            return "";
        }

        public void save() throws Exception {
            String fields = "";
            String values = "";
            String updates = "";
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.elementAt(i);
                if (column.kind != KEY) {
                    fields += ", " + column.field;
                    values += ", ?";
                    // updates has no leading comma, while fields and values do because they follow
                    // "ID" and "?" in the insert. For columns Name and Amount this gives "insert
                    // into T (ID, Name, Amount) values (?, ?, ?)" and "update T set Name = ?,
                    // Amount = ? where ID = ?".
                    updates += (updates.equals("") ? "" : ", ") + column.field + " = ?";
                }
            }
            // The parent field is set only on insert; an update leaves the row's parent as it is.
            if (parentField != null) {
                fields += ", " + parentField;
                values += ", ?";
            }
            for (int row = 0; row < modifiedRows.size(); row++) {
                int rowId = modifiedRows.elementAt(row).intValue();
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.elementAt(i);
                    Object value = getValueAt(rowId, i);
                    // A blank mandatory value throws before this row's statement runs. Rows
                    // earlier in modifiedRows have been written by then, and all the rows stay
                    // marked because modifiedRows is cleared only at the end.
                    if (column.mandatory && (value == null || value.toString().trim().equals(""))) {
                        throw new Exception("Please enter the " + column.heading.toLowerCase());
                    }
                }
                try {
                    PreparedStatement save;
                    int parameter = 1;
                    // A key whose record no longer exists gets a new ID and an insert, as an
                    // unsaved row does.
                    if (checkDBRow(rowId)) {
                        save = DatabaseManager.prepareStatement("db",
                                " update " + tableName + " set " + updates + " where ID = ?");
                        parameter = setFields(save, rowId, parameter);
                        save.setLong(parameter, keys.elementAt(rowId).longValue());
                    } else {
                        // The key is set before the insert, so a failed insert is retried under a
                        // new ID at the next save.
                        long ID = IDGenerator.getID(tableName, "ID");
                        keys.setElementAt(new Long(ID), rowId);
                        for (int i = 0; i < columns.size(); i++) {
                            if (columns.elementAt(i).kind == KEY) {
                                // The new ID is written into any KEY column so that the screen
                                // shows it.
                                rows.elementAt(rowId).setElementAt(String.valueOf(ID), i);
                                fireTableRowsUpdated(rowId, rowId);
                            }
                        }
                        save = DatabaseManager.prepareStatement("db",
                                " insert into " + tableName + " (ID" + fields + ") values (?" + values + ")");
                        save.setLong(parameter++, ID);
                        parameter = setFields(save, rowId, parameter);
                        if (parentField != null) {
                            save.setObject(parameter, parentValue);
                        }
                    }
                    save.executeUpdate();
                    save.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                            + ex.getErrorCode());
                }
            }
            // Cleared only after every modified row has been written.
            modifiedRows = new Vector<Integer>();
        }

        /**
         * Binds each non-KEY column in column order, starting at parameter, and returns the next
         * free index. The caller then binds the ID for an update, or the parent value for an
         * insert.
         */
        private int setFields(PreparedStatement save, int rowId, int parameter) throws Exception {
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.elementAt(i);
                Object value = getValueAt(rowId, i);
                if (column.kind == KEY) {
                    continue;
                } else if (column.kind == DATE) {
                    if (value == null) {
                        save.setNull(parameter, Types.DATE);
                    } else {
                        save.setDate(parameter, new java.sql.Date(((Date) value).getTime()));
                    }
                } else if (column.kind == FLAG) {
                    save.setString(parameter, Boolean.TRUE.equals(value) ? "T" : "F");
                } else if (column.kind == LIST) {
                    // The shown name is mapped back to its number by its position in names; a
                    // blank or unknown name is saved as NULL.
                    int index = column.names.indexOf(value);
                    if (value == null || value.equals("") || index < 0) {
                        save.setNull(parameter, Types.INTEGER);
                    } else {
                        save.setInt(parameter, column.values.elementAt(index).intValue());
                    }
                } else if (value == null || ((String) value).trim().equals("")) {
                    save.setNull(parameter, column.kind == AMOUNT ? Types.DOUBLE : Types.VARCHAR);
                } else if (column.kind == AMOUNT) {
                    save.setDouble(parameter, column.format.parse((String) value));
                } else {
                    save.setString(parameter, ((String) value).trim());
                }
                parameter++;
            }
            return parameter;
        }

        /**
         * True when the row has a key and the table still holds a record with that ID.
         */
        private boolean checkDBRow(int rowId) throws Exception {
            // A null key means the row was never saved, so no query runs.
            if (keys.elementAt(rowId) == null) {
                return false;
            }
            try {
                PreparedStatement check = DatabaseManager.prepareStatement("db",
                        " select 0 from " + tableName + " where ID = ?");
                check.setLong(1, keys.elementAt(rowId).longValue());
                ResultSet found = check.executeQuery();
                boolean DBrecord = found.next();
                found.close();
                check.close();
                return DBrecord;
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }
        }

        public int getColumnCount() {
            return columns.size();
        }

        public int getRowCount() {
            return rows.size();
        }

        public String getColumnName(int column) {
            return columns.elementAt(column).heading;
        }

        public Class getColumnClass(int column) {
            int kind = columns.elementAt(column).kind;
            return kind == DATE ? Date.class : kind == FLAG ? Boolean.class : String.class;
        }

        public boolean isCellEditable(int row, int column) {
            return columns.elementAt(column).editable && columns.elementAt(column).kind != KEY;
        }

        public Object getValueAt(int aRow, int aColumn) {
            return rows.elementAt(aRow).elementAt(aColumn);
        }

        public Long getKeyValueAt(int aRow) {
            return keys.elementAt(aRow);
        }

        /**
         * Any edit marks the row for saving. An amount is kept as the text of its keptFormat; text
         * that is not an amount is reported and the cell is edited again.
         */
        public void setValueAt(Object value, int row, int column) {
            // The row is marked before the amount is checked, so a rejected amount still leaves it
            // marked and modified() reports true.
            if (modifiedRows.indexOf(new Integer(row)) < 0) {
                modifiedRows.addElement(new Integer(row));
            }
            if (columns.elementAt(column).kind == AMOUNT) {
                LightAmountField amount = new LightAmountField();
                amount.setAmountFormat(keptFormat(columns.elementAt(column).format));
                try {
                    amount.setAmount((String) value);
                    value = amount.getText();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    editCell(row, column);
                    return;
                }
            }
            rows.elementAt(row).setElementAt(value, column);
            fireTableCellUpdated(row, column);
        }

        public boolean modified() {
            return !modifiedRows.isEmpty();
        }
    }
}
