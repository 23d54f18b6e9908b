/*
 * Shows, edits and stores the contacts linked to one parent record in an editable eight-column
 * table. ContactsModel holds the displayed strings and, in a parallel keys vector, each contact's
 * ID and position ID. It also tracks which rows were edited and which stored contacts were
 * deleted. The panel's add, delete, deleteAll and addContact change that state, and save(parentID)
 * writes it through DatabaseManager into tblContact and the link table named at construction.
 * init() must run first to fill the position dropdown, and find(parentID) reloads a record's
 * contacts, dropping any pending changes.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.DropdownCellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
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
import javax.swing.table.TableColumn;

/**
 * Title:		EntityContacts
 * Description:	The contacts of a record (a warehouse, shipping company, pallet service company or
 *				courier; CustomerContacts keeps a customer's the same way), typed straight into the
 *				table: a tblContact row each (ParentID the record, ParentType its Params.entityTable
 *				index) linked to the record with its position by the link table (linkTable, keyed
 *				keyField and ContactID). The parent's add and delete buttons drive add() and delete();
 *				the getSelected... methods hand the selected contacts to the parent's e-mail, letter,
 *				label, task and Outlook jobs.
 */
class EntityContacts extends JPanel {
    /**
     * Written into tblContact.ParentType on every insert and update made by save.
     */
    private byte parentType;
    /**
     * Table name concatenated directly into the select, insert, update and delete statements,
     * together with keyField.
     */
    private String linkTable;
    private String keyField;

    private Object parent;
    private JFrame parentFrame;

    /**
     * Bound as the key value in every load, save and link statement, so it must be set before the
     * model queries or saves.
     */
    private long parentID;
    private ContactsModel contactsModel=new ContactsModel();
    private JTable contactsTable=new JTable(contactsModel);
    private JScrollPane contactsTableScrollPane=new JScrollPane(contactsTable);

    /**
     * One editor field per column, indexed by column number; column 3 uses the position dropdown
     * instead.
     */
    private TextField[] textFields=new TextField[8];
    /**
     * Shared editor for the Position column; its items are filled by getContactPositions, so it is
     * empty until init() runs.
     */
    private JComboBox contactPosition=new JComboBox();
    /**
     * Kept parallel with contactPositionNames and with the dropdown's items: the same index gives
     * a position's ID, its name and its combo entry.
     */
    private Vector<Integer> contactPositionIDs=new Vector<Integer>();
    private Vector<String> contactPositionNames=new Vector<String>();

    // Constructor of panel
    EntityContacts(Object parent,JFrame parentFrame,String linkTable,String keyField,byte parentType){
        this.parent=parent;
        this.parentFrame=parentFrame;
        this.linkTable=linkTable;
        this.keyField=keyField;
        this.parentType=parentType;

        for(int i=0;i<textFields.length;i++){
            textFields[i]=new TextField();
            // With focus traversal keys disabled, Tab goes to the table's key handling instead of
            // moving focus out of the editor.
            textFields[i].setFocusTraversalKeysEnabled(false); // Tab reaches the table: next cell
        }
        resultsTable();

        setLayout(new BorderLayout(0,5));
        add(contactsTableScrollPane,BorderLayout.CENTER);
        setBorder(new EmptyBorder(5,5,5,5));
    }

    // Table to display the contacts
    private void resultsTable(){
        contactsTable.setPreferredScrollableViewportSize(new Dimension(820,150));
        contactsTable.setShowHorizontalLines(false);
        // Column widths and editors are set on the table's column objects, so they are applied
        // again after every full table change.
        setColumnSizes();
        setColumnCells();
    }

    // Set result table column sizes
    private void setColumnSizes(){
        // Eight widths, one per model column from Title to Email; the array must stay the same
        // length as columnNames or getColumn fails.
        int[] widths={60,90,100,110,95,95,95,175};
        for(int i=0;i<widths.length;i++){
            TableColumn column=contactsTable.getColumnModel().getColumn(i);
            column.setPreferredWidth(widths[i]);
        }
    }

    // Set result table cell renderers and editors
    private void setColumnCells(){
        TableCellRenderer headerRenderer=contactsTable.getTableHeader().getDefaultRenderer();
        // Tooltip and centring are only applied when the look and feel supplies a
        // DefaultTableCellRenderer for the header.
        if(headerRenderer instanceof DefaultTableCellRenderer){
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Contacts");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }
        for(int i=0;i<contactsModel.getColumnCount();i++){
            MyDefaultCellRenderer renderer=new MyDefaultCellRenderer();
            renderer.setToolTipText(contactsModel.getColumnName(i));
            renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
            contactsTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
            // Column 3 holds the position name and is edited through the dropdown; every other
            // column gets the text field with its own index.
            if(i==3){
                contactsTable.getColumnModel().getColumn(i).setCellEditor(new DropdownCellEditor(contactPosition));
            }
            else{
                contactsTable.getColumnModel().getColumn(i).setCellEditor(new CellEditor(textFields[i]));
            }
        }
    }

    // Scroll to the requested row
    private void scrollRowToVisible(int row){
        JViewport viewport=contactsTableScrollPane.getViewport();
        // The rectangle of the row's first cell; moving the viewport to its top-left corner puts
        // that row at the top of the visible area.
        Rectangle rect=contactsTable.getCellRect(row,0,true);
        viewport.setViewPosition(rect.getLocation());
    }

    // Set focus and enter edit on the requested cell
    private void editCell(final int row,final int column){
        // Deferred to the event queue so the selection and edit happen after the table has handled
        // the row just inserted.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                contactsTable.changeSelection(row,column,false,false); // Tab goes on from this cell
                contactsTable.editCellAt(row,column);
                contactsTable.requestFocus();
                ((DefaultCellEditor)contactsTable.getCellEditor(row,column)).getComponent().requestFocus();
            }
        });
    }

    // Load the contact positions for the position column
    private void getContactPositions() throws Exception{
        contactPositionIDs.removeAllElements();
        contactPositionNames.removeAllElements();
        // Entry 0 is a blank name with ID 0, so clearing a contact's position maps it back to
        // position ID 0.
        contactPositionIDs.addElement(new Integer(0));
        contactPositionNames.addElement("");
        try{
            ResultSet resultSet=DatabaseManager.executeQuery("db_statement",
                " select ID, Name from tblContactPosition order by Name");
            while(resultSet.next()){
                int contactPositionID=resultSet.getInt(1);
                String contactPositionName=resultSet.getString(2);
                contactPositionIDs.addElement(new Integer(contactPositionID));
                // A null name is stored as an empty string so that name lookups and the dropdown
                // never hold null.
                contactPositionNames.addElement(contactPositionName==null?"":contactPositionName.trim());
            }
            resultSet.close();
        }
        catch(SQLException ex){
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }
        // The combo is rebuilt from the names in the same order, which keeps combo index, name
        // index and ID index aligned.
        contactPosition.removeAllItems();
        for(int i=0;i<contactPositionNames.size();i++){
            contactPosition.addItem(contactPositionNames.elementAt(i));
        }
    }

    /**
     * Looks up a position name's ID. With duplicate names the first one's ID is returned, and any
     * name not in the list, null included, gives 0. For example, with names ["", "Buyer"] and IDs
     * [0, 12], "Buyer" gives 12.
     */
    private int getContactPositionID(String contactPositionName){
        int i=contactPositionNames.indexOf(contactPositionName);
        return i>=0?contactPositionIDs.elementAt(i).intValue():0;
    }

    // Initialise panel components
    public void init(){
        try{
            // A database error is shown in a dialog rather than thrown, leaving the dropdown with
            // whatever items it held before.
            getContactPositions();
        }
        catch(Exception ex){
            JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
    }

    // Clear the table
    public void clear(){
        // An open edit is ended first so it is written into the model before the model is emptied.
        stopEditing();
        parentID=0l;
        // The model's clear fires a full table change, which rebuilds the columns; the next two
        // calls restore the widths and editors.
        contactsModel.clear();
        setColumnSizes();
        setColumnCells();
    }

    // Find and display the contacts of the record
    public void find(long parentID){
        // Set before the query because executeQuery binds this.parentID as the link key.
        this.parentID=parentID;
        try{
            contactsModel.executeQuery();
            setColumnSizes();
            setColumnCells();
        }
        catch(Exception e){
            JOptionPane.showMessageDialog(parentFrame,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
        // The first row is selected so that the getSelected... methods have a contact to return
        // right after loading.
        if(contactsModel.getRowCount()>0){
            contactsTable.addRowSelectionInterval(0,0);
        }
    }

    // Add a contact: a blank row below the selected one, ready to type
    public void add(){
        stopEditing();
        int rowId=0;
        // The new row goes just below the selected row, or at row 0 when nothing is selected. For
        // example, with row 2 selected it is inserted at 3.
        if(contactsTable.getSelectedRowCount()>0){
            rowId=contactsTable.getSelectedRow()+1;
        }
        contactsModel.addRow(rowId);
        setColumnSizes();
        setColumnCells();
        // Editing starts in the Title column of the new row so that the user can type straight
        // away.
        scrollRowToVisible(rowId);
        editCell(rowId,0);
    }

    // Save modified contacts for the record. Does not commit.
    public void save(long parentID) throws Exception{
        // The given ID replaces the current one before saving, so every insert, update and link
        // statement uses it.
        this.parentID=parentID;
        stopEditing();
        contactsModel.save();
    }

    // Delete the selected contacts
    public void delete() throws Exception{
        stopEditing();
        int option=JOptionPane.showConfirmDialog(
            parentFrame,
            "Delete the selected record(s)",
            "Delete",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE
        );
        // Anything other than Yes, including closing the dialog, cancels the deletion.
        if(option!=JOptionPane.YES_OPTION){
            return;
        }
        if(contactsTable.getSelectedRowCount()>0){
            int[] selectRows=contactsTable.getSelectedRows();
            // Deleting from the last selected row back keeps the lower indices valid.
            for(int i=selectRows.length-1;i>=0;i--){
                int rowId=selectRows[i];
                contactsModel.deleteRow(rowId);
                // After each removal the row above it is selected, or row 0 if row 0 was removed.
                // For selected rows {1, 4}, row 4 is removed and 3 selected, then row 1 is removed
                // and 0 selected.
                if(contactsModel.getRowCount()>0){
                    contactsTable.clearSelection();
                    int row=(rowId==0)?0:rowId-1;
                    contactsTable.addRowSelectionInterval(row,row);
                }
            }
        }
        else{
            // Only reached after the user has confirmed the deletion.
            throw new Exception("No Row Selected");
        }
    }

    /**
     * Deletes a contact with its history (and the e-mails and letters it holds) and its tasks. The caller
     * removes the link to the contact's owner. Does not commit.
     */
    public static void deleteContact(long contactID) throws Exception{
        // Order matters: the attachment, e-mail and letter deletes read tblContactHistory in their
        // subqueries, so history rows are removed only after them. Task brands go before tasks,
        // and the contact row goes last.
        String[] deletes={
            " delete from tblEmailAttachment where EmailID in (select EmailID from tblContactHistory where ContactID = ?)",
            " delete from tblEmail where ID in (select EmailID from tblContactHistory where ContactID = ?)",
            " delete from tblLetter where ID in (select LetterID from tblContactHistory where ContactID = ?)",
            " delete from tblContactHistory where ContactID = ?",
            " delete from tblTaskBrand where TaskID in (select ID from tblTask where ContactID = ?)",
            " delete from tblTask where ContactID = ?",
            " delete from tblContact where ID = ?"
        };
        try{
            for(int i=0;i<deletes.length;i++){
                PreparedStatement statement=DatabaseManager.prepareStatement("db",deletes[i]);
                // Each statement has a single parameter, the contact ID.
                statement.setLong(1,contactID);
                statement.executeUpdate();
                statement.close();
            }
        }
        catch(SQLException ex){
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }
    }

    // Has any contact been modified since last save
    public boolean modified(){
        // An edit still open is ended first so that a value being typed counts as a change.
        stopEditing();
        return contactsModel.modified();
    }

    /**
     * Overrides JPanel's method to attach the listener to the table and to every editor, so keys
     * pressed while a cell is being edited also reach it.
     */
    public void addKeyListener(KeyListener l){
        contactsTable.addKeyListener(l);
        for(int i=0;i<textFields.length;i++){
            textFields[i].addKeyListener(l);
        }
        contactPosition.addKeyListener(l);
    }

    // Remove every contact; the next save deletes them before it stores those added afterwards
    public void deleteAll() throws Exception{
        stopEditing();
        // Rows are removed from the last one back so the remaining indices stay valid; each stored
        // contact is queued for deletion on save.
        for(int rowId=contactsModel.getRowCount()-1;rowId>=0;rowId--){
            contactsModel.deleteRow(rowId);
        }
    }

    // Add a contact copied from elsewhere (a reserve account's customer) at the end of the table
    public void addContact(String salutation,String forenames,String surname,String telephone,String fax,
            String mobile,String emailAddress,String contactPosition){
        stopEditing();
        // The new row is appended after the current last row.
        int rowId=contactsModel.getRowCount();
        contactsModel.addRow(rowId);
        // The arguments are reordered into column order: the position name goes to column 3, ahead
        // of the telephone numbers.
        String[] values={salutation,forenames,surname,contactPosition,telephone,fax,mobile,emailAddress};
        for(int column=0;column<values.length;column++){
            // Going through setValueAt maps the position name to its ID, giving 0 for an unknown
            // name, and skips null values, which leave the blank cell unchanged.
            contactsModel.setValueAt(values[column],rowId,column);
        }
        setColumnSizes();
        setColumnCells();
    }

    public int getNumberOfContacts(){
        return contactsModel.getRowCount();
    }

    public int getNumberOfSelectedContacts(){
        return contactsTable.getSelectedRowCount();
    }

    // The first selected contact's ID; 0 when none is selected or it is not saved yet
    public long getSelectedContactID(){
        // getSelectedRow gives the lowest selected index, or -1 when no row is selected.
        int row=contactsTable.getSelectedRow();
        if(row<0||contactsModel.getKeyValueAt(row,0)==null){
            return 0;
        }
        return ((Long)contactsModel.getKeyValueAt(row,0)).longValue();
    }

    public String getSelectedContactSalutation(){
        return getSelectedValue(0);
    }

    public String getSelectedContactForenames(){
        return getSelectedValue(1);
    }

    public String getSelectedContactSurname(){
        return getSelectedValue(2);
    }

    public String getSelectedContactEmailAddress(){
        return getSelectedValue(7);
    }

    private String getSelectedValue(int column){
        int row=contactsTable.getSelectedRow();
        if(row<0){
            return "";
        }
        // The value is trimmed, and a null cell is returned as an empty string.
        return getValue(row,column);
    }

    private String getValue(int row,int column){
        String value=(String)contactsModel.getValueAt(row,column);
        return value==null?"":value.trim();
    }

    // Names of the selected contacts, e.g. "Mr John Smith"
    public Vector<String> getSelectedContactNames(){
        Vector<String> names=new Vector<String>();
        int[] selectRows=contactsTable.getSelectedRows();
        for(int i=0;i<selectRows.length;i++){
            // Params.formatName combines title, forenames and surname for each selected row, in
            // selection order.
            names.addElement(Params.formatName(getValue(selectRows[i],0),getValue(selectRows[i],1),getValue(selectRows[i],2)));
        }
        return names;
    }

    /**
     * The selected contacts as [Long contactID, salutation, forenames, surname, telephone, fax,
     * mobile, email address, position name].
     */
    public Vector<Vector<Object>> getSelectedContactDetails(){
        Vector<Vector<Object>> contactDetails=new Vector<Vector<Object>>();
        int[] selectRows=contactsTable.getSelectedRows();
        for(int i=0;i<selectRows.length;i++){
            int row=selectRows[i];
            Object contactID=contactsModel.getKeyValueAt(row,0);
            Vector<Object> contactDetail=new Vector<Object>();
            // A contact not yet saved is given ID 0.
            contactDetail.addElement(contactID==null?new Long(0):contactID);
            for(int column=0;column<3;column++){
                contactDetail.addElement(getValue(row,column));
            }
            // Telephone, fax, mobile and e-mail follow the three name fields, and the position
            // name from column 3 is placed last.
            for(int column=4;column<8;column++){
                contactDetail.addElement(getValue(row,column));
            }
            contactDetail.addElement(getValue(row,3));
            contactDetails.addElement(contactDetail);
        }
        return contactDetails;
    }

    /**
     * The selected contacts as Mailshot rows [Long contactID, label, email address]. For e-mails
     * (EntityMailshot.mode_EMAIL) only contacts with an address are given, labelled with name and
     * address; for letters (mode_LETTER) the label is the name above contactAddress.
     */
    public Vector<Vector<Object>> getSelectedContactDetails(byte mode,String contactAddress){
        Vector<Vector<Object>> contactDetails=new Vector<Vector<Object>>();
        int[] selectRows=contactsTable.getSelectedRows();
        for(int i=0;i<selectRows.length;i++){
            int row=selectRows[i];
            // Contacts not yet saved have no ID and are left out.
            if(contactsModel.getKeyValueAt(row,0)==null){
                continue;
            }
            String name=Params.formatName(getValue(row,0),getValue(row,1),getValue(row,2));
            String emailAddress=getValue(row,7);
            Vector<Object> contactDetail=new Vector<Object>();
            contactDetail.addElement(contactsModel.getKeyValueAt(row,0));
            // Any mode other than mode_EMAIL is treated as a letter.
            if(mode==EntityMailshot.mode_EMAIL){
                // In e-mail mode, contacts without an address are skipped even though they are
                // selected.
                if(emailAddress.equals("")){
                    continue;
                }
                contactDetail.addElement(name+"\n"+emailAddress);
                contactDetail.addElement(emailAddress);
            }
            else{
                contactDetail.addElement(name+"\n"+contactAddress);
                contactDetail.addElement("");
            }
            contactDetails.addElement(contactDetail);
        }
        return contactDetails;
    }

    // An edit still open is ended so its value reaches the model
    private void stopEditing(){
        // stopCellEditing stores the editor's value in the model through setValueAt.
        if(contactsTable.isEditing()){
            contactsTable.getCellEditor().stopCellEditing();
        }
    }

    // Inner class defining the contacts table model
    class ContactsModel extends AbstractTableModel{
        /**
         * The column order here fixes the index of every column used by setColumnSizes, save and
         * the getters.
         */
        String[] columnNames={"Title","Forenames","Surname","Position","Telephone","Fax","Mobile","Email"};
        /**
         * rows and keys are parallel. Key column 0 is the tblContact ID (Long, null until first
         * saved), key column 1 the position ID (Integer).
         */
        Vector<Vector<Object>> rows=new Vector<Vector<Object>>();
        /**
         * Each key vector has two entries. The contact ID may stay set on a row whose save was
         * rolled back, so save decides between insert and update from the link table rather than
         * from this ID.
         */
        Vector<Vector<Object>> keys=new Vector<Vector<Object>>();
        /**
         * The rows edited and the stored contacts deleted since the load; every save writes them
         * again, as a save rolled back (a refused Ok) leaves them unsaved. changed is true while
         * there is a change not yet saved.
         */
        Vector<Integer> modifiedRows=new Vector<Integer>();
        Vector<Long> deletedContactIDs=new Vector<Long>();
        boolean changed=false;

        /**
         * All pending changes are dropped before the reload, so edits that were never saved are
         * lost.
         */
        public void executeQuery() throws Exception{
            rows=new Vector<Vector<Object>>();
            keys=new Vector<Vector<Object>>();
            modifiedRows=new Vector<Integer>();
            deletedContactIDs=new Vector<Long>();
            changed=false;
            try{
                PreparedStatement statement=DatabaseManager.prepareStatement("db",
                    " select tblContact.ID,"+
                    "        tblContact.Salutation,"+
                    "        tblContact.Forenames,"+
                    "        tblContact.Surname,"+
                    "        tblContactPosition.Name,"+
                    "        tblContact.Telephone,"+
                    "        tblContact.Fax,"+
                    "        tblContact.Mobile,"+
                    "        tblContact.EmailAddress,"+
                    "        "+linkTable+".ContactPositionID"+
                    " from   ("+linkTable+" inner join tblContact on"+
                    "     tblContact.ID = "+linkTable+".ContactID) left join tblContactPosition on"+
                    "     tblContactPosition.ID = "+linkTable+".ContactPositionID"+
                    " where  "+linkTable+"."+keyField+" = ?"+
                    " order by tblContact.Surname, tblContact.Forenames");
                statement.setLong(1,parentID);
                ResultSet resultSet=statement.executeQuery();
                while(resultSet.next()){
                    Vector<Object> newRow=new Vector<Object>();
                    // Result columns 2 to 9 fill model columns 0 to 7, with the position name at
                    // model column 3.
                    for(int column=2;column<=9;column++){
                        String value=resultSet.getString(column);
                        newRow.addElement(value==null?null:value.trim());
                    }
                    rows.addElement(newRow);
                    Vector<Object> newKey=new Vector<Object>();
                    newKey.addElement(new Long(resultSet.getLong(1)));
                    // getInt returns 0 for a null ContactPositionID, which matches the blank
                    // position entry.
                    newKey.addElement(new Integer(resultSet.getInt(10)));
                    keys.addElement(newKey);
                }
                resultSet.close();
                statement.close();
            }
            catch(SQLException ex){
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            // A null event makes JTable treat the whole structure as changed, which is why callers
            // reapply column sizes and editors afterwards.
            fireTableChanged(null);
        }

        public void clear(){
            rows=new Vector<Vector<Object>>();
            keys=new Vector<Vector<Object>>();
            modifiedRows=new Vector<Integer>();
            deletedContactIDs=new Vector<Long>();
            changed=false;
            fireTableChanged(null);
        }

        // Add a row; pending row positions at or after it move down one
        public void addRow(int rowId){
            // Positions in modifiedRows at or after the insertion point move down one. For
            // example, {2, 5} with addRow(3) becomes {2, 6}, and then 3 is added.
            for(int i=0;i<modifiedRows.size();i++){
                int row=modifiedRows.elementAt(i).intValue();
                if(row>=rowId){
                    modifiedRows.setElementAt(new Integer(row+1),i);
                }
            }
            Vector<Object> newRow=new Vector<Object>();
            for(int i=0;i<columnNames.length;i++){
                newRow.addElement(null);
            }
            rows.insertElementAt(newRow,rowId);
            Vector<Object> newKey=new Vector<Object>();
            newKey.addElement(null);
            // A new row has no contact ID and position ID 0 until it is edited or saved.
            newKey.addElement(new Integer(0));
            keys.insertElementAt(newKey,rowId);
            modifiedRows.addElement(new Integer(rowId));
            changed=true;
            fireTableChanged(null);
        }

        // Delete a row; save deletes its contact, if stored, with the link
        public void deleteRow(int rowId) throws Exception{
            // Only a stored contact needs a database delete; an unsaved row is simply dropped.
            if(getKeyValueAt(rowId,0)!=null){
                deletedContactIDs.addElement((Long)getKeyValueAt(rowId,0));
            }
            changed=true;
            // The boxed argument makes this remove the value rowId rather than the element at
            // index rowId.
            modifiedRows.remove(new Integer(rowId));
            // Positions after the removed row move up one. For example, {1, 4, 6} with
            // deleteRow(4) becomes {1, 5}.
            for(int i=0;i<modifiedRows.size();i++){
                int row=modifiedRows.elementAt(i).intValue();
                if(row>rowId){
                    modifiedRows.setElementAt(new Integer(row-1),i);
                }
            }
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            // Only a row-deleted event is fired, so the table keeps its columns and their editors.
            fireTableRowsDeleted(rowId,rowId);
        }

        // Save the deletes and the modified rows: a contact already stored is updated, a new one inserted and linked
        public void save() throws Exception{
            try{
                for(int i=0;i<deletedContactIDs.size();i++){
                    long contactID=deletedContactIDs.elementAt(i).longValue();
                    // The contact and its dependent rows are deleted first, then its link to this
                    // parent.
                    deleteContact(contactID);
                    PreparedStatement statement=DatabaseManager.prepareStatement("db",
                        " delete from "+linkTable+" where "+keyField+" = ? and ContactID = ?");
                    statement.setLong(1,parentID);
                    statement.setLong(2,contactID);
                    statement.executeUpdate();
                    statement.close();
                }
                for(int row=0;row<modifiedRows.size();row++){
                    int rowId=modifiedRows.elementAt(row).intValue();
                    boolean insert=true;
                    // A row counts as stored only if its link row exists. A row whose ID was
                    // assigned by a save that was rolled back has no link row and is inserted
                    // again with a new ID.
                    if(getKeyValueAt(rowId,0)!=null){
                        PreparedStatement select=DatabaseManager.prepareStatement("db",
                            " select 0 from "+linkTable+" where "+keyField+" = ? and ContactID = ?");
                        select.setLong(1,parentID);
                        select.setLong(2,((Long)getKeyValueAt(rowId,0)).longValue());
                        ResultSet resultSet=select.executeQuery();
                        insert=!resultSet.next();
                        resultSet.close();
                        select.close();
                    }
                    if(insert){
                        // The new ID is written into the keys so that a later save in the same
                        // session updates the contact instead of inserting it again.
                        setKeyValueAt(new Long(IDGenerator.getID("tblContact","ID")),rowId,0);
                    }
                    long contactID=((Long)getKeyValueAt(rowId,0)).longValue();

                    PreparedStatement statement;
                    if(insert){
                        statement=DatabaseManager.prepareStatement("db",
                            " insert into tblContact"+
                            "   (Salutation, Forenames, Surname, Telephone, Fax, Mobile, EmailAddress, ParentID, ParentType, ID)"+
                            " values (?,?,?,?,?,?,?,?,?,?)");
                    }
                    else{
                        statement=DatabaseManager.prepareStatement("db",
                            " update tblContact set"+
                            "    Salutation = ?, Forenames = ?, Surname = ?, Telephone = ?, Fax = ?, Mobile = ?, EmailAddress = ?,"+
                            "    ParentID = ?, ParentType = ?"+
                            " where ID = ?");
                    }
                    // Model columns to parameters 1 to 7, skipping column 3, whose position is
                    // saved in the link table; empty text is stored as NULL.
                    int[] columns={0,1,2,4,5,6,7};
                    for(int i=0;i<columns.length;i++){
                        String value=getValue(rowId,columns[i]);
                        statement.setString(i+1,value.equals("")?null:value);
                    }
                    // Both statements take parentID, parentType and the ID as parameters 8 to 10,
                    // so the same bindings serve insert and update.
                    statement.setLong(8,parentID);
                    statement.setInt(9,parentType);
                    statement.setLong(10,contactID);
                    statement.executeUpdate();
                    statement.close();

                    if(insert){
                        statement=DatabaseManager.prepareStatement("db",
                            " insert into "+linkTable+" (ContactPositionID, "+keyField+", ContactID) values (?,?,?)");
                    }
                    else{
                        statement=DatabaseManager.prepareStatement("db",
                            " update "+linkTable+" set ContactPositionID = ? where "+keyField+" = ? and ContactID = ?");
                    }
                    // Both link statements take the position ID, the parent key and the contact ID
                    // in that order.
                    statement.setInt(1,((Integer)getKeyValueAt(rowId,1)).intValue());
                    statement.setLong(2,parentID);
                    statement.setLong(3,contactID);
                    statement.executeUpdate();
                    statement.close();
                }
            }
            catch(SQLException ex){
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            // Reached only if every statement succeeded; the pending lists are kept so that a
            // later save writes them again.
            changed=false;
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
            return true;
        }

        /**
         * Gives the row's contact ID (column 0) or position ID (column 1).
         */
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
            if((value==null?"":value).equals(oldValue==null?"":oldValue)){
                return;
            }
            // A row is recorded only once, however many of its cells change.
            if(modifiedRows.indexOf(new Integer(row))<0){
                modifiedRows.addElement(new Integer(row));
            }
            changed=true;
            if(column==3){
                // The position's ID is kept in key column 1, and this is what save writes to the
                // link table.
                setKeyValueAt(new Integer(getContactPositionID((String)value)),row,1);
            }
            rows.elementAt(row).setElementAt(value,column);
            fireTableCellUpdated(row,column);
        }

        public boolean modified(){
            return changed;
        }
    }
}
