/*
 * Builds a top-level window that wraps a CustomerSearch panel with Ok, Cancel and Clear buttons
 * and hands the panel's where clause to a caller-supplied parent object. The constructor creates
 * and initialises the panel, wires Enter to the Ok path, and then builds the frame. Callers then
 * use show, which reloads the panel's dropdowns before making the window visible. Pressing Ok or
 * Enter confirms when no criteria are set, then reflectively calls the parent's public
 * customerSearch(String) and closes the window only if that call succeeds.
 */
package com.welrira.axiom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class CustomerSearchDetails {
    
    /**
     * Any object may be passed, but a search only succeeds if its class has a public
     * customerSearch method taking one String, found through getMethod.
     */
    private Object parent;
    private boolean advancedCustomerSearch;
    private JFrame dialog;
    
    private JButton okay = new JButton("Ok");
    private JButton cancel = new JButton("Cancel");
    private JButton clear = new JButton("Clear");
    
    private CustomerSearch customerSearchDetails;
    
    public CustomerSearchDetails(Object parent, boolean advancedCustomerSearch) {
        
        this.parent = parent;
        this.advancedCustomerSearch = advancedCustomerSearch;
        
        customerSearchDetails = new CustomerSearch(this, dialog, this.advancedCustomerSearch);
        // Typing Enter in the panel takes the same path as the Ok button; consuming the event
        // keeps the newline from being processed further.
        customerSearchDetails.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == '\n') {
                    ke.consume();
                    okayAction();
                }
            }
        });
        
        init();
        // Create the dialog.
        createDialog();
    }
    
    public void show() {
        // Dropdowns are reloaded on every show, before the window appears, so reopening the same
        // instance picks up current choices.
        customerSearchDetails.loadDropdowns();
        dialog.setVisible(true);
    }
    
    private void createDialog() {
        dialog = new JFrame("Find Customer(s)");
        dialog.setIconImage(Params.iconImage);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // Focus goes to the panel when the window opens, so the Enter handler registered
                // on it receives keystrokes without a click first.
                customerSearchDetails.requestFocus();
            }

            public void windowClosing(WindowEvent e) {
            }

            public void windowClosed(WindowEvent e) {
            }
        });
        okay.setMnemonic('O');
        okay.setPreferredSize(new Dimension(80, 25));
        okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                okayAction();
            }
        });
        
        cancel.setMnemonic('C');
        cancel.setPreferredSize(new Dimension(80, 25));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Cancel closes the window without calling the parent, and whatever criteria were
                // entered are not sent.
                dialog.dispose();
            }
        });
        
        clear.setMnemonic('L');
        clear.setPreferredSize(new Dimension(80, 25));
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                customerSearchDetails.clear();
            }
        });
        
        JPanel okayPanel = new JPanel();
        okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        okayPanel.add(okay);
        JPanel cancelPanel = new JPanel();
        cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        cancelPanel.add(cancel);
        JPanel clearPanel = new JPanel();
        clearPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        clearPanel.add(clear);
        
        // Buttons stack vertically with a 2 pixel gap after Ok and a 5 pixel gap before Clear.
        Box buttonBox = Box.createVerticalBox();
        buttonBox.add(okayPanel);
        buttonBox.add(Box.createVerticalStrut(2));
        buttonBox.add(cancelPanel);
        buttonBox.add(Box.createVerticalStrut(5));
        buttonBox.add(clearPanel);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        // Placing the box at NORTH keeps the buttons at their preferred 80 by 25 size at the top
        // instead of stretching them to the window height.
        buttonPanel.add(buttonBox, BorderLayout.NORTH);
        
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BorderLayout(5, 5));
        controlPanel.add(buttonPanel, BorderLayout.NORTH);
        controlPanel.setBorder(new EmptyBorder(5,5,5,5));
        
        dialog.getContentPane().add(customerSearchDetails, BorderLayout.CENTER);
        dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
        
        dialog.pack();
        Point point = Params.frame.getLocation();
        int frameHeight = Params.frame.getHeight();
        int frameWidth = Params.frame.getWidth();
        int dialogHeight = dialog.getHeight();
        int dialogWidth = dialog.getWidth();
        // Centre offsets come from half-size differences; for a 800 by 600 frame and a 400 by 300
        // window the point moves by 200 and 150 from the frame's top-left corner.
        int translateX = (frameWidth / 2) - (dialogWidth / 2);
        int translateY = (frameHeight / 2) - (dialogHeight / 2);
        point.translate(translateX, translateY);
        // Locate the dialog in the center of the top level application window.
        dialog.setLocation(point);
    }
    
    private void init() {
        customerSearchDetails.init();
    }
    
    private void okayAction() {
        try {
            // A null where clause means no criteria; only Yes runs the search.
            if (customerSearchDetails.getWhereClause() == null) {
                int option = JOptionPane.showConfirmDialog(dialog, "No search criteria has been specified, all customer records will be found.\nDo you want to continue?",  "No Search Criteria", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (option != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // The window is disposed only after the search returns normally; any exception skips
            // the dispose, shows its message, and leaves the window open with the entered
            // criteria.
            customerSearch();
            dialog.dispose();
        }
        catch(Exception ex) {
            JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }        
    }
    
    /**
     * The where clause is read again here and passed as is, so when the user accepted empty
     * criteria the parent receives null.
     */
    public void customerSearch() throws Exception {
        try {
            Class[] parameterTypes = {String.class};
            Object[] arguments = {customerSearchDetails.getWhereClause()};
            Method customerSearchMethod = parent.getClass().getMethod("customerSearch", parameterTypes);
            customerSearchMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            throw new Exception("No customerSearch method found");
        }
        catch(IllegalAccessException e) {
            throw new Exception("The customerSearch method could not be accessed");
        }
        catch(InvocationTargetException e) {
            // Unwrapping the cause lets the parent's own exception message, rather than the
            // reflection wrapper, reach the error dialog in okayAction.
            throw (Exception)e.getCause();
        }
    }
    
    /**
     * Returns the mode flag given to the constructor, the same value passed to the panel when it
     * was created.
     */
    public boolean getAdvancedCustomerSearch() {
        return advancedCustomerSearch;
    }
    
}
