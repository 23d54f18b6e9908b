/*
 * Shows the addresses linked to one record in a table and keeps every change in memory until save
 * writes it. init loads the address types and should run before find, since rows show type names
 * looked up from that list. find loads the rows for a parent ID, and add or a double click opens a
 * modal dialog whose Ok fills a row. delete removes the selected rows, and save(parentID) writes
 * the deletions and then inserts or updates each edited row. The inner AddressesModel holds the
 * display rows, parallel key rows, and the pending edits and deletions that save replays.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MultiLineCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Title:		EntityAddresses
 * Description:	The other addresses of a record (a warehouse, shipping company, pallet service
 *				company or courier; CustomerAddresses keeps a customer's the same way): a tblAddress
 *				row each, linked to the record with its address type (and, where the link table has
 *				them, telephone, fax and e-mail address) by the link table (linkTable, keyed keyField
 *				and AddressID). Add, or a double click on a row, opens the address in a dialog.
 */
class EntityAddresses extends JPanel {
    private Object parent;
    /**
     * linkTable and keyField are put straight into the SQL text as table and column names, so they
     * must be plain identifiers supplied by the calling code.
     */
    private String linkTable;
    private String keyField;
    /**
     * When true, the link table's Telephone, Fax and EmailAddress columns are read, shown, edited
     * and saved; otherwise only Type and Address appear.
     */
    private boolean contactFields;
    private JFrame parentFrame;

    /**
     * Key value of the owning record, bound as the keyField parameter in every query; 0 after
     * clear.
     */
    private long parentID;
    private AddressesModel addressesModel=new AddressesModel();
    private JTable addressesTable=new JTable(addressesModel);
    private JScrollPane addressesTableScrollPane=new JScrollPane(addressesTable);

    /**
     * Parallel lists filled by getAddressTypes: index 0 always holds ID 0 with a blank name,
     * meaning no type.
     */
    private Vector<Integer> addressTypeIDs=new Vector<Integer>();
    private Vector<String> addressTypeNames=new Vector<String>();

    // Constructor of panel
    EntityAddresses(Object parent,JFrame parentFrame,String linkTable,String keyField,boolean contactFields){
        this.parent=parent;
        this.parentFrame=parentFrame;
        this.linkTable=linkTable;
        this.keyField=keyField;
        this.contactFields=contactFields;
        // The table was made before contactFields was known: its columns follow the model now.
        addressesModel.fireTableStructureChanged();

        resultsTable();

        setLayout(new BorderLayout(0,5));
        add(addressesTableScrollPane,BorderLayout.CENTER);
        setBorder(new EmptyBorder(5,5,5,5));
    }

    // Table to display the addresses
    private void resultsTable(){
        addressesTable.setPreferredScrollableViewportSize(new Dimension(800,200));
        addressesTable.setShowHorizontalLines(false);
        // Four default row heights give room for a multi-line address.
        addressesTable.setRowHeight(addressesTable.getRowHeight()*4);
        setColumnSizes();
        setColumnCells();
        addressesTable.addMouseListener(
            new MouseAdapter(){
                public void mouseClicked(MouseEvent e){
                    int row=addressesTable.rowAtPoint(e.getPoint());
                    // rowAtPoint gives -1 below the last row, so a double click on empty space
                    // does nothing.
                    if(e.getClickCount()==2&&row>=0){
                        editAddress(row);
                    }
                }
            }
        );
    }

    // Set result table column sizes
    private void setColumnSizes(){
        // One width for each possible column, but only the first getColumnCount entries are used:
        // two without contact fields. JTable recreates its columns on every structure change, so
        // this and setColumnCells are called again after each one.
        int[] widths={110,330,110,110,160};
        for(int i=0;i<addressesModel.getColumnCount();i++){
            TableColumn column=addressesTable.getColumnModel().getColumn(i);
            column.setPreferredWidth(widths[i]);
        }
    }

    // Set result table cell renderers
    private void setColumnCells(){
        TableCellRenderer headerRenderer=addressesTable.getTableHeader().getDefaultRenderer();
        if(headerRenderer instanceof DefaultTableCellRenderer){
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Other addresses");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }
        for(int i=0;i<addressesModel.getColumnCount();i++){
            // A separate renderer for each column, so each carries its own column name as a
            // tooltip.
            MultiLineCellRenderer renderer=new MultiLineCellRenderer(false,false);
            renderer.setToolTipText(addressesModel.getColumnName(i));
            addressesTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
    }

    // Load the address types for the dialog
    private void getAddressTypes() throws Exception{
        // Emptied first, so calling init again does not duplicate the types.
        addressTypeIDs.removeAllElements();
        addressTypeNames.removeAllElements();
        addressTypeIDs.addElement(new Integer(0));
        addressTypeNames.addElement("");
        try{
            ResultSet resultSet=DatabaseManager.executeQuery("db_statement",
                " select ID, Name from tblAddressType order by Name");
            while(resultSet.next()){
                int addressTypeID=resultSet.getInt(1);
                String addressTypeName=resultSet.getString(2);
                addressTypeIDs.addElement(new Integer(addressTypeID));
                // A null name becomes "" and other names are trimmed, matching what the type combo
                // shows.
                addressTypeNames.addElement(addressTypeName==null?"":addressTypeName.trim());
            }
            resultSet.close();
        }
        catch(SQLException ex){
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }
    }

    private String getAddressTypeName(int addressTypeID){
        // An ID not in the list, such as one met before init has loaded the types, gives a blank
        // name.
        int i=addressTypeIDs.indexOf(new Integer(addressTypeID));
        return i>=0?addressTypeNames.elementAt(i):"";
    }

    private int getAddressTypeID(String addressTypeName){
        // The first matching name wins; a name not in the list, or null, gives 0.
        int i=addressTypeNames.indexOf(addressTypeName);
        return i>=0?addressTypeIDs.elementAt(i).intValue():0;
    }

    // Initialise panel components
    public void init(){
        try{
            getAddressTypes();
        }
        catch(Exception ex){
            JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
    }

    // Clear the table
    public void clear(){
        // Clearing also drops pending edits and deletions, so a save right after it writes
        // nothing.
        parentID=0l;
        addressesModel.clear();
        setColumnSizes();
        setColumnCells();
    }

    // Find and display the addresses of the record
    public void find(long parentID){
        this.parentID=parentID;
        try{
            // executeQuery signals a whole new table, after which JTable rebuilds its columns, so
            // widths and renderers are set again.
            addressesModel.executeQuery();
            setColumnSizes();
            setColumnCells();
        }
        catch(Exception e){
            JOptionPane.showMessageDialog(parentFrame,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
        // Runs even after a load error and selects the first row of whatever the model holds.
        if(addressesModel.getRowCount()>0){
            addressesTable.addRowSelectionInterval(0,0);
        }
    }

    // Add an address through the address dialog
    public void add(){
        editAddress(-1);
    }

    /**
     * Shows the address of the row (or a blank one for row -1) in a dialog; Ok puts what was
     * entered into the table, to be written by save.
     */
    private void editAddress(int rowId){
        final EscapeDialog dialog=new EscapeDialog(parentFrame,rowId<0?"Add Address":"Address",true);
        // A one-element array lets the Ok listener set a flag that this method reads once the
        // modal dialog has closed.
        final boolean[] accepted={false};

        AutoCompleteComboBox addressType=new AutoCompleteComboBox(addressTypeNames);
        addressType.setEditable(true);
        addressType.setBackground(Color.white);
        addressType.setFont(addressType.getFont().deriveFont(Font.PLAIN));
        addressType.setStrict(true);
        addressType.setPreferredSize(new Dimension(200,20));
        // 24 with the Mac look and feel on a Mac and 19 otherwise, passed to AddressDetails as its
        // label spacing.
        int labelSpacing=(Params.opSystem==Params.OS_MAC&&Params.applicationLF==Params.MAC_LF)?24:19;
        AddressDetails address=new AddressDetails(this,parentFrame,labelSpacing);
        TextField telephone=new TextField(15);
        TextField fax=new TextField(15);
        TextField emailAddress=new TextField(25);

        if(rowId>=0){
            // For an existing row, the type comes from key column 1 and the address from key
            // column 2. Telephone, fax and email come from display columns 2 to 4, which every row
            // holds even when only two columns are shown.
            addressType.setSelectedItem(getAddressTypeName(((Integer)addressesModel.getKeyValueAt(rowId,1)).intValue()));
            address.setAddress((Address)addressesModel.getKeyValueAt(rowId,2));
            telephone.setText((String)addressesModel.getValueAt(rowId,2));
            fax.setText((String)addressesModel.getValueAt(rowId,3));
            emailAddress.setText((String)addressesModel.getValueAt(rowId,4));
        }

        JPanel addressTypePanel=new JPanel();
        addressTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        addressTypePanel.add(new JLabel("Address type: "));
        addressTypePanel.add(addressType);

        JPanel labelsPanel=new JPanel();
        labelsPanel.setLayout(new GridLayout(3,0,0,7));
        labelsPanel.add(new JLabel("Telephone:     "));
        labelsPanel.add(new JLabel("Fax: "));
        labelsPanel.add(new JLabel("Email: "));
        JPanel fieldsPanel=new JPanel();
        fieldsPanel.setLayout(new GridLayout(3,0,0,3));
        for(TextField field:new TextField[]{telephone,fax,emailAddress}){
            JPanel fieldPanel=new JPanel();
            fieldPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
            fieldPanel.add(field);
            fieldsPanel.add(fieldPanel);
        }
        JPanel contactPanel=new JPanel();
        contactPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        contactPanel.add(labelsPanel);
        contactPanel.add(fieldsPanel);

        Box addressBox=Box.createVerticalBox();
        addressBox.add(addressTypePanel);
        addressBox.add(Box.createVerticalStrut(5));
        addressBox.add(address);
        addressBox.add(Box.createVerticalStrut(5));
        // The contact fields are always built, but they are shown only when contactFields is true.
        if(contactFields){
            addressBox.add(contactPanel);
        }

        JButton okay=new JButton("Ok");
        okay.setMnemonic('O');
        okay.setPreferredSize(new Dimension(80,25));
        okay.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    accepted[0]=true;
                    dialog.dispose();
                }
            }
        );
        JButton cancel=new JButton("Cancel");
        cancel.setMnemonic('C');
        cancel.setPreferredSize(new Dimension(80,25));
        cancel.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    dialog.dispose();
                }
            }
        );
        Box buttonBox=Box.createVerticalBox();
        buttonBox.add(okay);
        buttonBox.add(Box.createVerticalStrut(2));
        buttonBox.add(cancel);
        JPanel buttonPanel=new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(buttonBox,BorderLayout.NORTH);

        JPanel dialogPanel=new JPanel();
        dialogPanel.setLayout(new BorderLayout(10,0));
        dialogPanel.add(addressBox,BorderLayout.CENTER);
        dialogPanel.add(buttonPanel,BorderLayout.EAST);
        dialogPanel.setBorder(new EmptyBorder(10,10,10,10));

        dialog.getContentPane().add(dialogPanel,BorderLayout.CENTER);
        dialog.pack();
        Point point=parentFrame.getLocation();
        // Centres the dialog over parentFrame: a frame at (100, 50) of 800 by 600 and a dialog of
        // 400 by 300 give (300, 200).
        point.translate((parentFrame.getWidth()-dialog.getWidth())/2,(parentFrame.getHeight()-dialog.getHeight())/2);
        dialog.setLocation(point);
        // Modal: returns once Ok or Cancel closed the dialog.
        dialog.setVisible(true);

        if(!accepted[0]){
            return;
        }
        if(rowId<0){
            // A new row goes after the selected row, so a selection of row 2 inserts at 3, or at 0
            // when nothing is selected. addRow signals a structure change, so sizes and renderers
            // are set again.
            rowId=0;
            if(addressesTable.getSelectedRowCount()>0){
                rowId=addressesTable.getSelectedRow()+1;
            }
            addressesModel.addRow(rowId);
            setColumnSizes();
            setColumnCells();
        }
        // getAddressTypeID turns the chosen type name back into its ID, 0 for blank; the contact
        // texts are trimmed.
        addressesModel.setAddress(rowId,getAddressTypeID((String)addressType.getSelectedItem()),address.getAddress(),
            telephone.getText().trim(),fax.getText().trim(),emailAddress.getText().trim());
        addressesTable.clearSelection();
        addressesTable.addRowSelectionInterval(rowId,rowId);
    }

    // Save the modified addresses for the record. Does not commit.
    public void save(long parentID) throws Exception{
        // The ID is replaced here, so a record whose ID is only known at save time keys the
        // inserts.
        this.parentID=parentID;
        addressesModel.save();
    }

    // Delete the selected addresses
    public void delete() throws Exception{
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
        // The confirmation comes first, so No returns quietly even with nothing selected, while
        // Yes with nothing selected throws.
        if(addressesTable.getSelectedRowCount()>0){
            int[] selectRows=addressesTable.getSelectedRows();
            // Deleting from the last selected row back keeps the lower indices valid.
            for(int i=selectRows.length-1;i>=0;i--){
                int rowId=selectRows[i];
                addressesModel.deleteRow(rowId);
                if(addressesModel.getRowCount()>0){
                    addressesTable.clearSelection();
                    // After each delete, and while any rows remain, the row above the deleted one
                    // is selected, or row 0 when the deleted row was the first.
                    int row=(rowId==0)?0:rowId-1;
                    addressesTable.addRowSelectionInterval(row,row);
                }
            }
        }
        else{
            throw new Exception("No Row Selected");
        }
    }

    // Has any address been modified since last save
    public boolean modified(){
        return addressesModel.modified();
    }

    public void addKeyListener(KeyListener l){
        addressesTable.addKeyListener(l);
    }

    // Inner class defining the addresses table model
    class AddressesModel extends AbstractTableModel{
        /**
         * Only the first two names are used when contactFields is false, as getColumnCount gives
         * 2.
         */
        String[] columnNames={"Type","Address","Telephone","Fax","Email"};
        /**
         * rows and keys are parallel. Key column 0 is the tblAddress ID (Long, null until first
         * saved), 1 the address type ID (Integer), 2 the Address itself.
         */
        Vector<Vector<Object>> rows=new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys=new Vector<Vector<Object>>();
        /**
         * The rows edited and the stored addresses deleted since the load; every save writes them
         * again, as a save rolled back (a refused Ok) leaves them unsaved. changed is true while
         * there is a change not yet saved.
         */
        Vector<Integer> modifiedRows=new Vector<Integer>();
        Vector<Long> deletedAddressIDs=new Vector<Long>();
        boolean changed=false;

        public void executeQuery() throws Exception{
            // Loading replaces every list and drops pending edits and deletions without writing
            // them.
            rows=new Vector<Vector<Object>>();
            keys=new Vector<Vector<Object>>();
            modifiedRows=new Vector<Integer>();
            deletedAddressIDs=new Vector<Long>();
            changed=false;
            try{
                PreparedStatement statement=DatabaseManager.prepareStatement("db",
                    " select tblAddress.ID,"+
                    "        "+linkTable+".AddressTypeID,"+
                    "        tblAddress.Line1,"+
                    "        tblAddress.Line2,"+
                    "        tblAddress.Line3,"+
                    "        tblAddress.Town,"+
                    "        tblAddress.County,"+
                    "        tblAddress.Postcode,"+
                    "        tblAddress.Country"+
                    (contactFields?", "+linkTable+".Telephone, "+linkTable+".Fax, "+linkTable+".EmailAddress":"")+
                    " from   "+linkTable+" inner join tblAddress on"+
                    "     tblAddress.ID = "+linkTable+".AddressID"+
                    " where  "+linkTable+"."+keyField+" = ?"+
                    " order by "+linkTable+".AddressTypeID, tblAddress.ID");
                statement.setLong(1,parentID);
                ResultSet resultSet=statement.executeQuery();
                while(resultSet.next()){
                    String[] values=new String[10];
                    // Result columns 3 to 9 are the seven address parts, values 0 to 6. With
                    // contactFields, columns 10 to 12 are telephone, fax and email, values 7 to 9;
                    // without them those three values stay null.
                    int fields=contactFields?10:7;
                    for(int i=0;i<fields;i++){
                        values[i]=resultSet.getString(i+3);
                        values[i]=(values[i]==null)?null:values[i].trim();
                    }
                    Address address=new Address(values[0],values[1],values[2],values[3],values[4],values[5],values[6]);
                    int addressTypeID=resultSet.getInt(2);
                    rows.addElement(newRow(addressTypeID,address,values[7],values[8],values[9]));
                    Vector<Object> newKey=new Vector<Object>();
                    // The key row holds the tblAddress ID as a Long, the type ID, and the Address
                    // object itself, while the display row holds only the formatted text.
                    newKey.addElement(new Long(resultSet.getLong(1)));
                    newKey.addElement(new Integer(addressTypeID));
                    newKey.addElement(address);
                    keys.addElement(newKey);
                }
                resultSet.close();
                statement.close();
            }
            catch(SQLException ex){
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            // A null event makes JTable treat the change as a structure change: it rebuilds the
            // columns, which resets their widths and renderers, and clears the selection.
            fireTableChanged(null);
        }

        private Vector<Object> newRow(int addressTypeID,Address address,String telephone,String fax,String emailAddress){
            Vector<Object> newRow=new Vector<Object>();
            // The type name is looked up when the row is built, so a row built before init shows a
            // blank type.
            newRow.addElement(getAddressTypeName(addressTypeID));
            newRow.addElement(Params.formatMultilineAddress(address));
            newRow.addElement(telephone);
            newRow.addElement(fax);
            newRow.addElement(emailAddress);
            return newRow;
        }

        public void clear(){
            rows=new Vector<Vector<Object>>();
            keys=new Vector<Vector<Object>>();
            modifiedRows=new Vector<Integer>();
            deletedAddressIDs=new Vector<Long>();
            changed=false;
            fireTableChanged(null);
        }

        // Add a blank row; pending row positions at or after it move down one
        public void addRow(int rowId){
            // Pending rows [1, 4] with addRow(2) become [1, 5], and the new row then adds 2,
            // giving [1, 5, 2].
            for(int i=0;i<modifiedRows.size();i++){
                int row=modifiedRows.elementAt(i).intValue();
                if(row>=rowId){
                    modifiedRows.setElementAt(new Integer(row+1),i);
                }
            }
            rows.insertElementAt(newRow(0,new Address(null,null,null,null,null,null,null),null,null,null),rowId);
            Vector<Object> newKey=new Vector<Object>();
            // A null ID marks a row never saved; save gives it an ID when it inserts the row.
            newKey.addElement(null);
            newKey.addElement(new Integer(0));
            newKey.addElement(new Address(null,null,null,null,null,null,null));
            keys.insertElementAt(newKey,rowId);
            modifiedRows.addElement(new Integer(rowId));
            changed=true;
            fireTableChanged(null);
        }

        // Put what the address dialog gave into the row
        public void setAddress(int rowId,int addressTypeID,Address address,String telephone,String fax,String emailAddress){
            // The whole display row is rebuilt, but only key columns 1 and 2 change. Key column 0
            // keeps its ID, so save updates the stored address instead of adding another.
            rows.setElementAt(newRow(addressTypeID,address,telephone,fax,emailAddress),rowId);
            setKeyValueAt(new Integer(addressTypeID),rowId,1);
            setKeyValueAt(address,rowId,2);
            // Each row is listed once, however often it is edited.
            if(modifiedRows.indexOf(new Integer(rowId))<0){
                modifiedRows.addElement(new Integer(rowId));
            }
            changed=true;
            fireTableRowsUpdated(rowId,rowId);
        }

        // Delete a row; save deletes its address, if stored, with the link
        public void deleteRow(int rowId) throws Exception{
            // Only a row with a stored ID needs database deletes; a new, unsaved row simply
            // disappears.
            if(getKeyValueAt(rowId,0)!=null){
                deletedAddressIDs.addElement((Long)getKeyValueAt(rowId,0));
            }
            changed=true;
            // remove(Object) drops the entry by value, not by position, and later rows then move
            // up one: [1, 3, 5] with deleteRow(3) becomes [1, 4].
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

        // Save the deletes and the modified rows: an address already linked is updated, a new one inserted and linked
        public void save() throws Exception{
            PreparedStatement statement=null;
            PreparedStatement select=null;
            ResultSet resultSet=null;
            try{
                // Deletions run first; each removes the tblAddress row, then its link to this
                // parent.
                for(int i=0;i<deletedAddressIDs.size();i++){
                    long addressID=deletedAddressIDs.elementAt(i).longValue();
                    statement=DatabaseManager.prepareStatement("db",
                        " delete from tblAddress where ID = ?");
                    statement.setLong(1,addressID);
                    statement.executeUpdate();
                    statement.close();
                    statement=DatabaseManager.prepareStatement("db",
                        " delete from "+linkTable+" where "+keyField+" = ? and AddressID = ?");
                    statement.setLong(1,parentID);
                    statement.setLong(2,addressID);
                    statement.executeUpdate();
                    statement.close();
                }
                for(int row=0;row<modifiedRows.size();row++){
                    int rowId=modifiedRows.elementAt(row).intValue();
                    boolean insert=true;
                    // A row with an ID is updated only if its link to this parentID still exists.
                    // Otherwise it is treated like a new row: it gets a fresh ID from IDGenerator
                    // and is inserted and linked.
                    if(getKeyValueAt(rowId,0)!=null){
                        select=DatabaseManager.prepareStatement("db",
                            " select 0 from "+linkTable+" where "+keyField+" = ? and AddressID = ?");
                        select.setLong(1,parentID);
                        select.setLong(2,((Long)getKeyValueAt(rowId,0)).longValue());
                        resultSet=select.executeQuery();
                        insert=!resultSet.next();
                        resultSet.close();
                        select.close();
                    }
                    if(insert){
                        // The new ID stays in key column 0, so a later save updates this address
                        // instead of inserting it again.
                        setKeyValueAt(new Long(IDGenerator.getID("tblAddress","ID")),rowId,0);
                    }
                    long addressID=((Long)getKeyValueAt(rowId,0)).longValue();
                    Address address=(Address)getKeyValueAt(rowId,2);

                    if(insert){
                        statement=DatabaseManager.prepareStatement("db",
                            " insert into tblAddress (Line1, Line2, Line3, Town, County, Postcode, Country, ID)"+
                            " values (?,?,?,?,?,?,?,?)");
                    }
                    else{
                        statement=DatabaseManager.prepareStatement("db",
                            " update tblAddress set Line1 = ?, Line2 = ?, Line3 = ?, Town = ?, County = ?, Postcode = ?, Country = ?"+
                            " where ID = ?");
                    }
                    statement.setString(1,address.getLine1());
                    statement.setString(2,address.getLine2());
                    statement.setString(3,address.getLine3());
                    statement.setString(4,address.getTown());
                    statement.setString(5,address.getCounty());
                    statement.setString(6,address.getPostcode());
                    statement.setString(7,address.getCountry());
                    // Parameter 8 is the ID in both statements: the last insert column, or the
                    // update's where clause.
                    statement.setLong(8,addressID);
                    statement.executeUpdate();
                    statement.close();

                    // Without contact columns, the link holds only the type, the parent key and
                    // the address ID; continue skips the contact-field statements.
                    if(!contactFields){
                        statement=DatabaseManager.prepareStatement("db",insert?
                            " insert into "+linkTable+" (AddressTypeID, "+keyField+", AddressID) values (?,?,?)":
                            " update "+linkTable+" set AddressTypeID = ? where "+keyField+" = ? and AddressID = ?");
                        statement.setInt(1,((Integer)getKeyValueAt(rowId,1)).intValue());
                        statement.setLong(2,parentID);
                        statement.setLong(3,addressID);
                        statement.executeUpdate();
                        statement.close();
                        continue;
                    }
                    if(insert){
                        statement=DatabaseManager.prepareStatement("db",
                            " insert into "+linkTable+" (AddressTypeID, Telephone, Fax, EmailAddress, "+keyField+", AddressID)"+
                            " values (?,?,?,?,?,?)");
                    }
                    else{
                        statement=DatabaseManager.prepareStatement("db",
                            " update "+linkTable+" set AddressTypeID = ?, Telephone = ?, Fax = ?, EmailAddress = ?"+
                            " where "+keyField+" = ? and AddressID = ?");
                    }
                    statement.setInt(1,((Integer)getKeyValueAt(rowId,1)).intValue());
                    // Display columns 2 to 4 (telephone, fax, email) line up with parameters 2 to
                    // 4, and an empty string is stored as null.
                    for(int column=2;column<=4;column++){
                        String value=(String)getValueAt(rowId,column);
                        statement.setString(column,(value==null||value.equals(""))?null:value);
                    }
                    statement.setLong(5,parentID);
                    statement.setLong(6,addressID);
                    statement.executeUpdate();
                    statement.close();
                }
            }
            catch(SQLException ex){
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            finally{
                // On success these are already closed, and closing again has no effect under JDBC;
                // after a failure they release whatever was left open.
                closeQuietly(select,resultSet);
                closeQuietly(statement,null);
            }
            // Reached only when every statement succeeded, so a failed save leaves changed true.
            changed=false;
        }

        // Close a statement and result set, ignoring errors on close
        private void closeQuietly(PreparedStatement statement,ResultSet resultSet){
            try{
                if(resultSet!=null){
                    resultSet.close();
                }
            }
            catch(SQLException ex){
            }
            try{
                if(statement!=null){
                    statement.close();
                }
            }
            catch(SQLException ex){
            }
        }

        public int getColumnCount(){
            // Each row still holds all five values; only the first two are shown.
            return contactFields?columnNames.length:2;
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
            // Cells are read-only; all edits go through the address dialog.
            return false;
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

        public boolean modified(){
            return changed;
        }
    }
}
