/*
 * Edits one user's access rights: four yes/no flags held in a row of tblAccessRights, plus a Tasks
 * tab handled by TaskAccessRights. The screen keeps the current user in userID, which find(String)
 * and save(String) set and which the no-argument find, save and modified then use, so one of those
 * two must run first. Flags are stored as the text T or F, and any stored value other than T,
 * including null or a missing row, reads as unticked. save writes the flags and then the task
 * rights before a single commit, and rolls back if either write fails. modified compares the boxes
 * against a fresh read of the database rather than a remembered copy.
 */
package com.welrira.axiom;

import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Title:		AccessRights
 * Description:	Access rights edit panel
 */
class AccessRights extends JPanel implements ApplicationScreenInterface {

    /**
     * Key for every query and statement on this screen; set only by find(String) and save(String).
     */
    private String userID;
    //Detail fields
    private JCheckBox deleteRecords = new JCheckBox("", false);
    private JCheckBox restrictCustomerBySalesRep = new JCheckBox("", false);
    private JCheckBox productPurchasePrice = new JCheckBox("", false);
    private JCheckBox advancedCustomerSearch = new JCheckBox("", false);
    //Table panels
    private TaskAccessRights taskAccessRights;

    /** Constructor */
    AccessRights() {
        //Initialise objects
        taskAccessRights = new TaskAccessRights();
        //Add border to panels
        TitledBorder taskAccessRightsBorder = new TitledBorder(" Access Tasks For ");
        taskAccessRightsBorder.setTitleColor(Params.titleColour);
        taskAccessRightsBorder.setTitleFont(Params.titleFont);
        // The compound border adds 5 pixels of padding inside the titled border around the task
        // table.
        taskAccessRights.setBorder(new CompoundBorder(taskAccessRightsBorder, new EmptyBorder(5, 5, 5, 5)));
        //Add tabbed panels for access rights
        JTabbedPane accessRightsPane = new JTabbedPane();
        accessRightsPane.add("Tasks", taskAccessRights);
        //Set implicit layout manager
        setLayout(new BorderLayout(0, 10));
        //Set up panels
        add(setupDetailPanel(), BorderLayout.NORTH);
        // Flags sit at the top and the tabbed pane fills the rest, with BorderLayout's vertical
        // gap of 10 between them.
        add(accessRightsPane, BorderLayout.CENTER);
    }

    /**
     * Access rights flags panel
     *
     * @return JPanel
     */
    private JPanel setupDetailPanel() {
        //1st checkbox panels and field label panel
        JPanel deleteRecordsPanel = new JPanel();
        // Each checkbox is wrapped in a left-aligned, gap-free flow panel so it keeps its own size
        // inside the grid cell instead of being stretched across it.
        deleteRecordsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        deleteRecordsPanel.add(deleteRecords);
        JPanel restrictCustomerBySalesRepPanel = new JPanel();
        restrictCustomerBySalesRepPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        restrictCustomerBySalesRepPanel.add(restrictCustomerBySalesRep);
        JPanel productPurchasePricePanel = new JPanel();
        productPurchasePricePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        productPurchasePricePanel.add(productPurchasePrice);
        JPanel advancedCustomerSearchPanel = new JPanel();
        advancedCustomerSearchPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        advancedCustomerSearchPanel.add(advancedCustomerSearch);
        //Label panel, row gap depends on operating system and look and feel
        JPanel labelsPanel = new JPanel();
        // Labels and checkboxes sit in two side-by-side four-row grids, and the fields grid has no
        // row gap, so this gap alone sets how each label lines up with its checkbox: 9 pixels when
        // Params reports the Mac system with the Mac look and feel, 7 otherwise.
        if (Params.opSystem == Params.OS_MAC && Params.applicationLF == Params.MAC_LF) {
            labelsPanel.setLayout(new GridLayout(4, 0, 0, 9));
        } else {
            labelsPanel.setLayout(new GridLayout(4, 0, 0, 7));
        }
        // Label order must match the order checkboxes are added to fieldsPanel, since the two
        // grids pair up by row position.
        labelsPanel.add(new JLabel("Delete records: "));
        labelsPanel.add(new JLabel("Access only sales rep customers: "));
        labelsPanel.add(new JLabel("Product case purchase price: "));
        labelsPanel.add(new JLabel("Advanced customer search: "));
        //Field panel
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(4, 0, 0, 0));
        fieldsPanel.add(deleteRecordsPanel);
        fieldsPanel.add(restrictCustomerBySalesRepPanel);
        fieldsPanel.add(productPurchasePricePanel);
        fieldsPanel.add(advancedCustomerSearchPanel);
        //Detail Panel
        JPanel detailPanel = new JPanel();
        // A gap-free left-aligned flow puts the labels column directly against the fields column,
        // with the empty border indenting both by 5 pixels.
        detailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailPanel.add(labelsPanel);
        detailPanel.add(fieldsPanel);
        detailPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
        return detailPanel;
    }

    /** Initialises the task access rights */
    public void init() {
        // Only the task table needs initialising here; the flags are filled by find.
        taskAccessRights.init();
    }

    /** No filter to clear */
    public void clearFilter() {
    }

    /** Clear contents of all fields */
    public void clear() {
        // Unticked is also the state find leaves when the user has no row.
        deleteRecords.setSelected(false);
        restrictCustomerBySalesRep.setSelected(false);
        productPurchasePrice.setSelected(false);
        advancedCustomerSearch.setSelected(false);
        taskAccessRights.clear();
    }

    /** Get access rights to task and find the delete records flag for a particular user
     * @param userID User id to retreive access rights for
     */
    public void find(String userID) {
        this.userID = userID;
        find();
    }

    /** Get the contents of the work fields */
    public void find() {
        // Clearing first means a user with no tblAccessRights row shows all flags unticked instead
        // of keeping the previous user's ticks.
        clear();
        //Get access rights flags for the user
        String query = " select DeleteRecords," +
                "        RestrictCustomerBySalesRep," +
                "        ProductPurchasePrice," +
                "        AdvancedCustomerSearch" +
                " from\t tblAccessRights" +
                " where\t UserID = '" + StringManager.SQLStringFormat(userID) + "'";
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            // Only the first row is read; if there is none the boxes stay as clear() left them.
            if (resultSet.next()) {
                //Write results to fields
                String deleteRecords = resultSet.getString(1);
                String restrictCustomerBySalesRep = resultSet.getString(2);
                String productPurchasePrice = resultSet.getString(3);
                String advancedCustomerSearch = resultSet.getString(4);
                //Tick check boxes
                if (deleteRecords != null && deleteRecords.equals("T")) {
                    // Only the exact text T ticks a box; null, F or any other value leaves it
                    // unticked.
                    this.deleteRecords.setSelected(true);
                } else {
                    this.deleteRecords.setSelected(false);
                }
                if (restrictCustomerBySalesRep != null && restrictCustomerBySalesRep.equals("T")) {
                    this.restrictCustomerBySalesRep.setSelected(true);
                } else {
                    this.restrictCustomerBySalesRep.setSelected(false);
                }
                if (productPurchasePrice != null && productPurchasePrice.equals("T")) {
                    this.productPurchasePrice.setSelected(true);
                } else {
                    this.productPurchasePrice.setSelected(false);
                }
                if (advancedCustomerSearch != null && advancedCustomerSearch.equals("T")) {
                    this.advancedCustomerSearch.setSelected(true);
                } else {
                    this.advancedCustomerSearch.setSelected(false);
                }
            }
            // The task rights load only after the flag query succeeds; if it throws, the Tasks tab
            // stays as clear() left it.
            resultSet.close();
            //Load task access rights
            taskAccessRights.find(userID);
        } catch (java.sql.SQLException ex) {
            // SQL errors are shown with their SQL state and vendor error code, other failures with
            // their message only; neither is rethrown, so callers cannot tell that find failed.
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage() +
                    " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** No add action for access rights */
    public void add() {
    }

    /** No delete action for access rights */
    public void delete() throws Exception {
    }

    /** Save contents of detail fields
     * @param userID User id to save access rights for
     */
    public void save(String userID) throws Exception {
        // Storing the id first lets a later find, save or modified act on this user.
        this.userID = userID;
        save();
    }

    /** Save contents of detail fields*/
    public void save() throws Exception {
        //Setup check box values
        String deleteRecords = "'F'";
        // The values carry their SQL quotes already, so they are spliced into the statements below
        // as 'T' or 'F' without further quoting.
        if (this.deleteRecords.isSelected()) {
            deleteRecords = "'T'";
        }
        String restrictCustomerBySalesRep = "'F'";
        if (this.restrictCustomerBySalesRep.isSelected()) {
            restrictCustomerBySalesRep = "'T'";
        }
        String productPurchasePrice = "'F'";
        if (this.productPurchasePrice.isSelected()) {
            productPurchasePrice = "'T'";
        }
        String advancedCustomerSearch = "'F'";
        if (this.advancedCustomerSearch.isSelected()) {
            advancedCustomerSearch = "'T'";
        }
        //Check for existence of record to change between insert and update
        boolean update = false;
        // Selecting a constant only tests whether a row exists for the user: an existing row is
        // updated, otherwise a new one is inserted.
        String query = " select 0" +
                " from\t tblAccessRights" +
                " where\t UserID = '" + StringManager.SQLStringFormat(userID) + "'";
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                //Found record for update
                update = true;
            }
            resultSet.close();
        } catch (java.sql.SQLException ex) {
            // A failed existence check is rethrown with SQL state and error code before any write
            // is made, so nothing needs rolling back at this point.
            throw new Exception(ex.getMessage() +
                    " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        } catch (Exception ex) {
            throw ex;
        }
        //Insert or update access rights
        String saveStatement = "";
        if (update) {
            // Rewrites all four flags; the user id is only matched, never changed.
            saveStatement = " update tblAccessRights set " +
                    "   DeleteRecords = " + deleteRecords +
                    ",        RestrictCustomerBySalesRep = " + restrictCustomerBySalesRep +
                    ",        ProductPurchasePrice = " + productPurchasePrice +
                    ",        AdvancedCustomerSearch = " + advancedCustomerSearch +
                    " where  UserID = '" + StringManager.SQLStringFormat(userID) + "'";
        } else {
            // A new row takes the user id and the four flag literals in the same order as the
            // column list.
            saveStatement = " insert into tblAccessRights" +
                    "\t(UserID," +
                    "    DeleteRecords," +
                    "    RestrictCustomerBySalesRep," +
                    "    ProductPurchasePrice," +
                    "    AdvancedCustomerSearch)" +
                    " values ('" + StringManager.SQLStringFormat(userID) + "'," +
                    deleteRecords + "," +
                    restrictCustomerBySalesRep + "," +
                    productPurchasePrice + "," +
                    advancedCustomerSearch + ")";
        }
        try {
            // The flags and then the task rights are written before commit is called, so commit
            // runs only when both writes succeed.
            DatabaseManager.executeUpdate("db_statement", saveStatement);
            //Save task access rights
            taskAccessRights.save(userID);
            //Commit SQL
            DatabaseManager.commit("db");
        } catch (java.sql.SQLException ex) {
            // On any failure a rollback on db is tried; an error from the rollback itself is
            // dropped so the original error is the one thrown.
            try {
                DatabaseManager.rollback("db");
            } catch (java.sql.SQLException rollBackException) {
            }
            throw new Exception(ex.getMessage() +
                    " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        } catch (Exception ex) {
            try {
                DatabaseManager.rollback("db");
            } catch (Exception rollBackException) {
            }
            throw ex;
        }
    }

    /**
     * Return if the current record has been modified by the user
     *
     * @return boolean True if record has been modified
     */
    public boolean modified() {
        // Starts false, which is also what is returned, after an error dialog, when the stored
        // flags cannot be read.
        boolean modified = false;
        //Get original values for access rights
        boolean deleteRecords = false;
        boolean restrictCustomerBySalesRep = false;
        boolean productPurchasePrice = false;
        boolean advancedCustomerSearch = false;
        String query = " select DeleteRecords," +
                "        RestrictCustomerBySalesRep," +
                "        ProductPurchasePrice," +
                "        AdvancedCustomerSearch" +
                " from\t tblAccessRights" +
                " where\t UserID = '" + StringManager.SQLStringFormat(userID) + "'";
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
                //Read stored flags
                String deleteRecordsStr = resultSet.getString(1);
                String restrictCustomerBySalesRepStr = resultSet.getString(2);
                String productPurchasePriceStr = resultSet.getString(3);
                String advancedCustomerSearchStr = resultSet.getString(4);
                //Convert flags to booleans
                if (deleteRecordsStr != null && deleteRecordsStr.equals("T")) {
                    deleteRecords = true;
                } else {
                    deleteRecords = false;
                }
                if (restrictCustomerBySalesRepStr != null && restrictCustomerBySalesRepStr.equals("T")) {
                    restrictCustomerBySalesRep = true;
                } else {
                    restrictCustomerBySalesRep = false;
                }
                if (productPurchasePriceStr != null && productPurchasePriceStr.equals("T")) {
                    productPurchasePrice = true;
                } else {
                    productPurchasePrice = false;
                }
                if (advancedCustomerSearchStr != null && advancedCustomerSearchStr.equals("T")) {
                    advancedCustomerSearch = true;
                } else {
                    advancedCustomerSearch = false;
                }
            }
            resultSet.close();
        } catch (java.sql.SQLException ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage() +
                    " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
            return modified;
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return modified;
        }
        //Compare access rights
        if (deleteRecords != this.deleteRecords.isSelected()) {
            modified = true;
        }
        if (restrictCustomerBySalesRep != this.restrictCustomerBySalesRep.isSelected()) {
            modified = true;
        }
        if (productPurchasePrice != this.productPurchasePrice.isSelected()) {
            modified = true;
        }
        if (advancedCustomerSearch != this.advancedCustomerSearch.isSelected()) {
            modified = true;
        }
        // The task table is checked even when a flag already differs; any single difference makes
        // the result true.
        if (taskAccessRights.modified()) {
            modified = true;
        }
        return modified;
    }
}
