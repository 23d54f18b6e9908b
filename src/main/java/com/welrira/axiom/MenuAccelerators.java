/*
 * Builds a four-tab Swing panel listing 48 function-key combinations (F1..F12, then the same keys
 * with Ctrl, Shift and Alt), each showing the menu item it is bound to for the current user. Each
 * key is an AcceleratorKeyAssignment holding its own button, read-only text field, menu item
 * values and assigned/modified flags. init selects the first tab and calls find, which blanks
 * every entry through clear and reloads the rows stored in tblMenuShortcuts for Params.userID.
 * Pressing a key button opens a MenuAcceleratorAssignment panel whose result comes back through
 * keyAssigned and marks that entry modified. save then writes only the modified entries group by
 * group, commits, and rebuilds the frame's menu bar from the saved shortcuts.
 */
package com.welrira.axiom;

import com.welrira.textfields.TextField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Sets menu accelerator shortcuts or removes them.
 */
class MenuAccelerators extends JPanel
{
    /**
     * Plain function keys carry accelerator codes 0..11, matching their array index; these codes
     * are the AcceleratorKey values that find and save read and write in the table.
     */
    private AcceleratorKeyAssignment[] functionKeyAssignments =
        {new AcceleratorKeyAssignment(0,"F1"),
         new AcceleratorKeyAssignment(1,"F2"),
         new AcceleratorKeyAssignment(2,"F3"),
         new AcceleratorKeyAssignment(3,"F4"),
         new AcceleratorKeyAssignment(4,"F5"),
         new AcceleratorKeyAssignment(5,"F6"),
         new AcceleratorKeyAssignment(6,"F7"),
         new AcceleratorKeyAssignment(7,"F8"),
         new AcceleratorKeyAssignment(8,"F9"),
         new AcceleratorKeyAssignment(9,"F10"),
         new AcceleratorKeyAssignment(10,"F11"),
         new AcceleratorKeyAssignment(11,"F12")};


    /**
     * Ctrl combinations carry codes 12..23, so the array index is the code minus 12; every code
     * across the four arrays is distinct, which find relies on when it stops at the first match.
     */
    private AcceleratorKeyAssignment[] controlKeyAssignments =
        {new AcceleratorKeyAssignment(12,"Ctrl-F1"),
         new AcceleratorKeyAssignment(13,"Ctrl-F2"),
         new AcceleratorKeyAssignment(14,"Ctrl-F3"),
         new AcceleratorKeyAssignment(15,"Ctrl-F4"),
         new AcceleratorKeyAssignment(16,"Ctrl-F5"),
         new AcceleratorKeyAssignment(17,"Ctrl-F6"),
         new AcceleratorKeyAssignment(18,"Ctrl-F7"),
         new AcceleratorKeyAssignment(19,"Ctrl-F8"),
         new AcceleratorKeyAssignment(20,"Ctrl-F9"),
         new AcceleratorKeyAssignment(21,"Ctrl-F10"),
         new AcceleratorKeyAssignment(22,"Ctrl-F11"),
         new AcceleratorKeyAssignment(23,"Ctrl-F12")};

    /**
     * Shift combinations carry codes 24..35 (array index is the code minus 24).
     */
    private AcceleratorKeyAssignment[] shiftKeyAssignments =
        {new AcceleratorKeyAssignment(24,"Shift-F1"),
         new AcceleratorKeyAssignment(25,"Shift-F2"),
         new AcceleratorKeyAssignment(26,"Shift-F3"),
         new AcceleratorKeyAssignment(27,"Shift-F4"),
         new AcceleratorKeyAssignment(28,"Shift-F5"),
         new AcceleratorKeyAssignment(29,"Shift-F6"),
         new AcceleratorKeyAssignment(30,"Shift-F7"),
         new AcceleratorKeyAssignment(31,"Shift-F8"),
         new AcceleratorKeyAssignment(32,"Shift-F9"),
         new AcceleratorKeyAssignment(33,"Shift-F10"),
         new AcceleratorKeyAssignment(34,"Shift-F11"),
         new AcceleratorKeyAssignment(35,"Shift-F12")};


    /**
     * Alt combinations carry codes 36..47 (array index is the code minus 36); a stored code
     * outside 0..47 matches no entry and is ignored by find.
     */
    private AcceleratorKeyAssignment[] altKeyAssignments =
        {new AcceleratorKeyAssignment(36,"Alt-F1"),
         new AcceleratorKeyAssignment(37,"Alt-F2"),
         new AcceleratorKeyAssignment(38,"Alt-F3"),
         new AcceleratorKeyAssignment(39,"Alt-F4"),
         new AcceleratorKeyAssignment(40,"Alt-F5"),
         new AcceleratorKeyAssignment(41,"Alt-F6"),
         new AcceleratorKeyAssignment(42,"Alt-F7"),
         new AcceleratorKeyAssignment(43,"Alt-F8"),
         new AcceleratorKeyAssignment(44,"Alt-F9"),
         new AcceleratorKeyAssignment(45,"Alt-F10"),
         new AcceleratorKeyAssignment(46,"Alt-F11"),
         new AcceleratorKeyAssignment(47,"Alt-F12")};

    /**
     * Holds one tab per key group in the order F, Ctrl, Shift, Alt; init resets the selection to
     * index 0, the F1..12 tab.
     */
    private JTabbedPane acceleratorPane = new JTabbedPane();
    /**
     * Most recently opened assignment panel, set by any entry's getKeyAssignment so that clear can
     * close it whatever tab it came from.
     */
    private MenuAcceleratorAssignment currentMenuAcceleratorAssignment = null;

    /**
     * Creates the user interface.
     */
    MenuAccelerators()
    {
        // Each setup method builds its tab from the matching array; the same button and field
        // objects stay in these panels for the life of this component, and later calls only change
        // their text and state.
        JPanel functionAcceleratorPanel = setupFunctionAcceleratorPanel();
        functionAcceleratorPanel.setBorder(new EmptyBorder(10,5,5,5));
        JPanel controlAcceleratorPanel = setupControlAcceleratorPanel();
        controlAcceleratorPanel.setBorder(new EmptyBorder(10,5,5,5));
        JPanel shiftAcceleratorPanel = setupShiftAcceleratorPanel();
        shiftAcceleratorPanel.setBorder(new EmptyBorder(10,5,5,5));
        JPanel altAcceleratorPanel = setupAltAcceleratorPanel();
        altAcceleratorPanel.setBorder(new EmptyBorder(10,5,5,5));

        // All four tabs share the icon from Images.tabIcon; the last argument is the tooltip shown
        // for the tab.
        acceleratorPane.addTab("F1..12",Images.tabIcon,functionAcceleratorPanel,"Function key assignments");
        acceleratorPane.addTab("Ctrl-F1..12",Images.tabIcon,controlAcceleratorPanel,"Ctrl-Function key assignments");
        acceleratorPane.addTab("Shift-F1..12",Images.tabIcon,shiftAcceleratorPanel,"Shift-Function key assignments");
        acceleratorPane.addTab("Alt-F1..12",Images.tabIcon,altAcceleratorPanel,"Alt-Function key assignments");

        // A 40 pixel top margin pushes the tabbed pane down inside this panel, with no margin on
        // the other sides.
        this.setBorder(new EmptyBorder(40,0,0,0));
        this.add(acceleratorPane);
    }

    /**
     * Sets up the F1..12 keys pane.
     * @return JPanel this is added to the menu accelerators tabbed pane control.
     */
    private JPanel setupFunctionAcceleratorPanel()
    {
        //  Fixed setting on Windows for F1 and F10.

        if (Params.opSystem == Params.OS_WINDOWS)
        {
            // On Windows F1 and F10 keep their system meaning, so their buttons are disabled and
            // the field shows fixed text instead of a menu path; clear writes the same text back
            // after blanking every field.
            functionKeyAssignments[0].getAcceleratorKeyButton().setEnabled(false);
            functionKeyAssignments[0].getAcceleratorKeyField().setText("Help");
            functionKeyAssignments[9].getAcceleratorKeyButton().setEnabled(false);
            functionKeyAssignments[9].getAcceleratorKeyField().setText("Activate Menu Bar");
        }

        JPanel functionAcceleratorPanel = new JPanel();
        // Two columns sit side by side, left aligned with a 10 pixel horizontal gap: key buttons
        // on the left and their assignment fields on the right.
        functionAcceleratorPanel.setLayout(new FlowLayout(FlowLayout.LEFT,10,0));
        JPanel functionAcceleratorButtons = new JPanel();
        // A GridLayout with the array length as rows and zero columns gives one column of 12 rows
        // with a 4 pixel vertical gap between buttons.
        functionAcceleratorButtons.setLayout(new GridLayout(functionKeyAssignments.length,0,0,4));
        JPanel functionAcceleratorAssignments = new JPanel();

        //  Row spacing depends on the operating system and look and feel.

        if (Params.opSystem == Params.OS_MAC &&
            Params.applicationLF == Params.MAC_LF)
            functionAcceleratorAssignments.setLayout(new GridLayout(functionKeyAssignments.length,0,0,2));
        else
        if (Params.applicationLF == Params.WINDOWS_LF)

            if (Params.opSystem == Params.OS_WINDOWS)
                functionAcceleratorAssignments.setLayout(new GridLayout(functionKeyAssignments.length,0,0,6));
            else
                functionAcceleratorAssignments.setLayout(new GridLayout(functionKeyAssignments.length,0,0,5));
        else
        functionAcceleratorAssignments.setLayout(new GridLayout(functionKeyAssignments.length,0,0,7));

        // Row i of each column is filled from the same entry, so a button and its field sit at the
        // same row position.
        for (int i = 0; i < functionKeyAssignments.length; i++)
        {
            functionAcceleratorButtons.add(functionKeyAssignments[i].getAcceleratorKeyButton());
            functionAcceleratorAssignments.add(functionKeyAssignments[i].getAcceleratorKeyField());
        }

        // The buttons column is added first so it appears to the left of the fields in the flow
        // layout.
        functionAcceleratorPanel.add(functionAcceleratorButtons);
        functionAcceleratorPanel.add(functionAcceleratorAssignments);

        return functionAcceleratorPanel;
    }

    /**
     * Sets up the Ctrl-F1..12 keys pane.
     * @return JPanel this is added to the menu accelerators tabbed pane control.
     */
    private JPanel setupControlAcceleratorPanel()
    {
        //  Fixed setting on Windows for Ctrl-F1.

        if (Params.opSystem == Params.OS_WINDOWS)
        {
            // Ctrl-F1 is held back on Windows the same way: its button is disabled and the field
            // shows fixed text.
            controlKeyAssignments[0].getAcceleratorKeyButton().setEnabled(false);
            controlKeyAssignments[0].getAcceleratorKeyField().setText("Reserved");
        }

        JPanel controlAcceleratorPanel = new JPanel();
 
        controlAcceleratorPanel.setLayout(new FlowLayout(FlowLayout.LEFT,10,0));
        JPanel controlAcceleratorButtons = new JPanel();
        controlAcceleratorButtons.setLayout(new GridLayout(controlKeyAssignments.length,0,0,4));
        JPanel controlAcceleratorAssignments = new JPanel();


        // The two columns share only their row count, so the field column's vertical gap (2, 6, 5
        // or 7 pixels) is what keeps each field level with its button. Without braces each else
        // pairs with the nearest open if, so the first else after the inner Windows test belongs
        // to it and the final else belongs to the look-and-feel test; adding a statement to any
        // branch needs braces.
        if (Params.opSystem == Params.OS_MAC &&
            Params.applicationLF == Params.MAC_LF)
            controlAcceleratorAssignments.setLayout(new GridLayout(controlKeyAssignments.length,0,0,2));
        else
        if (Params.applicationLF == Params.WINDOWS_LF)

            if (Params.opSystem == Params.OS_WINDOWS)
                controlAcceleratorAssignments.setLayout(new GridLayout(controlKeyAssignments.length,0,0,6));
            else
                controlAcceleratorAssignments.setLayout(new GridLayout(controlKeyAssignments.length,0,0,5));

        else
        controlAcceleratorAssignments.setLayout(new GridLayout(controlKeyAssignments.length,0,0,7));

        // Adds the Ctrl entries in key order, Ctrl-F1 at the top of both columns.
        for (int i = 0; i < controlKeyAssignments.length; i++)
        {
            controlAcceleratorButtons.add(controlKeyAssignments[i].getAcceleratorKeyButton());
            controlAcceleratorAssignments.add(controlKeyAssignments[i].getAcceleratorKeyField());
        }

        controlAcceleratorPanel.add(controlAcceleratorButtons);
        controlAcceleratorPanel.add(controlAcceleratorAssignments);

        return controlAcceleratorPanel;
    }

    /**
     * Sets up the Shift-F1..12 keys pane.
     * @return JPanel this is added to the menu accelerators tabbed pane control.
     */
    private JPanel setupShiftAcceleratorPanel()
    {
        // The Shift tab has no keys held back on Windows, so all twelve buttons stay enabled.
        JPanel shiftAcceleratorPanel = new JPanel();

        shiftAcceleratorPanel.setLayout(new FlowLayout(FlowLayout.LEFT,10,0));
        JPanel shiftAcceleratorButtons = new JPanel();
        shiftAcceleratorButtons.setLayout(new GridLayout(shiftKeyAssignments.length,0,0,4));
        JPanel shiftAcceleratorAssignments = new JPanel();
        // Uses the same vertical gaps as the other tabs: 2 for the Mac look and feel on a Mac, 6
        // for the Windows look and feel on Windows, 5 for that look and feel elsewhere, 7
        // otherwise.
        if (Params.opSystem == Params.OS_MAC &&
            Params.applicationLF == Params.MAC_LF)
            shiftAcceleratorAssignments.setLayout(new GridLayout(shiftKeyAssignments.length,0,0,2));
        else
        if (Params.applicationLF == Params.WINDOWS_LF)

            if (Params.opSystem == Params.OS_WINDOWS)
                shiftAcceleratorAssignments.setLayout(new GridLayout(shiftKeyAssignments.length,0,0,6));
            else
                shiftAcceleratorAssignments.setLayout(new GridLayout(shiftKeyAssignments.length,0,0,5));
        else
        shiftAcceleratorAssignments.setLayout(new GridLayout(shiftKeyAssignments.length,0,0,7));

        for (int i = 0; i < shiftKeyAssignments.length; i++)
        {
            shiftAcceleratorButtons.add(shiftKeyAssignments[i].getAcceleratorKeyButton());
            shiftAcceleratorAssignments.add(shiftKeyAssignments[i].getAcceleratorKeyField());
        }

        shiftAcceleratorPanel.add(shiftAcceleratorButtons);
        shiftAcceleratorPanel.add(shiftAcceleratorAssignments);

        return shiftAcceleratorPanel;
    }

    /**
     * Sets up the Alt-F1..12 keys pane.
     * @return JPanel this is added to the menu accelerators tabbed pane control.
     */
    private JPanel setupAltAcceleratorPanel()
    {
        // On Windows Alt-F1 and Alt-F4 are held back as well, with disabled buttons and fixed text
        // that clear restores.
        if (Params.opSystem == Params.OS_WINDOWS)
        {
            // Index 0 is Alt-F1 (code 36) and index 3 is Alt-F4 (code 39).
            altKeyAssignments[0].getAcceleratorKeyButton().setEnabled(false);
            altKeyAssignments[0].getAcceleratorKeyField().setText("Help using the current screen");
            altKeyAssignments[3].getAcceleratorKeyButton().setEnabled(false);
            altKeyAssignments[3].getAcceleratorKeyField().setText("Exit");
        }

        JPanel altAcceleratorPanel = new JPanel();
        altAcceleratorPanel.setLayout(new FlowLayout(FlowLayout.LEFT,10,0));
        JPanel altAcceleratorButtons = new JPanel();
        altAcceleratorButtons.setLayout(new GridLayout(altKeyAssignments.length,0,0,4));
        JPanel altAcceleratorAssignments = new JPanel();

        // The field column's gap is chosen by the same rules as in the other three tabs so all
        // tabs line up alike.
        if (Params.opSystem == Params.OS_MAC &&
            Params.applicationLF == Params.MAC_LF)
            altAcceleratorAssignments.setLayout(new GridLayout(altKeyAssignments.length,0,0,2));
        else
        if (Params.applicationLF == Params.WINDOWS_LF)

            if (Params.opSystem == Params.OS_WINDOWS)
                altAcceleratorAssignments.setLayout(new GridLayout(altKeyAssignments.length,0,0,6));
            else
                altAcceleratorAssignments.setLayout(new GridLayout(altKeyAssignments.length,0,0,5));

        else
            altAcceleratorAssignments.setLayout(new GridLayout(altKeyAssignments.length,0,0,7));

        for (int i = 0; i < altKeyAssignments.length; i++)
        {
            altAcceleratorButtons.add(altKeyAssignments[i].getAcceleratorKeyButton());
            altAcceleratorAssignments.add(altKeyAssignments[i].getAcceleratorKeyField());
        }

        altAcceleratorPanel.add(altAcceleratorButtons);
        altAcceleratorPanel.add(altAcceleratorAssignments);

        return altAcceleratorPanel;
    }

    /**
     * Prepares the panel for display: returns to the F1..12 tab and reloads the user's shortcuts;
     * any failure from find is shown as an error dialog over the main frame instead of being
     * thrown to the caller.
     */
    public void init()
    {
        acceleratorPane.setSelectedIndex(0);

        try
        {
            // find first blanks every entry, so if the query fails the tabs are left empty apart
            // from the Windows fixed texts.
            find();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(Params.frame,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Blanks all 48 entries and restores the fixed Windows texts. It resets values, text and
     * assigned flags but leaves each entry's modified flag unchanged.
     */
    public void clear()
    {
        // clearKeyAssignment also empties the field text, which is why the Windows fixed texts
        // have to be written again below.
        for (int i = 0; i < functionKeyAssignments.length; i++)
            functionKeyAssignments[i].clearKeyAssignment();

        for (int i = 0; i < controlKeyAssignments.length; i++)
            controlKeyAssignments[i].clearKeyAssignment();

        for (int i = 0; i < shiftKeyAssignments.length; i++)
            shiftKeyAssignments[i].clearKeyAssignment();

        for (int i = 0; i < altKeyAssignments.length; i++)
            altKeyAssignments[i].clearKeyAssignment();

        // The held-back buttons stay disabled from the setup methods, so only their text needs
        // restoring here.
        if (Params.opSystem == Params.OS_WINDOWS)
        {
            //  F1 and F10

            functionKeyAssignments[0].getAcceleratorKeyField().setText("Help");
            // Index 9 is F10, code 9.
            functionKeyAssignments[9].getAcceleratorKeyField().setText("Activate Menu Bar");

            //  Ctrl-F1

            controlKeyAssignments[0].getAcceleratorKeyField().setText("Reserved");

            //  Alt-F1 and Alt-F4

            altKeyAssignments[0].getAcceleratorKeyField().setText("Help using the current screen");
            altKeyAssignments[3].getAcceleratorKeyField().setText("Exit");
        }

        // Closes any assignment panel still open so that it cannot report into an entry after the
        // entries have been reset.
        if (currentMenuAcceleratorAssignment != null) currentMenuAcceleratorAssignment.close();
    }

    /**
     * Restores menu accelerators from the database.
     */
    public void find() throws Exception
    {
        // Clearing first means any key with no row for this user shows blank rather than keeping
        // an earlier value.
        clear();

        // Reads every shortcut row for the current user; the columns are read by position below,
        // so their order here must match the getInt and getString indexes.
        String query = " select AcceleratorKey,\t"+
                       " MenuItemPath,\t"+
                       " MenuName,\t"+
                       " MenuItemName from\t"+
                       " tblMenuShortcuts where\t"+
                       " UserID = '"+Params.userID+"'";

        try
        {
            // The query runs through the statement named "db_statement" held by DatabaseManager,
            // the same name that save uses for its reads and writes.
            ResultSet rs = DatabaseManager.executeQuery("db_statement",query);

            // Each row is routed to the one entry whose accelerator code equals its AcceleratorKey
            // column; for example code 27 skips the F and Ctrl arrays and lands on Shift-F4, index
            // 27 - 24 = 3.
            while (rs.next())
            {
                // Set once a matching entry is found so that the later groups are not searched.
                boolean keyAssigned = false;
                
                int acceleratorKey = rs.getInt(1);
                String menuItemPath = rs.getString(2);
                String menuName = rs.getString(3);
                String menuItemName = rs.getString(4);

                // Leading and trailing spaces are removed from non-null values before they are
                // stored and shown; null columns stay null, and formatMenuPath shows a null path
                // as an empty field.
                if (menuItemPath != null) menuItemPath = menuItemPath.trim();
                if (menuName != null) menuName = menuName.trim();
                if (menuItemName != null) menuItemName = menuItemName.trim();

                // setKeyAssignment marks the entry assigned but does not touch its modified flag,
                // so loading from the table never makes modified report unsaved changes.
                if (!keyAssigned)
                {
                    for (int i = 0; i < functionKeyAssignments.length; i++)
                    {
                        if (functionKeyAssignments[i].getAcceleratorKey() == acceleratorKey)
                        {
                            functionKeyAssignments[i].setKeyAssignment(menuItemPath,menuName,menuItemName);
                            keyAssigned = true;
                            break;
                        }
                    }
                }

                // Ctrl codes 12..23 are found only here, after the F loop has found no match.
                if (!keyAssigned)
                {
                    for (int i = 0; i < controlKeyAssignments.length; i++)
                    {
                        if (controlKeyAssignments[i].getAcceleratorKey() == acceleratorKey)
                        {
                            controlKeyAssignments[i].setKeyAssignment(menuItemPath,menuName,menuItemName);
                            keyAssigned = true;
                            break;
                        }
                    }
                }

                if (!keyAssigned)
                {
                    for (int i = 0; i < shiftKeyAssignments.length; i++)
                    {
                        if (shiftKeyAssignments[i].getAcceleratorKey() == acceleratorKey)
                        {
                            shiftKeyAssignments[i].setKeyAssignment(menuItemPath,menuName,menuItemName);
                            keyAssigned = true;
                            break;
                        }
                    }
                }

                // A code that matches none of the four arrays leaves keyAssigned false and the row
                // is skipped without error.
                if (!keyAssigned)
                {
                    for (int i = 0; i < altKeyAssignments.length; i++)
                    {
                        if (altKeyAssignments[i].getAcceleratorKey() == acceleratorKey)
                        {
                            altKeyAssignments[i].setKeyAssignment(menuItemPath,menuName,menuItemName);
                            keyAssigned = true;
                            break;
                        }
                    }
                }
            }

             // The result set is closed only after every row has been read.
             rs.close();
        }
        catch(SQLException ex)
        {
            // The SQL error is rethrown as a plain Exception whose message reads like "message
            // [SQLState] Database error code:n", which init then shows in its dialog.
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }
    }

    /**
     * Saves the four groups in tab order, then commits and rebuilds the menu bar. If any group
     * throws, the exception reaches the caller and neither the commit nor the menu rebuild runs.
     */
    public void save() throws Exception
    {
        try
        {
            // Each call writes only the entries in that group whose modified flag is set.
            save(functionKeyAssignments);
        }
        catch (Exception e)
        {
            throw e;
        }

        try
        {
            save(controlKeyAssignments);
        }
        catch (Exception e)
        {
            throw e;
        }

        try
        {
            save(shiftKeyAssignments);
        }
        catch (Exception e)
        {
            throw e;
        }

        try
        {
            save(altKeyAssignments);
        }
        catch (Exception e)
        {
            throw e;
        }

        // Committed before the menu bar is rebuilt from the saved shortcuts
        DatabaseManager.commit("db");
        // The menu bar is rebuilt and its enabled actions refreshed so that the new accelerators
        // take effect.
        Params.navigation.createMenuBar();
        Params.navigation.refreshEnabledActions();

        // The rebuilt bar replaces the frame's current one.
        Params.frame.setJMenuBar(Params.navigation.getMenuBar()); //set the new menu to the UI
        // Calling setVisible(true) again on the frame makes the replaced menu bar show.
        Params.frame.setVisible(true);
    }

    /**
     * Saves the modified shortcuts to tblMenuShortcuts, inserting, updating or deleting rows.
     * @param keyAssignments AcceleratorKeyAssignment[]F1..12, Ctrl-F1..12,Shift-F1..12 or Alt-F1..12
     * @exception Exception
     */
    private void save(AcceleratorKeyAssignment[] keyAssignments) throws Exception
    {
        // Holds the update or insert text for the current entry; it is rebuilt for every assigned
        // entry that is written.
        String saveStatement = null;

        // Entries are handled one at a time in array order, and each write is sent before the next
        // entry is looked at.
        for (int i = 0; i < keyAssignments.length; i++)
        {
            // Entries whose modified flag is not set are skipped, so keys loaded by find and left
            // alone cause no database work.
            if (keyAssignments[i].isModified())
            {
                int acceleratorKey = keyAssignments[i].getAcceleratorKey();
                String menuItemPath = keyAssignments[i].getMenuItemPath();
                String menuName = keyAssignments[i].getMenuName();
                String menuItemName = keyAssignments[i].getMenuItemName();

                //  Quotes are doubled so the values can be embedded in SQL literals.

                if (menuItemPath != null) menuItemPath = menuItemPath.trim().replace("'","''");
                if (menuName != null) menuName = menuName.trim().replace("'","''");
                if (menuItemName != null) menuItemName = menuItemName.trim().replace("'","''");

                // An assigned entry becomes an update or an insert depending on whether the user
                // already has a row for this code; an unassigned one becomes a delete, and only if
                // such a row exists.
                if (keyAssignments[i].isAssigned())
                {
                    boolean update = false;

                    // Selects a constant instead of a column because only the existence of a row
                    // for this user and code matters.
                    String query = " select 0 from   "+
                                   "tblMenuShortcuts where  "+
                                   "UserID = '"+Params.userID+"' and    "+
                                   "AcceleratorKey = "+acceleratorKey;

                    try
                    {
                        ResultSet rs = DatabaseManager.executeQuery("db_statement",query);

                        // Any returned row means a row already exists, so it is updated in place
                        // rather than inserted a second time.
                        if (rs.next())
                            update = true;

                        rs.close();
                    }
                    catch(SQLException ex)
                    {
                        throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
                    }

                    // The update rewrites all three menu columns and finds the row by user and
                    // accelerator code, the same pair the existence query tested.
                    if (update)
                    {
                        saveStatement =  " update tblMenuShortcuts set\t"+
                                        " MenuItemPath = '"+menuItemPath+"',\t"+
                                        " MenuName = '"+menuName+"',\t"+
                                        " MenuItemName = '"+menuItemName+"' where\t"+
                                        " UserID = '"+Params.userID+"' and\t"+
                                        " AcceleratorKey = "+acceleratorKey;

                        try
                        {
                            DatabaseManager.executeUpdate("db_statement",saveStatement);
                        }
                        catch(SQLException ex)
                        {
                            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
                        }
                    }
                    else
                    {
                        // With no existing row a new one is inserted holding the user ID, the
                        // numeric code unquoted, and the three quoted menu values.
                        saveStatement =  " insert into tblMenuShortcuts\t"+
                                        " (UserID,\t"+
                                        "  AcceleratorKey,\t"+
                                        "  MenuItemPath,\t"+
                                        "  MenuName,\t"+
                                        "  MenuItemName) values "+
                                        "('"+Params.userID+"',"+acceleratorKey+",'"+menuItemPath+"','"+menuName+"','"+menuItemName+"')";

                        try
                        {
                            DatabaseManager.executeUpdate("db_statement",saveStatement);
                        }
                        catch(SQLException ex)
                        {
                            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
                        }
                    }
                }
                else  //  Not asigned, so delete from the database.
                {
                    // Removing an assignment first checks that a row exists, so a key that was
                    // never saved issues no delete.
                    String query = " select 0 from   tblMenuShortcuts where  UserID = '"+Params.userID+"' and    AcceleratorKey = "+acceleratorKey;
                    ResultSet rs = null;

                    try
                    {
                        rs = DatabaseManager.executeQuery("db_statement",query);

                        // The delete runs while the existence result set is still open, and uses
                        // the same user and code condition as the check above.
                        if (rs.next())
                        {
                            String delete = " delete from tblMenuShortcuts where  UserID = '"+Params.userID+"' and    AcceleratorKey = "+acceleratorKey;

                            try
                            {
                                DatabaseManager.executeUpdate("db_statement",delete);
                            }
                            catch(SQLException ex)
                            {
                                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
                            }
                        }
                    }
                    catch(SQLException ex)
                    {
                        throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
                    }
                    finally
                    {
                        // The finally block closes the result set whether the delete succeeded or
                        // threw, and is skipped only if executeQuery itself failed and rs is still
                        // null.
                        if (rs != null) rs.close();
                    }
                }

                 // The flag is cleared only after this entry's statement has gone through; an
                 // exception above leaves it set for this entry and every entry after it.
                 keyAssignments[i].setModified(false);
            }
        }
    }

    /**
     * Reports whether any of the 48 entries has unsaved changes, scanning the groups in tab order
     * and stopping at the first entry whose modified flag is set.
     */
    public boolean modified()
    {
        for (int i = 0; i < functionKeyAssignments.length; i++)
            if (functionKeyAssignments[i].isModified())
                return true;

        for (int i = 0; i < controlKeyAssignments.length; i++)
            if (controlKeyAssignments[i].isModified())
                return true;

        for (int i = 0; i < shiftKeyAssignments.length; i++)
            if (shiftKeyAssignments[i].isModified())
                return true;

        for (int i = 0; i < altKeyAssignments.length; i++)
            if (altKeyAssignments[i].isModified())
                return true;

        return false;
    }

    /**
     * Provides GUI and underlying data for a single menu accelerator.
     */
    class AcceleratorKeyAssignment
    {
        /**
         * One of the codes 0..47, fixed at construction, used both to match rows in find and as
         * the AcceleratorKey column in save.
         */
        private int acceleratorKey;
        private String acceleratorKeyName;
        private JButton acceleratorKeyButton;
        private TextField acceleratorKeyField;
        
        /**
         * The three menu values are either all null (no assignment) or set together from the table
         * or the assignment panel; the path is a pipe-delimited string.
         */
        private String menuName = null;
        private String menuItemName = null;
        private String menuItemPath = null;
        /**
         * True once a menu item has been loaded or chosen for this key; save uses it to choose
         * between insert/update and delete.
         */
        private boolean assigned = false;
        /**
         * Set only by keyAssigned and cleared by save after a successful write; find and clear
         * leave it as it is.
         */
        private boolean modified = false;

        /**
         * The panel opened by the last button press; keyAssigned reads the user's choice from it,
         * so keyAssigned must only run after getKeyAssignment has created it.
         */
        private MenuAcceleratorAssignment menuAcceleratorAssignment;

        /**
         * Builds the key's button, labelled with the key name such as "Ctrl-F5", and an empty
         * read-only field, with no menu item assigned and the entry not modified.
         */
        AcceleratorKeyAssignment(int acceleratorKey, String acceleratorKeyName)
        {
            this.acceleratorKey = acceleratorKey;
            this.acceleratorKeyName = acceleratorKeyName;

            // The TextField from com.welrira.textfields is created 40 columns wide to leave room
            // for long formatted menu paths.
            acceleratorKeyButton = new JButton(acceleratorKeyName);
            acceleratorKeyField = new TextField(40);

            acceleratorKeyButton.setPreferredSize(new Dimension(85,23));

            // Each button press opens a new assignment panel for this key.
            acceleratorKeyButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    getKeyAssignment();
                }
            });

            // The field cannot be edited and uses the shared no-edit colour; its text is changed
            // only by the methods of this class and by the Windows fixed texts.
            acceleratorKeyField.setEditable(false);
            acceleratorKeyField.setBackground(Params.noEditColour);

        }

        /** Provides the panel to allow a menu accelerator key shortcut to be selected. */
        private void getKeyAssignment()
        {
            // Passes this entry and its key name to the new panel; the entry then reads the user's
            // choice from it in keyAssigned.
            menuAcceleratorAssignment = new MenuAcceleratorAssignment(this,acceleratorKeyName);
            // Also records the panel on the outer class, replacing any earlier one, so that clear
            // can close it.
            currentMenuAcceleratorAssignment = menuAcceleratorAssignment;
        }

        /** Formats the pipe delimited menu item path with "->" between its parts. */
        private String formatMenuPath()
        {
            // A null path gives an empty string, which is how an unassigned key shows in its
            // field.
            String formattedPath = "";

            if (menuItemPath != null)
            {
                // StringTokenizer skips empty tokens, so "View||Currencies" formats as
                // "View->Currencies".
                StringTokenizer menuItemPathTokenizer = new StringTokenizer(menuItemPath,"|");

                while (menuItemPathTokenizer.hasMoreTokens())
                {
                    String menuItemPart = menuItemPathTokenizer.nextToken();

                    // An arrow is added only once something is already in the result, so
                    // "View|Reference files|Currencies" becomes "View->Reference
                    // files->Currencies" with no leading arrow.
                    if (!formattedPath.equals("")) formattedPath=formattedPath+"->";

                    formattedPath = formattedPath+menuItemPart;
                }
            }

            return formattedPath;
        }

        /**
         * Sets the key assignment from the MenuAcceleratorAssignment panel.
         */
        public void keyAssigned()
        {
            // Type 1 removes the assignment; if the key already had none, the method returns
            // before the field or the modified flag are touched, so removing an empty key is not
            // counted as a change.
            if (menuAcceleratorAssignment.getAssignmentType() == 1)
            {
                //  Remove assignment.

                if (menuName == null && menuItemName == null && menuItemPath == null)
                    return;

                menuName = null;
                menuItemName = null;
                menuItemPath = null;
                assigned = false;
            }

            // Type 2 copies the chosen menu values from the panel and marks the key assigned. Any
            // other type changes no values but still falls through to refresh the field and set
            // the modified flag.
            if (menuAcceleratorAssignment.getAssignmentType() == 2)
            {
                menuName = menuAcceleratorAssignment.getMenuName();
                menuItemName = menuAcceleratorAssignment.getMenuItemName();
                menuItemPath = menuAcceleratorAssignment.getMenuItemPath();
                assigned = true;
            }

            // After a removal the path is null, so the field is emptied.
            acceleratorKeyField.setText(formatMenuPath());

            // Marks the entry for the next save, which writes it and then clears this flag.
            modified = true;
        }

        /**
         * Sets the menu button and menu item name from the saved menu shortcuts table.
         * @param menuItemPath String pipe delimited menu path, e.g. View|Reference files|Currencies
         * @param menuname String e.g. View
         * @param menuItemName String e.g. Currencies
         */
        public void setKeyAssignment(String menuItemPath,String menuname,String menuItemName)
        {
            // The values are stored as given; find has already trimmed them, and null values are
            // kept as null.
            this.menuItemPath = menuItemPath;
            this.menuName = menuname;
            this.menuItemName = menuItemName;

            acceleratorKeyField.setText(formatMenuPath());
                
            // The modified flag is left alone, so a key loaded from the table is not written back
            // by save.
            assigned = true;
        }

        /**
         * Resets the entry to unassigned with an empty field; buttons disabled on Windows stay
         * disabled, and the modified flag is not changed.
         */
        public void clearKeyAssignment()
        {
            menuItemPath = null;
            menuName = null;
            menuItemName = null;
            // Blanking the text also removes the Windows fixed texts, which clear writes back
            // afterwards.
            acceleratorKeyField.setText("");
            assigned = false;
        }

        public JButton getAcceleratorKeyButton()
        {
            return acceleratorKeyButton;
        }

        public TextField getAcceleratorKeyField()
        {
            return acceleratorKeyField;
        }


        /**
         * save calls this with false once the entry's row has been written.
         */
        public void setModified (boolean modified)
        {
            this.modified = modified;
        }

        /**
         * True from a keyAssigned call until the next successful save of this entry.
         */
        public boolean isModified()
        {
            return modified;
        }

        /**
         * Read by save to pick insert/update or delete; set by setKeyAssignment and type 2
         * choices, cleared by clearKeyAssignment and type 1 choices.
         */
        public boolean isAssigned()
        {
            return assigned;
        }

        /**
         * Returns the fixed code, 0..47, given at construction.
         */
        public int getAcceleratorKey()
        {
            return acceleratorKey;
        }

        public String getMenuName()
        {
            return menuName;
        }

        public String getMenuItemName()
        {
            return menuItemName;
        }

        public String getMenuItemPath()
        {
            return menuItemPath;
        }
    }
}
