/*
 * Lists, filters, sorts and deletes the records of files written when sales orders are sent to the
 * LCB. The three filters and the header clicks each call find(), which has the model rebuild its
 * query from the current filter widgets and the shared sortColumn and sortDirection fields, reload
 * every row, and then reset the column layout. The model keeps a parallel vector of record IDs, so
 * a table row index also locates the database key that deleteRow() updates and deletes by.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.TextField;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Title:		LCBTransmissionFiles
 * Description:	The Sales Order Transmission Files screen: the files the transmission of sales
 *				orders to the LCB has written (tblLCBTransmissionFile), filtered by name, file type
 *				and whether they were sent, with the number of sales orders and transfers each holds.
 *				Deleting a file's record frees its orders, so the next transmission sends them again.
 */
class LCBTransmissionFiles extends JPanel
{
    private TextField             filename          = new TextField(30);
    private JComboBox             fileType          = new JComboBox();
    private JComboBox             transmitted       = new JComboBox(new String[] {"", "Yes", "No"});
    private LCBTransmissionFilesModel model         = new LCBTransmissionFilesModel();
    private JTable                table             = new JTable(model);
    /**
     * The initial order is column 2, the transmitted time, newest first.
     */
    private int                   sortColumn        = 2;
    private String                sortDirection     = "desc";

    LCBTransmissionFiles()
    {
        fileType.addItem("");

        // Each file type is added at its index in TransmitSalesOrdersToLCB.fileTypes plus one,
        // after the blank "any type" entry, so combo index i stands for stored FileType i - 1.
        for (String type : TransmitSalesOrdersToLCB.fileTypes)
            fileType.addItem(type);

        // A changed filter shows its files at once.
        ActionListener filterListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                find();
            }
        };

        // The listeners are added after the combos are filled, so filling them does not run a
        // query before the table is set up.
        filename.addActionListener(filterListener);
        fileType.addActionListener(filterListener);
        transmitted.addActionListener(filterListener);
        fileType.setBackground(Color.white);
        transmitted.setBackground(Color.white);

        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filterPanel.add(new JLabel("Filename: "));
        filterPanel.add(filename);
        filterPanel.add(new JLabel("   File type: "));
        filterPanel.add(fileType);
        filterPanel.add(new JLabel("   Transmitted: "));
        filterPanel.add(transmitted);

        table.setPreferredScrollableViewportSize(new Dimension(730, 300));
        table.setShowHorizontalLines(false);
        table.getTableHeader().addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel columnModel = table.getColumnModel();
                // Clicks beside the last column give -1, which the test below ignores.
                int column = table.convertColumnIndexToModel(columnModel.getColumnIndexAtX(e.getX()));

                // Clicking the current sort column flips its direction, and a new column starts
                // ascending.
                if ((e.getClickCount() == 1) && (column != -1))
                {
                    // For example, with column 2 sorted "desc", clicking column 2 gives "asc",
                    // clicking it again gives "desc", and clicking column 0 gives "asc" on
                    // Filename.
                    sortDirection = ((column == sortColumn) && sortDirection.equals("asc")) ? "desc" : "asc";
                    sortColumn = column;
                    find();
                }
            }
        });

        setColumns();

        setLayout(new BorderLayout(0, 10));
        add(filterPanel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        setBorder(new EmptyBorder(10, 5, 5, 5));
    }

    /**
     * Column widths and renderers, which every structure change of the model resets
     */
    private void setColumns()
    {
        int[] widths = {380, 60, 150, 60, 60};
        String[] toolTips = {"File", "File type", "Transmitted date and time", "Number of sales orders", "Number of warehouse transfers"};

        for (int column = 0; column < widths.length; column++)
        {
            MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
            renderer.setToolTipText(toolTips[column]);

            // Only the filename column stays left-aligned; type, time and the two counts are
            // centred.
            if (column > 0)
                renderer.setHorizontalAlignment(SwingConstants.CENTER);

            table.getColumnModel().getColumn(column).setPreferredWidth(widths[column]);
            table.getColumnModel().getColumn(column).setCellRenderer(renderer);
        }

        JTableHeader header = table.getTableHeader();
        // The 32-pixel header leaves room for the two-line HTML titles such as "Sales<br>Orders".
        header.setPreferredSize(new Dimension(header.getWidth(), 32));
    }

    public void init()
    {
        find();
    }

    /**
     * Clear the filter and show every file
     */
    public void clearFilter()
    {
        filename.setText("");
        fileType.setSelectedIndex(0);
        transmitted.setSelectedIndex(0);
        find();
    }

    /**
     * Clear the list
     */
    public void clear()
    {
        model.clear();
        setColumns();
    }

    /**
     * Show the files that match the filter
     */
    public void find()
    {
        // The wait cursor is reset at the end even when the query fails, because the error is
        // shown here rather than rethrown.
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try
        {
            model.executeQuery();
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        // The reload fires a structure change that rebuilds the columns, so widths and renderers
        // must be applied again after every query.
        setColumns();

        // The structure change also clears the selection, so only the first row is selected.
        if (model.getRowCount() > 0)
            table.addRowSelectionInterval(0, 0);
        else
            Params.navigation.setStatus("No matching entries found");

        Params.frame.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Delete the selected files' records. Their sales orders and transfers are marked as not sent,
     * so the next transmission sends them again. Navigation commits.
     */
    public void delete() throws Exception
    {
        if (table.getSelectedRowCount() == 0)
            throw new Exception("No Row Selected");

        int[] selectedRows = table.getSelectedRows();

        // Rows are removed from the highest index down so the indices still waiting stay valid.
        for (int i = selectedRows.length - 1; i >= 0; i--)
            model.deleteRow(selectedRows[i]);

        if (model.getRowCount() > 0)
        {
            // After deletion the row above the first selected one is selected, or row 0; for
            // example, deleting rows 3 and 4 selects row 2, and deleting row 0 selects the new row
            // 0.
            int row = Math.max(0, selectedRows[0] - 1);
            table.addRowSelectionInterval(row, row);
        }
    }

    /**
     * The screen holds no edits of its own, so it never reports unsaved changes.
     */
    public boolean modified()
    {
        return false;
    }

    /**
     * The files of the filter, with their number of orders
     */
    class LCBTransmissionFilesModel extends AbstractTableModel
    {
        private String[] columnNames = {"<html><div align=center><small>File</small></div></html>",
                                        "<html><div align=center><small>Type</small></div></html>",
                                        "<html><div align=center><small>Transmitted</small></div></html>",
                                        "<html><div align=center><small>Sales<br>Orders</small></div></html>",
                                        "<html><div align=center><small>Warehouse<br>Transfers</small></div></html>"};
        /**
         * rows and keys are parallel: element i of keys is the tblLCBTransmissionFile ID of the
         * row shown at index i, and every add or remove touches both.
         */
        private Vector<Object[]> rows = new Vector<Object[]>();
        private Vector<Long> keys = new Vector<Long>();

        public void executeQuery() throws Exception
        {
            // Fresh vectors are built on each call, so a reload replaces the previous result
            // instead of appending to it.
            rows = new Vector<Object[]>();
            keys = new Vector<Long>();

            String[] sortColumns = {"Filename", "FileType", "TransmittedDateTime", "4", "5"};
            // The select-list positions matter: ID is 1, Filename 2, FileType 3,
            // TransmittedDateTime 4, and the two correlated counts of orders pointing at this file
            // are 5 and 6.
            String query = " select ID," +
                           "        Filename," +
                           "        FileType," +
                           "        TransmittedDateTime," +
                           "        (select count(*) from tblSalesOrder where TransmittedToLCBFileID = tblLCBTransmissionFile.ID)," +
                           "        (select count(*) from tblTransferOrder where TransmittedToLCBFileID = tblLCBTransmissionFile.ID)" +
                           " from   tblLCBTransmissionFile" +
                           " where  Filename like ?";

            // The file type condition takes parameter 2, and it is bound below under the same
            // index test, so the placeholders stay in step.
            if (fileType.getSelectedIndex() > 0)
                query += " and FileType = ?";

            // "Yes" means a transmitted time is recorded and "No" means it is still empty; the
            // blank entry adds no condition.
            if (transmitted.getSelectedIndex() == 1)
                query += " and TransmittedDateTime is not null";
            else if (transmitted.getSelectedIndex() == 2)
                query += " and TransmittedDateTime is null";

            // Column 4 and 5 sort by the counts' positions in the select list.
            query += " order by " + ((sortColumn < 3) ? sortColumns[sortColumn] : "" + (sortColumn + 2)) + " " + sortDirection;

            LightDateTimeField transmittedDateTime = new LightDateTimeField();
            transmittedDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);

            PreparedStatement statement = null;
            ResultSet resultSet = null;

            try
            {
                statement = DatabaseManager.prepareStatement("db", query);
                // The filename text is matched anywhere in the name; a blank filter gives "%%",
                // which matches every filename that is not null.
                statement.setString(1, "%" + filename.getText().trim() + "%");

                if (fileType.getSelectedIndex() > 0)
                    statement.setInt(2, fileType.getSelectedIndex() - 1);

                resultSet = statement.executeQuery();

                while (resultSet.next())
                {
                    int type = resultSet.getInt(3);
                    transmittedDateTime.setDateTime(resultSet.getTimestamp(4));

                    keys.addElement(new Long(resultSet.getLong(1)));
                    // A FileType value outside the fileTypes array is shown as blank instead of
                    // failing on the index.
                    rows.addElement(new Object[] {resultSet.getString(2),
                                                  ((type >= 0) && (type < TransmitSalesOrdersToLCB.fileTypes.length)) ? TransmitSalesOrdersToLCB.fileTypes[type] : "",
                                                  transmittedDateTime.getText(),
                                                  "" + resultSet.getInt(5),
                                                  "" + resultSet.getInt(6)});
                }

                resultSet.close();
                statement.close();
            }
            catch (SQLException ex)
            {
                // SQL errors are rethrown with their state and vendor code so find() can show them
                // in its message dialog.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            finally
            {
                if (resultSet != null)
                    resultSet.close();

                if (statement != null)
                    statement.close();
            }

            // A null event makes the JTable treat this as a structure change, which is why find()
            // re-applies setColumns and reselects afterwards.
            fireTableChanged(null);
        }

        public void clear()
        {
            rows = new Vector<Object[]>();
            keys = new Vector<Long>();
            fireTableChanged(null);
        }

        /**
         * Free the file's orders and delete its record, then the row
         */
        public void deleteRow(int row) throws Exception
        {
            // Orders are reset to file ID 0 before the file record is deleted, so none is left
            // pointing at a removed file, and the next transmission picks them up again.
            String[] updates = {"update tblSalesOrder set TransmittedToLCBFileID = 0 where TransmittedToLCBFileID = ?",
                                "update tblTransferOrder set TransmittedToLCBFileID = 0 where TransmittedToLCBFileID = ?",
                                "delete from tblLCBTransmissionFile where ID = ?"};

            try
            {
                for (String update : updates)
                {
                    PreparedStatement statement = DatabaseManager.prepareStatement("db", update);
                    try
                    {
                        // The key is read by row index before the row is removed, which is why
                        // callers must delete from the highest index down.
                        statement.setLong(1, keys.elementAt(row).longValue());
                        statement.executeUpdate();
                    }
                    finally
                    {
                        statement.close();
                    }
                }
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // The row leaves the model only after all three statements succeed; a failure keeps it
            // listed, with any earlier statements left uncommitted.
            rows.removeElementAt(row);
            keys.removeElementAt(row);
            fireTableRowsDeleted(row, row);
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        public int getRowCount()
        {
            return rows.size();
        }

        public String getColumnName(int column)
        {
            return columnNames[column];
        }

        public Object getValueAt(int row, int column)
        {
            // Every cell is stored as display text, so the table renders values without further
            // formatting.
            return rows.elementAt(row)[column];
        }
    }
}
