/*
 * Edits one purchase order in its own frame and reports the outcome to a parent object by
 * reflection. add and find set the mode, row and order ID, build the frame if needed, and hand the
 * order to a PurchaseOrder panel. Ok, Cancel and the window's close button all ask the panel
 * whether anything changed. Saving goes through save, which commits or rolls back the "db"
 * connection. Callbacks then tell the parent about the added or saved order, the closed frame, or
 * a request to move to the previous or next record.
 */
package com.welrira.axiom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A frame for editing one purchase order in a PurchaseOrder panel. It reports back to the parent
 * by reflection, so the parent must declare public methods purchaseOrderSaved, purchaseOrderAdded,
 * dialogClosed, previousRecord and nextRecord with exactly the parameter types built below.
 */
public class PurchaseOrderDetails {

  /**
   * Set by the last add or find. ADD sends a successful save to purchaseOrderAdded, and VIEW sends
   * it to purchaseOrderSaved.
   */
  private static final byte mode_ADD = 0;
  private static final byte mode_VIEW = 1;
 
  /**
   * Receives every callback. Its class is searched with getMethod on each call, so only its public
   * methods are found.
   */
  private Object parent;

  private JFrame dialog;
  private JButton okay = new JButton("Ok");
  private JButton cancel = new JButton("Cancel");

  /**
   * The editing panel, built with this object and the frame. It supplies the saved ID and the
   * field values passed to the parent.
   */
  private PurchaseOrder purchaseOrderDetails;

  /**
   * Zero until find sets it or a save runs. save overwrites it with whatever the panel returns,
   * and callers act only when the result is positive.
   */
  private long purchaseOrderID = 0;

  /**
   * The parent's row for this order. It stays zero for a new order until purchaseOrderAdded returns
   * it.
   */
  private int rowID = 0;
  
  private byte mode;
  
  /**
   * Gates the save prompt in all three close paths. Each path clears it before disposing, so the
   * windowClosed event that dispose fires finds it false and does nothing.
   */
  private boolean checkModified = true;
  
  public PurchaseOrderDetails(Object parent) {
    this.parent = parent;
  }

  /**
   * Always builds a new frame, unlike find. It then clears the panel and prepares it for a blank
   * order before showing it.
   */
  public void add() {
    
    rowID = 0;
    purchaseOrderID = 0;
    
    mode = mode_ADD;
    
    checkModified = true;

    createDialog();
    purchaseOrderDetails.clear();
    purchaseOrderDetails.add();
    
    dialog.setVisible(true);
  }

  /**
   * Shows an existing order. A frame left by an earlier add or find is reused, and only the
   * panel's contents are reloaded.
   */
  public void find(int rowID, long purchaseOrderID, boolean enablePrevious, boolean enableNext) throws Exception {
    
    this.rowID = rowID;
    this.purchaseOrderID = purchaseOrderID;
    
    this.mode = mode_VIEW;
    
    // Re-armed so that a reused frame can still be closed after an earlier close.
    checkModified = true;
    
    try {
      if (dialog == null) {
        this.createDialog();
      }
      
      // The two flags tell the panel whether previous and next navigation should be enabled for
      // this row.
      purchaseOrderDetails.find(this.purchaseOrderID, enablePrevious, enableNext);
      
      dialog.setVisible(true);
    }
    catch (Exception ex) {
      throw ex;
    }
  }
 
  /**
   * Builds the frame, panel, listeners, buttons and layout. DO_NOTHING_ON_CLOSE leaves closing to
   * the listener, so unsaved changes can be offered for saving before the frame goes.
   */
  private void createDialog() {
    
    dialog = new JFrame("Purchase Order Details");
    dialog.setIconImage(Params.iconImage);
    dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    
    // The panel must exist before init, which only delegates to it.
    purchaseOrderDetails = new PurchaseOrder(this, dialog, true);
    
    this.init();
    
    dialog.addWindowListener(new WindowAdapter() {

      public void windowOpened(WindowEvent e) {
     
        purchaseOrderDetails.requestFocus();
      }

      // Yes saves through okayAction, which disposes only when the save yields a positive ID, so a
      // failed save leaves the frame open. No rolls back the "db" connection, then closes and
      // notifies the parent.
      public void windowClosing(WindowEvent we) {

        if (checkModified) {
          if (modified()) {
            int option = JOptionPane.showConfirmDialog(dialog,
                                                       "Do you want to save the changes made",
                                                       "Save Changes", JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.QUESTION_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
              okayAction();
            } else {
              try {
                DatabaseManager.rollback("db");
              } catch (Exception ex1) {}
            
              checkModified = false;

              dialog.dispose();
              dialogClosed();
            }
          } else {
            checkModified = false;

            dialog.dispose();
            dialogClosed();
          }
        }
      }

      // Runs the same check if the frame is disposed while checkModified is still true. This
      // happens when okayAction disposes the frame after a successful save.
      public void windowClosed(WindowEvent we) {

        if (checkModified) {
          if (modified()) {
            int option = JOptionPane.showConfirmDialog(dialog,
                                                       "Do you want to save the changes made",
                                                       "Save Changes", JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.QUESTION_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
              okayAction();
            } else {
              try {
                DatabaseManager.rollback("db");
              } catch (Exception ex1) {}
              
              checkModified = false;

              dialog.dispose();
              dialogClosed();
            }
          } else {
            checkModified = false;

            dialog.dispose();
            dialogClosed();
          }
        }
      }
    });

    // Each new frame gets its own buttons, so the listeners below attach to the buttons this frame
    // displays.
    okay = new JButton("Ok");
    cancel = new JButton("Cancel");
    okay.setMnemonic('O');
    okay.setPreferredSize(new Dimension(80, 25));
    okay.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
        okayAction();
      }
    });

    cancel.setMnemonic('C');
    cancel.setPreferredSize(new Dimension(80, 25));
    // Cancel follows exactly the same prompt, rollback and close rules as closing the window.
    cancel.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
        if (checkModified) {
          if (modified()) {
            int option = JOptionPane.showConfirmDialog(dialog,
                                                       "Do you want to save the changes made",
                                                       "Save Changes", JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.QUESTION_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
              okayAction();
            } else {
              try {
                DatabaseManager.rollback("db");
              } catch (Exception ex1) {}
              
              checkModified = false;

              dialog.dispose();
              dialogClosed();
            }
          } else {
            checkModified = false;

            dialog.dispose();
            dialogClosed();
          }
        }
      }
    });
    
    JPanel okayPanel = new JPanel();
    okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    okayPanel.add(this.okay);
    
    JPanel cancelPanel = new JPanel();
    cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    cancelPanel.add(this.cancel);
    
    // Stacks Ok above Cancel with a 2 pixel gap. The NORTH placements below keep the stack pinned
    // to the top of the frame's east side.
    Box buttonBox = Box.createVerticalBox();
    buttonBox.add(okayPanel);
    buttonBox.add(Box.createVerticalStrut(2));
    buttonBox.add(cancelPanel);
    
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    buttonPanel.add(buttonBox, BorderLayout.NORTH);
    
    JPanel controlPanel = new JPanel();
    controlPanel.setLayout(new BorderLayout(5, 5));
    controlPanel.add(buttonPanel, BorderLayout.NORTH);
    controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    
    dialog.getContentPane().add(purchaseOrderDetails, BorderLayout.CENTER);
    dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
    
    dialog.pack();
    
    // centre the dialog over the main frame
    Point point = Params.frame.getLocation();
    int frameHeight = Params.frame.getHeight();
    int frameWidth = Params.frame.getWidth();
    int dialogHeight = dialog.getHeight();
    int dialogWidth = dialog.getWidth();
    // Example: a frame of 800x600 and a dialog of 400x300 give a translation of (200, 150). The
    // dialog's corner then sits that far right and down from the frame's corner, centring it.
    int translateX = (frameWidth/2) - (dialogWidth/2);
    int translateY = (frameHeight/2) - (dialogHeight/2);
    point.translate(translateX, translateY);
    
    dialog.setLocation(point);
  }

  private void init() {
    purchaseOrderDetails.init();
  }

  /**
   * The frame holds no fields of its own, so the answer comes entirely from the panel.
   */
  private boolean modified() {
    boolean modified = false;

    if (purchaseOrderDetails.modified()) {
      modified = true;
    }

    return modified;
  }

  /**
   * Errors from save or from the parent callbacks are shown in a message box rather than thrown,
   * and the frame stays open. A zero or negative ID skips both the callbacks and the dispose.
   */
  private void okayAction() {

    try {
      save();

      if (purchaseOrderID > 0) {
        
        if (mode == mode_VIEW) {
          purchaseOrderSaved();
        }
        if (mode == mode_ADD) {
          purchaseOrderAdded();
        }

        dialog.dispose();
      }
      
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Unlike okayAction, this leaves the frame open and passes errors on to the caller.
   */
  public void actionSave() throws Exception {
    
    try {
      
      save();
      
      if (purchaseOrderID > 0) {
        if (mode == mode_VIEW) {
          purchaseOrderSaved();
        }
        if (mode == mode_ADD) {
          // After the first save of a new order, the frame switches to view mode. Later saves then
          // go through purchaseOrderSaved with the row id the parent returned.
          rowID = purchaseOrderAdded();
          mode = mode_VIEW;
        }
      }
    }
    catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Commits only when the panel returns a positive ID. Any exception rolls the connection back
   * before rethrowing. An SQLException is replaced by a plain Exception whose message has the form
   * "message [state] Database error code:code".
   */
  private void save() throws Exception {

    try {
      purchaseOrderID = purchaseOrderDetails.save();
      
      if (purchaseOrderID > 0) {
        DatabaseManager.commit("db");
      }
    } catch (SQLException ex) {
      
      try {
        DatabaseManager.rollback("db");
      } catch (Exception ex1) {}

      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    } catch (Exception ex) {
      
      try {
        DatabaseManager.rollback("db");
      } catch (Exception ex1) {}
      
      throw ex;
    }
  }
  
  public void purchaseOrderSaved() throws Exception {

    // the parent is notified through its purchaseOrderSaved method, looked up by reflection
    try {
      // getMethod needs these types to match the parent's declared parameters exactly, using
      // wrapper classes, not primitives. The order is row, ID, number, date, supplier, shipping
      // company, warehouse, warehouse reference, delivered.
      Class[] parameterTypes = new Class[] {Integer.class, Long.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.class};
      Object[] arguments = new Object[] {new Integer(rowID), new Long(purchaseOrderID), purchaseOrderDetails.getPurchaseOrderNumber(), purchaseOrderDetails.getPlacedWithSupplierDate(), purchaseOrderDetails.getSupplier(), purchaseOrderDetails.getShippingCompany(), purchaseOrderDetails.getWarehouse(), purchaseOrderDetails.getWarehouseReference(), new Boolean(purchaseOrderDetails.getDelivered())};
      Method purchaseOrderSavedMethod = parent.getClass().getMethod("purchaseOrderSaved", parameterTypes);
      purchaseOrderSavedMethod.invoke(parent, arguments);
    } catch (NoSuchMethodException ex) {
      throw new Exception("No purchaseOrderSaved method found");
    } catch (IllegalAccessException ex) {
      throw new Exception("The purchaseOrderSaved method could not be accessed");
    } catch (InvocationTargetException ex) {
      // Unwrapping means the caller sees the exception the parent itself threw, not the reflection
      // wrapper.
      throw (Exception) ex.getCause();
    }
  }
  
  public int purchaseOrderAdded() throws Exception {

    // the parent returns the row id of the newly added order
    try {
      // The same fields as purchaseOrderSaved, minus the leading row ID, which the parent has not
      // assigned yet.
      Class[] parameterTypes = new Class[] {Long.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.class};
      Object[] arguments = new Object[] {new Long(purchaseOrderID), purchaseOrderDetails.getPurchaseOrderNumber(), purchaseOrderDetails.getPlacedWithSupplierDate(), purchaseOrderDetails.getSupplier(), purchaseOrderDetails.getShippingCompany(), purchaseOrderDetails.getWarehouse(), purchaseOrderDetails.getWarehouseReference(), new Boolean(purchaseOrderDetails.getDelivered())};
      Method purchaseOrderAddedMethod = parent.getClass().getMethod("purchaseOrderAdded", parameterTypes);
      // The parent's result is cast to Integer. A method declared to return int also works,
      // because invoke boxes primitive results.
      Integer rowId = (Integer) purchaseOrderAddedMethod.invoke(parent, arguments);
      
      return rowId.intValue();
    } catch (NoSuchMethodException ex) {
      throw new Exception("No purchaseOrderAdded method found");
    } catch (IllegalAccessException ex) {
      throw new Exception("The purchaseOrderAdded method could not be accessed");
    } catch (InvocationTargetException ex) {
      throw (Exception) ex.getCause();
    }
  }
  
  /**
   * Null types and arguments both mean a method with no parameters. Failures are only printed, so
   * closing the frame completes regardless.
   */
  private void dialogClosed() {
    try {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method dialogClosedMethod = parent.getClass().getMethod("dialogClosed", parameterTypes);
      dialogClosedMethod.invoke(parent, arguments);
    } catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    } catch (IllegalAccessException ex) {
      ex.printStackTrace();
    } catch (InvocationTargetException ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Gives the parent this instance and the current row ID, enough to load the adjacent row back
   * into this frame through find. Unlike the save callbacks, reflection errors are rethrown
   * unchanged.
   */
  public void previousRecord() throws Exception {
    try {
      Class[] parameterTypes = new Class[] {PurchaseOrderDetails.class, Integer.class};
      Object[] arguments = new Object[] {this, new Integer(rowID)};
      Method previousRecordMethod = parent.getClass().getMethod("previousRecord", parameterTypes);
      previousRecordMethod.invoke(parent, arguments);
    } catch (NoSuchMethodException ex) {
      throw ex;
    } catch (IllegalAccessException ex) {
      throw ex;
    } catch (InvocationTargetException ex) {
      throw (Exception) ex.getCause();
    }
  }
  
  /**
   * Mirrors previousRecord with the parent's nextRecord method and the same two arguments.
   */
  public void nextRecord() throws Exception {
    try {
      Class[] parameterTypes = new Class[] {PurchaseOrderDetails.class, Integer.class};
      Object[] arguments = new Object[] {this, new Integer(rowID)};
      Method nextRecordMethod = parent.getClass().getMethod("nextRecord", parameterTypes);
      nextRecordMethod.invoke(parent, arguments);
    } catch (NoSuchMethodException ex) {
      throw ex;
    } catch (IllegalAccessException ex) {
      throw ex;
    } catch (InvocationTargetException ex) {
      throw (Exception) ex.getCause();
    }
  }
}
