/*
 * Shows a non-modal window listing the configurable menu items, with the owner's current item
 * preselected, and records the user's choice in its fields before calling back to the owning key
 * row. The list and items hold the same entries in the same order, so a list index picks the item
 * vector whose elements 0, 1 and 2 are the path, menu name and item name. The owner reads the
 * result through the getters. Cancel closes without calling back, leaving the type at 0.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Title:		MenuAcceleratorAssignment
 * Description:	Chooses the menu item for one key of the Menu shortcuts screen. The items offered are
 *				those Navigation lets have a shortcut (configurableAcceleratorMenuItems). Assign gives
 *				the key to the selected item (assignment type 2), Remove takes it off (type 1); either
 *				closes the window and tells the key's AcceleratorKeyAssignment through keyAssigned.
 */
class MenuAcceleratorAssignment {
    private MenuAccelerators.AcceleratorKeyAssignment owner;
    private EscapeDialog dialog;
    /**
     * Item vectors in list order; the JList shows only a display form of element 0, so the
     * selected index is looked up here to get all three values.
     */
    private Vector<Vector> items = new Vector<Vector>();
    private JList<String> menuItems;

    /**
     * Stays 0 until Assign or Remove is pressed; Cancel never changes it.
     */
    private int assignmentType = 0;
    private String menuName = null;
    private String menuItemName = null;
    private String menuItemPath = null;

    MenuAcceleratorAssignment(MenuAccelerators.AcceleratorKeyAssignment owner, String acceleratorKeyName) {
        this.owner = owner;

        Vector<String> paths = new Vector<String>();
        for (int i = 0; i < Params.navigation.configurableAcceleratorMenuItems.size(); i++) {
            Vector item = (Vector) Params.navigation.configurableAcceleratorMenuItems.elementAt(i);
            items.addElement(item);
            // A path such as "Setup|Security|Menu access" is shown as "Setup > Security > Menu
            // access".
            paths.addElement(((String) item.elementAt(0)).replace("|", " > "));
        }
        menuItems = new JList<String>(paths);
        menuItems.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The stored path is converted the same way so it can match a displayed string; when it
        // matches none, nothing is selected.
        if (owner.getMenuItemPath() != null) {
            menuItems.setSelectedValue(owner.getMenuItemPath().replace("|", " > "), true);
        }
        JScrollPane menuItemsPane = new JScrollPane(menuItems);
        menuItemsPane.setPreferredSize(new Dimension(350, 300));

        JButton assign = new JButton("Assign");
        assign.setMnemonic('A');
        assign.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selected = menuItems.getSelectedIndex();
                // Assign needs a selection; with none the window stays open.
                if (selected < 0) {
                    JOptionPane.showMessageDialog(dialog, "Please choose a menu item", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                Vector item = items.elementAt(selected);
                menuItemPath = (String) item.elementAt(0);
                menuName = (String) item.elementAt(1);
                menuItemName = (String) item.elementAt(2);
                assigned(2);
            }
        });
        JButton remove = new JButton("Remove");
        remove.setMnemonic('R');
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Remove needs no selection and leaves the three menu fields null.
                assigned(1);
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.setMnemonic('C');
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        JPanel buttonPanel = new JPanel();
        // Three rows with a 5-pixel gap; wrapping the grid in a panel with its default flow layout
        // keeps the buttons at their preferred size.
        buttonPanel.setLayout(new GridLayout(3, 0, 0, 5));
        buttonPanel.add(assign);
        buttonPanel.add(remove);
        buttonPanel.add(cancel);
        JPanel buttonColumn = new JPanel();
        buttonColumn.add(buttonPanel);

        JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
        dialogPanel.add(menuItemsPane);
        dialogPanel.add(buttonColumn);
        dialogPanel.setBorder(new EmptyBorder(10, 5, 10, 5));

        // Not modal: the Menu shortcuts screen closes it when it is cleared.
        dialog = new EscapeDialog(Params.frame, "Menu Shortcut " + acceleratorKeyName, false);
        dialog.getContentPane().add(dialogPanel);
        dialog.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        // Centres on the screen: a 1920-pixel screen and a 420-pixel dialog give x = (1920 - 420)
        // / 2 = 750.
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        dialog.setVisible(true);
    }

    private void assigned(int assignmentType) {
        // The type is stored before keyAssigned is called, so it is already set when the owner
        // reads getAssignmentType.
        this.assignmentType = assignmentType;
        close();
        owner.keyAssigned();
    }

    public void close() {
        dialog.dispose();
    }

    /**
     * @return 1 when the key is removed from its menu item, 2 when it is given to getMenuItemPath
     */
    public int getAssignmentType() {
        return assignmentType;
    }

    public String getMenuName() {
        return menuName;
    }

    public String getMenuItemName() {
        return menuItemName;
    }

    public String getMenuItemPath() {
        return menuItemPath;
    }
}
