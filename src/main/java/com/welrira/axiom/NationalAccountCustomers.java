/*
 * Lists, read only, the customers that share the head office customer of one national account, one
 * row each with name, formatted address and contact details. find stores the account id and has
 * the inner model query the "db" connection, replacing its rows and firing a whole-table change;
 * clear empties the model the same way. Both then reapply column widths and cell renderers, since
 * that change makes JTable rebuild its columns. Key listeners go to the table rather than the
 * panel.
 */
package com.welrira.axiom;

import com.welrira.utils.MultiLineCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Title:		NationalAccountCustomers
 * Description:	The sites of a national account: the customers whose head office is the account's
 *				head office customer. The list is read only; a site joins an account through its
 *				head office on the customer record.
 */
class NationalAccountCustomers extends JPanel {
    private Object parent;
    private JFrame parentFrame;

    private long nationalAccountID;
    private NationalAccountCustomersModel nationalAccountCustomersModel=new NationalAccountCustomersModel();
    private JTable nationalAccountCustomersTable=new JTable(nationalAccountCustomersModel);
    private JScrollPane nationalAccountCustomersTableScrollPane=new JScrollPane(nationalAccountCustomersTable);

    // Constructor of panel
    NationalAccountCustomers(Object parent,JFrame parentFrame){
        this.parent=parent;
        this.parentFrame=parentFrame;

        nationalAccountCustomersTable.setPreferredScrollableViewportSize(new Dimension(700,200));
        nationalAccountCustomersTable.setShowHorizontalLines(false);
        // Three normal rows tall so that a multi-line address, or the phone and email lines, fit
        // in one cell.
        nationalAccountCustomersTable.setRowHeight(nationalAccountCustomersTable.getRowHeight()*3);
        setColumnSizes();
        setColumnCells();

        setLayout(new BorderLayout());
        add(nationalAccountCustomersTableScrollPane,BorderLayout.CENTER);
        setBorder(new EmptyBorder(5,5,5,5));
    }

    // Set result table column sizes
    private void setColumnSizes(){
        int[] widths={180,300,220};
        for(int i=0;i<widths.length;i++){
            TableColumn column=nationalAccountCustomersTable.getColumnModel().getColumn(i);
            column.setPreferredWidth(widths[i]);
        }
    }

    // Set result table cell renderers
    private void setColumnCells(){
        TableCellRenderer headerRenderer=nationalAccountCustomersTable.getTableHeader().getDefaultRenderer();
        // By default one header renderer serves every column, so the tooltip and centring apply to
        // all headers; any other renderer type is left as it is.
        if(headerRenderer instanceof DefaultTableCellRenderer){
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("National account sites");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }
        for(int i=0;i<nationalAccountCustomersModel.getColumnCount();i++){
            MultiLineCellRenderer renderer=new MultiLineCellRenderer(false,false);
            renderer.setToolTipText(nationalAccountCustomersModel.getColumnName(i));
            nationalAccountCustomersTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
    }

    public void init(){
        clear();
    }

    public void clear(){
        // 0 marks that no account is loaded; the model is emptied directly rather than queried.
        nationalAccountID=0;
        nationalAccountCustomersModel.clear();
        setColumnSizes();
        setColumnCells();
    }

    // Find and display the sites of the national account
    public void find(long nationalAccountID) throws Exception{
        // Kept in the field because executeQuery reads it as the query parameter; if the query
        // throws, the id stays set and the exception reaches the caller before the columns are
        // redone.
        this.nationalAccountID=nationalAccountID;
        nationalAccountCustomersModel.executeQuery();
        setColumnSizes();
        setColumnCells();
    }

    // The sites are not edited here
    public boolean modified(){
        // Always false, so a caller checking for unsaved changes never finds any in this panel.
        return false;
    }

    public void addKeyListener(KeyListener l){
        // Overrides the panel's own addKeyListener: listeners are attached to the table, which
        // takes the focus, and the panel itself receives none.
        nationalAccountCustomersTable.addKeyListener(l);
    }

    // Inner class defining the sites table model
    class NationalAccountCustomersModel extends AbstractTableModel{
        String[] columnNames={"Name","Address","Contact Details"};
        /**
         * Parallel to rows: entry n of keys is the tblCustomer.ID of row n.
         */
        Vector<Vector<Object>> rows=new Vector<Vector<Object>>();
        Vector<Long> keys=new Vector<Long>();

        public void executeQuery() throws Exception{
            rows=new Vector<Vector<Object>>();
            keys=new Vector<Long>();
            try{
                // The subquery picks the account's head office customer; if no account has the id,
                // or its head office is null, the comparison matches no customer and the list is
                // empty. Sites are ordered by trading name.
                PreparedStatement statement=DatabaseManager.prepareStatement("db",
                    " select tblCustomer.ID,"+
                    "        tblCustomer.TradingName,"+
                    "        tblAddress.Line1,"+
                    "        tblAddress.Line2,"+
                    "        tblAddress.Line3,"+
                    "        tblAddress.Town,"+
                    "        tblAddress.County,"+
                    "        tblAddress.Postcode,"+
                    "        tblAddress.Country,"+
                    "        tblCustomer.Telephone,"+
                    "        tblCustomer.EmailAddress"+
                    " from   tblCustomer left join tblAddress on"+
                    "     tblAddress.ID = tblCustomer.AddressID"+
                    " where  tblCustomer.HOCustomerID = (select HOCustomerID from tblNationalAccount where ID = ?)"+
                    " order by tblCustomer.TradingName");
                // The nested finally blocks close the result set, then the statement, even when
                // reading a row fails.
                try{
                statement.setLong(1,nationalAccountID);
                ResultSet resultSet=statement.executeQuery();
                try{
                while(resultSet.next()){
                    // Result columns 2 to 11 in order: index 0 trading name, 1 to 7 the address
                    // parts, 8 telephone, 9 email. Nulls become empty strings and the rest are
                    // trimmed.
                    String[] values=new String[10];
                    for(int i=0;i<values.length;i++){
                        values[i]=resultSet.getString(i+2);
                        values[i]=(values[i]==null)?"":values[i].trim();
                    }
                    // For example, telephone "0123" and email "a@b" give "Phone: 0123", a newline,
                    // then "Email:   a@b"; with only the email there is no leading newline; with
                    // neither the cell is empty.
                    String contactDetails="";
                    if(!values[8].equals("")){
                        contactDetails="Phone: "+values[8];
                    }
                    if(!values[9].equals("")){
                        if(!contactDetails.equals("")){
                            contactDetails=contactDetails+"\n";
                        }
                        contactDetails=contactDetails+"Email:   "+values[9];
                    }
                    Vector<Object> newRow=new Vector<Object>();
                    newRow.addElement(values[0]);
                    newRow.addElement(Params.formatAddress(values[1],values[2],values[3],values[4],values[5],values[6],values[7]));
                    newRow.addElement(contactDetails);
                    rows.addElement(newRow);
                    keys.addElement(new Long(resultSet.getLong(1)));
                }
                }
                finally{
                resultSet.close();
                }
                }
                finally{
                statement.close();
                }
            }
            catch(SQLException ex){
                // The message takes the form "<message> [<SQLState>] Database error code:<code>";
                // the table change below is not fired on this path.
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            // JTable reads a null event as a full structure change: it clears the selection and,
            // with auto-created columns, rebuilds them from the model.
            fireTableChanged(null);
        }

        public void clear(){
            rows=new Vector<Vector<Object>>();
            keys=new Vector<Long>();
            fireTableChanged(null);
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
            return false;
        }

        public Object getValueAt(int aRow,int aColumn){
            // Each row holds name, address and contact details in the order of columnNames.
            return rows.elementAt(aRow).elementAt(aColumn);
        }
    }
}
