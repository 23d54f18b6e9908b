/*
 * Shows and maintains the sales reps linked to one customer in a two-column table of user name and
 * line manager, backed by tblCustomerSalesRep joined to tblUser. The outer panel holds the current
 * customer id and sort state, and the inner table model reads them when it builds its queries, so
 * find(long) or save(long) must set the id before the model runs. Rows come in through the add
 * button's user picker and are written only when save is called, which updates stored records and
 * inserts new ones. Deleting a stored row removes it from the database at once and commits. A list
 * of modified row indices links changes in memory to the next save.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The model is an inner class, so its queries read this panel's customerID, sortColumn and
 * sortDirection directly rather than taking them as arguments.
 */
class CustomerSalesRep extends JPanel {
    private Object parent;
    private JFrame parentFrame;

    /**
     * Customer whose reps are shown. It is placed as a number in every select, delete, update and
     * insert the model builds, and is reset to 0 by clear().
     */
    private long customerID;
    private CustomerSalesRepModel customerSalesRepModel=new CustomerSalesRepModel();
    private JTable customerSalesRepTable=new JTable(customerSalesRepModel);
    private JScrollPane customerSalesRepTableScrollPane=new JScrollPane(customerSalesRepTable);
    /**
     * Model column used for ordering. Only 0 (user name) and 1 (line manager) add an order by
     * clause, and sortDirection only ever holds "asc" or "desc".
     */
    private int sortColumn=0;
    private String sortDirection="asc";

    private JButton addButton=new JButton(Images.addIcon);
    private JButton deleteButton=new JButton(Images.deleteIcon);

    /**
     * Keeps the last value given to setUpdateable; its effect is carried by the buttons' enabled
     * state.
     */
    private boolean updateable=true;

    // Constructor of panel
    CustomerSalesRep(Object parent,JFrame parentFrame){
        // Table settings and the header listener are set up first, then the add/delete bar is
        // placed above the scrolling table. No data is loaded until find is called.
        this.parent=parent;
        this.parentFrame=parentFrame;

        resultsTable();

        setLayout(new BorderLayout(0,5));
        add(setupControlPanel(),BorderLayout.NORTH);
        add(customerSalesRepTableScrollPane,BorderLayout.CENTER);
        setBorder(new EmptyBorder(5,5,5,5));
    }

    // Build control panel for top of panel
    private JPanel setupControlPanel(){
        // Control panel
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
        // Errors thrown by delete, including "No Row Selected" and database failures passed up
        // from the model, are caught here and shown in an error dialog rather than passed on.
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
        // Sets the initial visible area to 200 by 50 pixels; the scroll pane reaches any further
        // rows.
        customerSalesRepTable.setPreferredScrollableViewportSize(new Dimension(200, 50));
        setColumnSizes();
        setColumnCells();

        customerSalesRepTable.setShowHorizontalLines(false);

        JTableHeader th = customerSalesRepTable.getTableHeader();
        th.addMouseListener(
            new MouseAdapter(){
                public void mouseClicked(MouseEvent e){
                    TableColumnModel columnModel = customerSalesRepTable.getColumnModel();
                    // Converting the view index to a model index makes sorting follow the data
                    // column even after the user drags columns into another order.
                    // getColumnIndexAtX gives -1 for a click past the last column, which is
                    // ignored.
                    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                    int column = customerSalesRepTable.convertColumnIndexToModel(viewColumn);
                    if ((e.getClickCount() == 1) && (column != -1)){
                        // Clicking the current sort column flips the direction, and clicking the
                        // other column starts again at asc. Example: sorted by column 0 asc, a
                        // click on column 0 gives desc, then a click on column 1 gives column 1
                        // asc.
                        if(column == sortColumn){
                            if(sortDirection.equals("asc")){
                                sortDirection = "desc";
                            }
                            else{
                                sortDirection = "asc";
                            }
                        }
                        else{
                            sortDirection = "asc";
                        }
                        sortColumn = column;
                        // Sorting is done by reloading from the database with the new order by
                        // clause, not by reordering rows in memory, so any unsaved added rows are
                        // dropped from the table.
                        find();
                    }
                }
            }
        );
    }

    // Set result table column sizes
    private void setColumnSizes(){
        // Widths are set on column objects, which JTable recreates whenever the model fires a
        // whole-table change, so this is reapplied after each reload, clear, add and save.
        TableColumn column=null;

        column = customerSalesRepTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(100);

        column = customerSalesRepTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(100);
    }

    // Set result table cell alignment
    private void setColumnCells() {
        // The default header renderer is shared by every header cell, so this one tooltip and
        // centring apply to both headings. The cast is guarded because a look and feel may supply
        // another renderer class.
        TableCellRenderer headerRenderer = customerSalesRepTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Customer Sales Rep(s)");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }

        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();

        renderer = new MyDefaultCellRenderer();
        // Each column gets its own renderer instance so each can carry its own tooltip.
        renderer.setToolTipText("Sales rep");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
        customerSalesRepTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Sales rep manager");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
        customerSalesRepTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    }

    // Scroll to the requested row
    private void scrollRowToVisible(int row){
        JViewport viewport = customerSalesRepTableScrollPane.getViewport(); 
        // Places the top-left of the row's first cell, spacing included, at the top-left of the
        // visible area.
        Rectangle rect = customerSalesRepTable.getCellRect(row, 0, true); 
        viewport.setViewPosition(rect.getLocation()); 
        // Repaints the frame held in Params after the view moves.
        Params.frame.repaint(); 
    }

    // Set focus and enter edit on the requested cell
    private void editCell(int row,int column){
        // Copied into final locals so the anonymous Runnable can use them.
        final int f_row=row;
        final int f_column=column;
        // invokeLater defers the work until events already queued have been handled. It then
        // selects only that row, starts editing and moves focus into the editor's component; the
        // cast assumes a DefaultCellEditor for that cell.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                customerSalesRepTable.clearSelection();
                customerSalesRepTable.addRowSelectionInterval(f_row, f_row);
                customerSalesRepTable.editCellAt(f_row, f_column);
                customerSalesRepTable.requestFocus();
                ((DefaultCellEditor)customerSalesRepTable.getCellEditor(f_row, f_column)).getComponent().requestFocus();
            }
        });
    }

    // Set updateable property of panel
    public void setUpdateable(boolean updateable){
        this.updateable=updateable;

        // Delete ends up enabled only when the panel is updateable and the Params setting allows
        // deleting. If reading the setting fails, the error is shown and delete stays off.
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

        // The add button follows updateable alone.
        addButton.setEnabled(this.updateable);
        if(deleteRecords){
            deleteButton.setEnabled(this.updateable);
        }
        else{
            deleteButton.setEnabled(false);
        }
    }     

    // Initialise panel components
    public void init(){
        // Only the delete button is set here, from the Params setting alone. The add button keeps
        // its state, and a later setUpdateable call can further restrict delete.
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
        // With the id back at 0, a later plain find() queries customer 0 rather than the previous
        // customer.
        customerID=0l;
        // Rows, keys and pending changes are discarded without being saved.
        customerSalesRepModel.clear();
        setColumnSizes();
        setColumnCells();
    }

    // Find and display the record(s) matching the specified customer id
    public void find(long customerID){
        // The id is stored first because the model's query reads this field.
        this.customerID=customerID;
        find();
    }

    // Find and display the record(s) for the current customer id
    public void find(){
        try{
            // Reloading replaces all rows and drops pending changes. The whole-table event clears
            // the selection and rebuilds the columns, so widths and renderers are reapplied.
            customerSalesRepModel.executeQuery();
            setColumnSizes();
            setColumnCells();
        }
        catch(Exception e){
            // Failures are shown, not thrown, so callers get no signal. executeQuery empties its
            // vectors before querying, so after a database error getRowCount is 0.
            JOptionPane.showMessageDialog(
                parentFrame,
                e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
        }
        // Selects the first row after a load so that add inserts after it and delete has a target.
        if(customerSalesRepModel.getRowCount()>0){
            customerSalesRepTable.addRowSelectionInterval(0,0);
        }
    }

    // Add a record
    public void add(){
        // The three vectors are filled in parallel from tblUser ordered by name, so one index
        // names the same user in each. The list shows only names, and selected indices are mapped
        // back through userIDs and lineManagers.
        Vector<String> userIDs=new Vector<String>();
        Vector<String> userNames=new Vector<String>();
        Vector<String> lineManagers=new Vector<String>();

        String query=" select UserID,"+
                "	 UserName,"+
                "        LineManager"+
                " from"+
                "	 tblUser"+
                " order by"+
                " UserName";
        try{
            ResultSet resultSet=DatabaseManager.executeQuery("db_statement",query);
            while(resultSet.next()){
                String userID=resultSet.getString(1);
                String userName=resultSet.getString(2);
                String lineManager=resultSet.getString(3);

                // Values are trimmed the same way the model trims its loaded rows, so user ids
                // compare equal in the duplicate check below.
                if(userID!=null){
                    userID=userID.trim();
                }
                if(userName!=null){
                    userName=userName.trim();
                }
                if(lineManager!=null){
                    lineManager=lineManager.trim();
                }
                userIDs.addElement(userID);
                userNames.addElement(userName);
                lineManagers.addElement(lineManager);
            }
            resultSet.close();
        }
        catch(SQLException ex){
            JOptionPane.showMessageDialog(
                parentFrame,
                ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode(),
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        catch(Exception ex){
            JOptionPane.showMessageDialog(
                parentFrame,
                ex.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        final EscapeDialog dialog=new EscapeDialog(
            parentFrame,
            "Users",
            true
        );

        JList users=new JList(userNames);
        JScrollPane usersPane=new JScrollPane(users);
        JButton okay=new JButton("Ok");
        // The list pane is made at least 200 by 100 pixels; larger preferred sizes are kept.
        int height=(int)usersPane.getPreferredSize().getHeight();
        int width=(int)usersPane.getPreferredSize().getWidth();
        if(height<100){
            height=100;
        }
        if(width<200){
            width=200;
        }
        usersPane.setPreferredSize(new Dimension(width,height));

        okay.setMnemonic('O');
        okay.addActionListener(
       		new ActionListener(){
           		public void actionPerformed(ActionEvent e){
					// Ok only closes the dialog. The chosen users are taken from the list's
					// selection afterwards.
					dialog.dispose();
           		}
       		}
      	);

        JPanel dialogPanel=new JPanel();
        GridBagLayout layout=new GridBagLayout();
        GridBagConstraints constraints=new GridBagConstraints();

        dialogPanel.setLayout(layout);

        constraints.anchor=GridBagConstraints.NORTH;
        layout.setConstraints(usersPane,constraints);
        dialogPanel.add(usersPane);

        constraints.insets=new Insets(5,10,0,0);
        layout.setConstraints(okay,constraints);
        dialogPanel.add(okay);

        dialogPanel.setBorder(new EmptyBorder(5,5,5,10));

        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        dialog.getContentPane().add(dialogPanel);
        dialog.pack();
        Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize=dialog.getSize();
        // After packing, an over-tall size is cut to half the screen height and an over-wide one
        // to the screen width. The adjusted copy is used only to centre the location; the dialog
        // keeps its packed size.
        if(dialogSize.height>screenSize.height){
            dialogSize.height=screenSize.height/2;
        }
        if(dialogSize.width>screenSize.width){
            dialogSize.width=screenSize.width;
        }
        dialog.setLocation((screenSize.width-dialogSize.width)/2,(screenSize.height-dialogSize.height)/2);
        // The selection is read right after this call, which relies on the dialog, built with true
        // as its third argument, blocking here until it is closed.
        dialog.setVisible(true);
            
        // No selection means nothing is added.
        if(users.getSelectedIndices().length==0){
            return;
        }

        for(int i=0;i<users.getSelectedIndices().length;i++){
            int row=users.getSelectedIndices()[i];
            String userID=userIDs.elementAt(row);
            String userName=userNames.elementAt(row);
            String lineManager=lineManagers.elementAt(row);

            boolean exists=false;
            for(int j=0;j<customerSalesRepModel.getRowCount();j++){
                // Matches on key column 1, the trimmed user id, not the shown name. A user already
                // linked is skipped, and two users sharing a name are still told apart.
                if(customerSalesRepModel.getKeyValueAt(j,1)!=null&&((String)customerSalesRepModel.getKeyValueAt(j,1)).equals(userID)){
                    exists=true;
                    break;
                }
            }
            if(!exists){
                // The new row goes just after the selected row, or at the top when none is
                // selected. addRow's whole-table event clears the selection, and the new row is
                // reselected below, so several picked users go in one after another. Example: with
                // row 2 selected, users A and B land at rows 3 and 4.
                int rowId=0;
                if(customerSalesRepTable.getSelectedRowCount()>0){
                    rowId=customerSalesRepTable.getSelectedRow();
                    rowId++;
                }
                customerSalesRepModel.addRow(rowId);
                // Key column 1 gets the user id. Key column 0, the stored ID, stays null until
                // save inserts the row. The setValueAt calls fill name and manager and mark the
                // row modified.
                customerSalesRepModel.setKeyValueAt(userID,rowId,1);
                customerSalesRepModel.setValueAt(userName,rowId,0);
                customerSalesRepModel.setValueAt(lineManager,rowId,1);
                // Reapplied because addRow's whole-table event rebuilt the columns.
                setColumnSizes();
                setColumnCells();
                customerSalesRepTable.addRowSelectionInterval(rowId,rowId);
                scrollRowToVisible(rowId);
            }
        }

    }

    // Save modified records
    public void save(long customerID) throws Exception{
        this.customerID=customerID;
        save();
    }

    // Save modified records
    private void save() throws Exception{

        // A running edit is stopped first so its value reaches the model before writing. The cast
        // assumes a DefaultCellEditor.
        if(customerSalesRepTable.isEditing()){
            ((DefaultCellEditor)customerSalesRepTable.getCellEditor()).stopCellEditing();
        }

        try{
            // Rows are written without a commit here. On failure the exception goes to the caller,
            // the model's modified list is left intact and the column setup below is skipped.
            customerSalesRepModel.save();
        }
        catch(Exception e){
            throw e;
        }

        setColumnSizes();
        setColumnCells();
    }

    // Delete a record
    public void delete() throws Exception{
        // Any pending edit is ended and the user must confirm. Any answer other than Yes returns
        // with nothing changed.
        if(customerSalesRepTable.isEditing()){
            ((DefaultCellEditor)customerSalesRepTable.getCellEditor()).stopCellEditing();
        }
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

        int rowId=0;
        if(customerSalesRepTable.getSelectedRowCount()>0){
            rowId=customerSalesRepTable.getSelectedRow();

            // Selected rows are removed from the highest index down, so removals never shift the
            // rows still to come. Example: with rows 1 and 4 selected, deleting 4 first leaves row
            // 1 in place.
            int[] selectRows=customerSalesRepTable.getSelectedRows();
            for(int i=customerSalesRepTable.getSelectedRowCount()-1;i>=0;i--){
                rowId=selectRows[i];
         		try{
            		customerSalesRepModel.deleteRow(rowId);
         		}
         		catch(Exception e){
            		throw e;
         		}
            	// After each removal the selection moves to the row above the deleted one, or to
            	// row 0 if the top row went. The captured selectRows array is unaffected by this
            	// reselection.
            	if(customerSalesRepModel.getRowCount()>0){
                	customerSalesRepTable.clearSelection();
               		if(rowId==0){
                   		customerSalesRepTable.addRowSelectionInterval(0,0);
               		}
               		else{
                   		customerSalesRepTable.addRowSelectionInterval(rowId-1,rowId-1);
               		}
            	}
            }
            // All deletes are committed together after the loop. If the commit fails, a rollback
            // is tried, its own failure ignored, and the error shown; the rows are already gone
            // from the model either way. If deleteRow throws part way, the exception leaves before
            // reaching commit or rollback here.
            try{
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
            // Reached when no row is selected; the delete button's listener shows this message.
            throw new Exception("No Row Selected");
        }
    }

    // Has any record been modified since last save
    public boolean modified(){
        // True while any row added or changed since the last load, clear or successful save is
        // still unwritten.
        return customerSalesRepModel.modified();
    }

    // Return number of rows in table
    public int getRowCount(){
        return customerSalesRepModel.getRowCount();
    }

    // Inner class defining the customer sales rep table model
    class CustomerSalesRepModel extends AbstractTableModel{
        String query;
        String countQuery;
        /**
         * Shared by executeQuery and checkDBRow, each of which closes it after use.
         */
        ResultSet resultSet;
        String[] columnNames={"Sales Rep","Manager"};
        /**
         * At each index, rows holds user name and line manager, and keys holds the
         * tblCustomerSalesRep ID and the user id.
         */
        Vector<Vector<Object>> rows=new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys=new Vector<Vector<Object>>();
        Vector<Integer> modifiedRows=new Vector<Integer>();

        // Constructor of table model
        public CustomerSalesRepModel(){
        }

        // Execute query and reset rows vector
        public void executeQuery() throws Exception{
            // Vectors are replaced before the query runs, so on a database error the model is left
            // empty and no change event fires.
            rows=new Vector<Vector<Object>>();
            keys=new Vector<Vector<Object>>();
            modifiedRows=new Vector<Integer>();

            // The left join keeps link rows whose SalesRep matches no user. Those rows appear with
            // null name, manager and user id.
            query=" select tblCustomerSalesRep.ID,"+
	    		"	 tblUser.UserID,"+
            	"	 tblUser.UserName,"+
            	"	 tblUser.LineManager"+
              	" from"+
               	"   tblCustomerSalesRep left join tblUser on"+
             	"     tblUser.UserID = tblCustomerSalesRep.SalesRep"+
              	" where"+
              	"	 tblCustomerSalesRep.CustomerID = "+customerID;
            if(sortColumn==0){
                query+=" order by tblUser.UserName "+sortDirection;
            }
            if(sortColumn==1){
                query+=" order by tblUser.LineManager "+sortDirection;
            }
            try{
                resultSet=DatabaseManager.executeQuery("db_statement",query);
                while(resultSet.next()){
					// Result column 1 is the link's own ID, used to address it in updates and
					// deletes. It goes to key column 0, and the user id goes to key column 1.
					int ID=resultSet.getInt(1);
                    String salesRepUserID=resultSet.getString(2);
                    String salesRepUsername=resultSet.getString(3);
                    String salesRepManager=resultSet.getString(4);

                    if(salesRepUserID!=null){
                        salesRepUserID=salesRepUserID.trim();
                    }
                    if(salesRepUsername!=null){
                        salesRepUsername=salesRepUsername.trim();
                    }
                    if(salesRepManager!=null){
                        salesRepManager=salesRepManager.trim();
                    }
                    Vector<Object> newRow=new Vector<Object>();
                    newRow.addElement(salesRepUsername);
                    newRow.addElement(salesRepManager);
                    rows.addElement(newRow);

					Vector<Object> newKey=new Vector<Object>();
                    newKey.addElement(new Integer(ID));
                    newKey.addElement(salesRepUserID);
                    keys.addElement(newKey);
                }
                resultSet.close();
            }
            catch(SQLException ex){
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            try{
                // A null event tells JTable the whole table changed, so it clears its selection
                // and rebuilds its columns.
                fireTableChanged(null);
            }
            catch(Exception e){
            }
        }

        // Clear variables
        public void clear(){
            // Drops everything, including unsaved rows, without touching the database.
            rows=new Vector<Vector<Object>>();
            keys=new Vector<Vector<Object>>();
            modifiedRows=new Vector<Integer>();

            try{
                fireTableChanged(null);
            }
            catch(Exception e){
            }
        }

        // Add a row
        public void addRow(int rowId){
            // Pending indices at or after the insert point move down one so they still name the
            // same rows. Example: modified [2,5], insert at 3 gives [2,6], then 3 is added for the
            // new row.
            for(int i=0;i<modifiedRows.size();i++){
                int row=modifiedRows.elementAt(i).intValue();
                if(row>=rowId){
                    modifiedRows.setElementAt(new Integer(row+1),i);
                }
            }
            Vector<Object> newRow=new Vector<Object>();
            // Both shown cells and both keys start as null. A null key column 0 marks the row as
            // not yet stored.
            newRow.addElement(null);
            newRow.addElement(null);
            rows.insertElementAt(newRow,rowId);
            Vector<Object> newKey=new Vector<Object>();
            newKey.addElement(null);
            newKey.addElement(null);
            keys.insertElementAt(newKey,rowId);
            if(modifiedRows.indexOf(new Integer(rowId))<0){
                modifiedRows.addElement(new Integer(rowId));
            }
            try{
                fireTableChanged(null);
            }
            catch(Exception e){
            }
        }

        // Delete a row
        public void deleteRow(int rowId) throws Exception{
            try{
                // Only rows found in the database are deleted there; a never-saved row is just
                // removed from memory. If the database delete fails, the exception leaves before
                // any change in memory.
                if(checkDBRow(rowId)){
					int ID=((Integer)getKeyValueAt(rowId,0)).intValue();
                    String delete=" delete from tblCustomerSalesRep where "+
                        " CustomerID"+
                        " = "+customerID+" and "+
                        "   ID"+
                        " = "+ID;
                    DatabaseManager.executeUpdate("db_statement",delete);
                }
            }
            catch(SQLException ex){
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            catch(Exception e){
                throw e;
            }
            // The deleted index leaves the pending list and higher indices move up one. Example:
            // modified [1,3,5], delete row 3 gives [1,4].
            if(modifiedRows.indexOf(new Integer(rowId))>=0){
                modifiedRows.remove(new Integer(rowId));
            }
            for(int i=0;i<modifiedRows.size();i++){
                int row=modifiedRows.elementAt(i).intValue();
                if(row>rowId){
                    modifiedRows.setElementAt(new Integer(row-1),i);
                }
            }
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            // A rows-deleted event, unlike the null event, keeps JTable's columns, so widths and
            // renderers survive.
            fireTableRowsDeleted(rowId,rowId);
        }

        // Save modified records
        public void save() throws Exception{
            String saveStatement="";
            // Rows are written in the order they were marked. A row whose ID is found for this
            // customer has its SalesRep updated; otherwise it gets a new ID and is inserted.
            for(int row=0;row<modifiedRows.size();row++){
                int rowId=modifiedRows.elementAt(row).intValue();

                String salesRepUserID=(String)getKeyValueAt(rowId,1);
                if(salesRepUserID!=null){
                    // The user id is passed through StringManager.SQLStringFormat and wrapped in
                    // single quotes. A null id stays null, so the statement text reads null and
                    // the column gets SQL NULL.
                    salesRepUserID="'"+StringManager.SQLStringFormat(salesRepUserID)+"'";
                }
            
                int ID=0;

                try{
                    if(checkDBRow(rowId)){
                        ID=((Integer)getKeyValueAt(rowId,0)).intValue();
                        saveStatement=" update tblCustomerSalesRep set "+
                            "   SalesRep"+
                            " = "+salesRepUserID+
                            " where "+
                            " CustomerID"+
                            " = "+customerID+" and "+
                            "   ID"+
                            " = "+ID;
                        try{
                            DatabaseManager.executeUpdate("db_statement",saveStatement);
                        }      
                        catch(SQLException ex){
                            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
                        }
                    }
                    else{
                        try{
                            ID=getID();
                            // The new ID is stored in the key before the insert, so later deletes
                            // and saves of this row address it by CustomerID and ID.
                            setKeyValueAt(new Integer(ID),rowId,0);
                        }
                        catch(Exception e){
                            throw e;
                        }
                        saveStatement=" insert into tblCustomerSalesRep "+
                            "  (CustomerID,"+
                            "    ID,"+
                            "    SalesRep)"+
                            " values ("+
                            customerID+","+
                            ID+","+
                            salesRepUserID+
                            ")";
                        try{
                            DatabaseManager.executeUpdate("db_statement",saveStatement);
                        }      
                        catch(SQLException ex){
                            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
                        }
                    }
                }
                catch(Exception e){
                    throw e;
                }
            }
            // The list is cleared only after every row was written. An exception above leaves it
            // whole, so modified() still reports pending changes.
            modifiedRows=new Vector<Integer>();
        }

        // Check if the Database contains the customer sales rep
        private boolean checkDBRow(int rowId) throws Exception{
            boolean DBrecord=false;
            // A null key ID means the row was never saved, giving false without a query. Otherwise
            // the row counts as stored when a select on CustomerID and ID returns anything.
            if(getKeyValueAt(rowId,0)!=null){
	            int ID=((Integer)getKeyValueAt(rowId,0)).intValue();
                try{
                    String query=" select"+
                        " 0"+
                        " from"+
                        "   tblCustomerSalesRep"+
                        " where"+
                        "  CustomerID = "+customerID+" and "+
                        "   ID = "+ID;
                    resultSet=DatabaseManager.executeQuery("db_statement",query);
                    if(resultSet.next()){
                        DBrecord=true;
                    }
                    resultSet.close();
                }
                catch(SQLException ex){
                    throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
                }
            }
            return DBrecord;
        }

        // Get new ID
        private int getID() throws Exception{
            // The next ID is the highest ID for this customer plus one, so numbering is per
            // customer. With no rows, max gives NULL, which getInt reads as 0, so the first ID is
            // 1. Example: IDs 1, 2 and 5 give 6.
            int ID=0;
            String query=" select"+
                " max(ID)"+
                " from"+
                "   tblCustomerSalesRep"+
                " where"+
                "  CustomerID = "+customerID;
            try{
                ResultSet resultSet=DatabaseManager.executeQuery("db_statement",query);
                if(resultSet.next()){
                    ID=resultSet.getInt(1);
                }
                resultSet.close();
            }
            catch(SQLException ex){
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
            }
            ID++;
            return ID;
        }

        public int getColumnCount(){
            return columnNames.length;
        }

        public int getRowCount(){
            return rows.size();
        }

        public String getColumnName(int column){
            // A null name gives an empty heading.
            if(columnNames[column]!=null){
                return columnNames[column];
            }
            else{
                return "";
            }
        }

        public Class getColumnClass(int column){
            if(column==0){
                return String.class;
            }
            else if(column==1){
                return String.class;
            }
            else{
                return Object.class;
            }
        }

        public boolean isCellEditable(int row,int column){
            // No cell can be edited in the table, so data changes only through add, which calls
            // setValueAt directly.
            return false;
        }

        public Object getKeyValueAt(int aRow,int aColumn){
            // Key column 0 is the stored ID as an Integer or null; column 1 is the user id.
            Vector<Object> key=keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }

        public Object getValueAt(int aRow,int aColumn){
            Vector<Object> row=rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        public void setKeyValueAt(Object value,int row,int column){
            // Unlike setValueAt, changing a key neither marks the row modified nor fires an event.
            Vector<Object> keyRow=keys.elementAt(row);
            keyRow.setElementAt(value,column);
        }

        public void setValueAt(Object value,int row,int column){
            // Each change marks its row once. indexOf keeps duplicates out of the list, so save
            // writes each row once.
            if(modifiedRows.indexOf(new Integer(row))<0){
                modifiedRows.addElement(new Integer(row));
            }
            Vector<Object> dataRow=rows.elementAt(row);
            dataRow.setElementAt(value,column);
            fireTableCellUpdated(row,column);
        }

        // Has any record been modified since last save
        public boolean modified(){
            if(modifiedRows.isEmpty()){
                return false;
            }
            else{
                return true;
            }
        }
    }
}
