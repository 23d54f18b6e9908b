/*
 * Shows and edits the names allowed to place sales orders for one customer, as a one-column table
 * backed by tblCustomerSOAuthority on the "db" connection. find loads a customer's rows into the
 * inner model, add inserts a blank row and opens it for typing, and save writes changed rows as
 * updates or inserts. The panel and its model share customerID, which every query the model runs
 * filters on, so find or save must set it before the model touches the database. The model tracks
 * changed rows by index in modifiedRows, so each insert or removal of a row shifts those indices
 * to match. Deleting commits "db" at once, while save does not commit.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Title:		CustomerSOAuthority
 * Description:	The names authorised to place sales orders for a customer (tblCustomerSOAuthority,
 *				keyed by CustomerID and ID), typed straight into the table.
 */
class CustomerSOAuthority extends JPanel {
    private Object parent;
    private JFrame parentFrame;

    /**
     * The customer whose names are shown and whose rows every query reads or writes; clear sets it
     * to 0.
     */
    private long customerID;
    private CustomerSOAuthorityModel customerSOAuthorityModel=new CustomerSOAuthorityModel();
    private JTable customerSOAuthorityTable=new JTable(customerSOAuthorityModel);
    private JScrollPane customerSOAuthorityTableScrollPane=new JScrollPane(customerSOAuthorityTable);

    private JButton addButton=new JButton(Images.addIcon);
    private JButton deleteButton=new JButton(Images.deleteIcon);
    /**
     * Serves as the editor for the name column and also receives the key listeners added through
     * addKeyListener.
     */
    private TextField nameField=new TextField();

    // Constructor of panel
    CustomerSOAuthority(Object parent,JFrame parentFrame){
        this.parent=parent;
        this.parentFrame=parentFrame;

        // The table must have its renderer and editor set before the panel lays it out.
        resultsTable();

        setLayout(new BorderLayout(0,5));
        add(setupControlPanel(),BorderLayout.NORTH);
        add(customerSOAuthorityTableScrollPane,BorderLayout.CENTER);
        setBorder(new EmptyBorder(5,5,5,5));
    }

    // Build control panel for top of panel
    private JPanel setupControlPanel(){
        addButton.setMaximumSize(new Dimension(22,22));
        addButton.setPreferredSize(new Dimension(22,22));
        addButton.setToolTipText("Add record");
        addButton.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    add();
                }
            }
        );

        deleteButton.setMaximumSize(new Dimension(22,22));
        deleteButton.setPreferredSize(new Dimension(22,22));
        deleteButton.setToolTipText("Delete record");
        deleteButton.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    try{
                        delete();
                    }
                    catch(Exception ex){
                        JOptionPane.showMessageDialog(
                            parentFrame,
                            ex.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
            }
        );

        JPanel controlPanel=new JPanel();
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT,3,0));
        controlPanel.add(addButton);
        controlPanel.add(deleteButton);
        return controlPanel;
    }

    // Table to display results of find
    private void resultsTable(){
        customerSOAuthorityTable.setPreferredScrollableViewportSize(new Dimension(200,50));
        customerSOAuthorityTable.setShowHorizontalLines(false);
        // Applies the renderer and editor once at construction; each model change that fires a
        // null event makes the table rebuild its columns, so the callers run this again
        // afterwards.
        setColumnCells();
    }

    // Set result table cell alignment and editor
    private void setColumnCells(){
        TableCellRenderer headerRenderer=customerSOAuthorityTable.getTableHeader().getDefaultRenderer();
        // The header renderer is only adjusted when it is a DefaultTableCellRenderer; any other
        // renderer is left as it is.
        if(headerRenderer instanceof DefaultTableCellRenderer){
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Names authorised to place sales orders");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }

        MyDefaultCellRenderer renderer=new MyDefaultCellRenderer();
        renderer.setToolTipText("Authorised name");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
        customerSOAuthorityTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        // Column 0 is the only column, so the renderer and editor set here cover the whole table.
        customerSOAuthorityTable.getColumnModel().getColumn(0).setCellEditor(new CellEditor(nameField));
    }

    // Scroll to the requested row
    private void scrollRowToVisible(int row){
        JViewport viewport=customerSOAuthorityTableScrollPane.getViewport();
        // The rectangle's top-left corner becomes the view position, so the requested row is shown
        // at the top of the scroll pane.
        Rectangle rect=customerSOAuthorityTable.getCellRect(row,0,true);
        viewport.setViewPosition(rect.getLocation());
    }

    // Set focus and enter edit on the requested cell
    private void editCell(int row,int column){
        final int f_row=row;
        final int f_column=column;
        // The work is queued on the event thread so that it runs after the table has handled the
        // row just added, letting the selection and edit land on a row the table already shows.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                customerSOAuthorityTable.clearSelection();
                customerSOAuthorityTable.addRowSelectionInterval(f_row,f_row);
                customerSOAuthorityTable.editCellAt(f_row,f_column);
                customerSOAuthorityTable.requestFocus();
                ((DefaultCellEditor)customerSOAuthorityTable.getCellEditor(f_row,f_column)).getComponent().requestFocus();
            }
        });
    }

    // Initialise panel components
    public void init(){
        // The delete button stays disabled unless Params.deleteRecordsEnabled returns true; if
        // reading it fails, the error is shown and the button remains disabled.
        boolean deleteRecords=false;
        try{
            deleteRecords=Params.deleteRecordsEnabled();
        }
        catch(Exception ex){
            JOptionPane.showMessageDialog(
                parentFrame,
                ex.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
        }
        deleteButton.setEnabled(deleteRecords);
    }

    // Clear the table
    public void clear(){
        // An open edit is ended first; otherwise its value could be written into the new, empty
        // model.
        stopEditing();
        customerID=0l;
        customerSOAuthorityModel.clear();
        setColumnCells();
    }

    // Find and display the record(s) matching the specified customer id
    public void find(long customerID){
        // The query filters on this field, so it must be set before executeQuery runs.
        this.customerID=customerID;
        try{
            customerSOAuthorityModel.executeQuery();
            // executeQuery fires a null table event, which clears the selection and rebuilds the
            // columns, so the renderer and editor are applied again.
            setColumnCells();
        }
        catch(Exception e){
            JOptionPane.showMessageDialog(
                parentFrame,
                e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
        }
        // Row 0 is selected so that a following add puts the new row below it; with no rows,
        // nothing is selected and add inserts at row 0.
        if(customerSOAuthorityModel.getRowCount()>0){
            customerSOAuthorityTable.addRowSelectionInterval(0,0);
        }
    }

    // Add a record: a blank row below the selected one, ready to type the name
    public void add(){
        stopEditing();
        int rowId=0;
        // With rows 2 and 5 selected, getSelectedRow gives the first one, 2, so the blank row goes
        // in at index 3; with nothing selected it goes in at 0.
        if(customerSOAuthorityTable.getSelectedRowCount()>0){
            rowId=customerSOAuthorityTable.getSelectedRow()+1;
        }
        customerSOAuthorityModel.addRow(rowId);
        // addRow fires a null event that clears the selection and rebuilds the columns, so
        // editCell has to select the new row again.
        setColumnCells();
        scrollRowToVisible(rowId);
        editCell(rowId,0);
    }

    // Save modified records
    public void save(long customerID) throws Exception{
        // Rows not yet saved take their CustomerID from this value, so it has to be set before the
        // model saves.
        this.customerID=customerID;
        stopEditing();
        customerSOAuthorityModel.save();
    }

    // Delete the selected records
    public void delete() throws Exception{
        stopEditing();
        // The confirmation is asked before the selection is checked, so an empty selection is only
        // reported after the user answers yes.
        int option=JOptionPane.showConfirmDialog(
            parentFrame,
            "Delete the selected record(s)",
            "Delete",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE
        );
        if(option!=JOptionPane.YES_OPTION){
            return;
        }

        if(customerSOAuthorityTable.getSelectedRowCount()>0){
            // The selected indices are copied before the loop; the selection changes inside the
            // loop do not affect which rows are deleted.
            int[] selectRows=customerSOAuthorityTable.getSelectedRows();
            // Deleting from the last selected row back keeps the lower indices valid.
            for(int i=selectRows.length-1;i>=0;i--){
                int rowId=selectRows[i];
                customerSOAuthorityModel.deleteRow(rowId);
                // After each removal the row above the deleted one is selected, or row 0 when the
                // first row was deleted, so the table keeps a selection while rows remain.
                if(customerSOAuthorityModel.getRowCount()>0){
                    customerSOAuthorityTable.clearSelection();
                    if(rowId==0){
                        customerSOAuthorityTable.addRowSelectionInterval(0,0);
                    }
                    else{
                        customerSOAuthorityTable.addRowSelectionInterval(rowId-1,rowId-1);
                    }
                }
            }
            try{
                // deleteRow has already run the DELETE statements on "db", so this commit makes
                // them permanent; if it fails, the rollback undoes them, and any rollback error is
                // ignored so that the commit error is still reported.
                DatabaseManager.commit("db");
            }
            catch(Exception ce){
                try{
                    DatabaseManager.rollback("db");
                }
                catch(Exception e){
                }
                JOptionPane.showMessageDialog(
                    parentFrame,
                    "Could not commit the transaction\n"+ce.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE
                );
            }
        }
        else{
            // The delete button's listener catches this exception and shows its message.
            throw new Exception("No Row Selected");
        }
    }

    // Has any record been modified since last save
    public boolean modified(){
        stopEditing();
        return customerSOAuthorityModel.modified();
    }

    /**
     * Registers the listener on the table and the name editor rather than on the panel, so keys
     * pressed while browsing or editing reach it.
     */
    public void addKeyListener(KeyListener l){
        customerSOAuthorityTable.addKeyListener(l);
        nameField.addKeyListener(l);
    }

    // An edit still open is ended so its value reaches the model
    private void stopEditing(){
        if(customerSOAuthorityTable.isEditing()){
            // stopCellEditing passes the editor's value to the model's setValueAt, which is what
            // marks the row as modified.
            customerSOAuthorityTable.getCellEditor().stopCellEditing();
        }
    }

    // Inner class defining the authorised names table model
    class CustomerSOAuthorityModel extends AbstractTableModel{
        /**
         * Holds the rows in memory; modifiedRows lists the indices of the rows that save must
         * write.
         */
        String[] columnNames={"Authorised Name"};
        /**
         * rows and keys are parallel. The row holds the name; the key holds the
         * tblCustomerSOAuthority ID (Integer, null until first saved).
         */
        Vector<Vector<Object>> rows=new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys=new Vector<Vector<Object>>();
        /**
         * Indices into rows of the rows changed or added since the last load or save, with no
         * index listed twice.
         */
        Vector<Integer> modifiedRows=new Vector<Integer>();

        // Execute query and reset rows vector
        public void executeQuery() throws Exception{
            // All three vectors are replaced together so that rows, keys and modifiedRows stay
            // parallel and start empty.
            rows=new Vector<Vector<Object>>();
            keys=new Vector<Vector<Object>>();
            modifiedRows=new Vector<Integer>();
            try{
                PreparedStatement statement=DatabaseManager.prepareStatement("db",
                    " select ID,"+
                    "        Name"+
                    " from   tblCustomerSOAuthority"+
                    " where  CustomerID = ?"+
                    " order by ID");
                try{
                statement.setLong(1,customerID);
                ResultSet resultSet=statement.executeQuery();
                while(resultSet.next()){
                    int ID=resultSet.getInt(1);
                    String name=resultSet.getString(2);
                    if(name!=null){
                        // Names are trimmed as they are loaded, while a null name stays null.
                        name=name.trim();
                    }
                    Vector<Object> newRow=new Vector<Object>();
                    newRow.addElement(name);
                    rows.addElement(newRow);
                    Vector<Object> newKey=new Vector<Object>();
                    newKey.addElement(new Integer(ID));
                    keys.addElement(newKey);
                }
                resultSet.close();
                }
                finally{
                    statement.close();
                }
            }
            catch(SQLException ex){
                // The SQLState and vendor error code are added to the message because the dialog
                // shows only the message text.
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            // A null event makes the table treat the whole model as new, clearing its selection
            // and rebuilding its columns.
            fireTableChanged(null);
        }

        // Clear variables
        public void clear(){
            rows=new Vector<Vector<Object>>();
            keys=new Vector<Vector<Object>>();
            modifiedRows=new Vector<Integer>();
            fireTableChanged(null);
        }

        // Add a row; pending row positions at or after it move down one
        public void addRow(int rowId){
            // With modifiedRows [1,3] and addRow(2), index 3 becomes 4 and 1 is unchanged; the new
            // row 2 is then appended, giving [1,4,2].
            for(int i=0;i<modifiedRows.size();i++){
                int row=modifiedRows.elementAt(i).intValue();
                if(row>=rowId){
                    modifiedRows.setElementAt(new Integer(row+1),i);
                }
            }
            Vector<Object> newRow=new Vector<Object>();
            // A null name and null key mark a row that has never been saved, so save inserts it.
            newRow.addElement(null);
            rows.insertElementAt(newRow,rowId);
            Vector<Object> newKey=new Vector<Object>();
            newKey.addElement(null);
            keys.insertElementAt(newKey,rowId);
            modifiedRows.addElement(new Integer(rowId));
            fireTableChanged(null);
        }

        // Delete a row; a row never saved leaves the model only. Does not commit.
        public void deleteRow(int rowId) throws Exception{
            // A row with a key may exist in the table, so it is deleted there; the statement runs
            // on "db" and stays uncommitted until delete commits.
            if(getKeyValueAt(rowId,0)!=null){
                try{
                    PreparedStatement statement=DatabaseManager.prepareStatement("db",
                        " delete from tblCustomerSOAuthority where CustomerID = ? and ID = ?");
                    statement.setLong(1,customerID);
                    statement.setInt(2,((Integer)getKeyValueAt(rowId,0)).intValue());
                    statement.executeUpdate();
                    statement.close();
                }
                catch(SQLException ex){
                    throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
                }
            }
            // Passing an Integer removes that index value, not the element at that position; the
            // larger indices are then moved down one, so [1,4,2] after deleteRow(2) becomes [1,3].
            modifiedRows.remove(new Integer(rowId));
            for(int i=0;i<modifiedRows.size();i++){
                int row=modifiedRows.elementAt(i).intValue();
                if(row>rowId){
                    modifiedRows.setElementAt(new Integer(row-1),i);
                }
            }
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            fireTableRowsDeleted(rowId,rowId);
        }

        // Save modified records: rows with an ID already stored are updated, the others inserted
        public void save() throws Exception{
            try{
                for(int row=0;row<modifiedRows.size();row++){
                    int rowId=modifiedRows.elementAt(row).intValue();
                    String name=(String)getValueAt(rowId,0);
                    // A blank or all-space name is stored as NULL; other names are stored
                    // untrimmed.
                    if(name!=null&&name.trim().equals("")){
                        name=null;
                    }
                    PreparedStatement statement;
                    // The row is checked in the database rather than only by whether it has a key,
                    // so a row whose key is set but is no longer found is inserted under a new ID.
                    if(checkDBRow(rowId)){
                        statement=DatabaseManager.prepareStatement("db",
                            " update tblCustomerSOAuthority set Name = ? where CustomerID = ? and ID = ?");
                    }
                    else{
                        // The next ID is taken per customer as the current maximum plus one.
                        setKeyValueAt(new Integer(getID()),rowId,0);
                        // Both statements take the name, CustomerID and ID in the same order, so
                        // one set of bindings serves an update and an insert.
                        statement=DatabaseManager.prepareStatement("db",
                            " insert into tblCustomerSOAuthority (Name, CustomerID, ID) values (?,?,?)");
                    }
                    try{
                        statement.setString(1,name);
                        statement.setLong(2,customerID);
                        // The key was filled in just above for a new row, so it is never null at
                        // this point.
                        statement.setInt(3,((Integer)getKeyValueAt(rowId,0)).intValue());
                        statement.executeUpdate();
                    }
                    finally{
                        statement.close();
                    }
                }
            }
            catch(SQLException ex){
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            // The list is only cleared once every row has been written; if a statement fails, the
            // exception leaves the list as it was.
            modifiedRows=new Vector<Integer>();
        }

        // Check if the database holds the row for this customer
        private boolean checkDBRow(int rowId) throws SQLException{
            boolean DBrecord=false;
            if(getKeyValueAt(rowId,0)!=null){
                PreparedStatement statement=DatabaseManager.prepareStatement("db",
                    " select 0 from tblCustomerSOAuthority where CustomerID = ? and ID = ?");
                statement.setLong(1,customerID);
                // The row's ID is unique only within its customer, so the lookup matches on both.
                statement.setInt(2,((Integer)getKeyValueAt(rowId,0)).intValue());
                ResultSet resultSet=statement.executeQuery();
                DBrecord=resultSet.next();
                resultSet.close();
                statement.close();
            }
            return DBrecord;
        }

        // Get new ID
        private int getID() throws SQLException{
            int ID=0;
            PreparedStatement statement=DatabaseManager.prepareStatement("db",
                " select max(ID) from tblCustomerSOAuthority where CustomerID = ?");
            statement.setLong(1,customerID);
            ResultSet resultSet=statement.executeQuery();
            if(resultSet.next()){
                // When the customer has no rows, max(ID) is NULL and getInt returns 0, so the
                // first ID is 1; for IDs 1, 2 and 5 the next is 6.
                ID=resultSet.getInt(1);
            }
            resultSet.close();
            statement.close();
            return ID+1;
        }

        public int getColumnCount(){
            return columnNames.length;
        }

        public int getRowCount(){
            return rows.size();
        }

        public String getColumnName(int column){
            return columnNames[column];
        }

        public Class getColumnClass(int column){
            return String.class;
        }

        public boolean isCellEditable(int row,int column){
            // Every cell can be edited, which lets add open the new row for typing.
            return true;
        }

        public Object getKeyValueAt(int aRow,int aColumn){
            return keys.elementAt(aRow).elementAt(aColumn);
        }

        public Object getValueAt(int aRow,int aColumn){
            return rows.elementAt(aRow).elementAt(aColumn);
        }

        public void setKeyValueAt(Object value,int row,int column){
            keys.elementAt(row).setElementAt(value,column);
        }

        public void setValueAt(Object value,int row,int column){
            Object oldValue=getValueAt(row,column);
            // Ending an edit without a change does not count as a modification.
            if(value==null?oldValue==null:value.equals(oldValue)){
                return;
            }
            // The index check keeps each row in the list once, however many times it is edited.
            if(modifiedRows.indexOf(new Integer(row))<0){
                modifiedRows.addElement(new Integer(row));
            }
            rows.elementAt(row).setElementAt(value,column);
            fireTableCellUpdated(row,column);
        }

        public boolean modified(){
            // The panel's modified calls stopEditing first, so a pending edit counts.
            return !modifiedRows.isEmpty();
        }
    }
}
