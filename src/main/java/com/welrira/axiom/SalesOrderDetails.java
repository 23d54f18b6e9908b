/*
 * Shows a SalesOrder editing panel in its own frame, with Ok and Cancel buttons, either to enter a
 * new sales order or to view and edit an existing one. Saving calls the panel's save and then
 * commits or rolls back the "db" connection through DatabaseManager. The outcome is then reported
 * to the parent object by reflection: salesOrderAdded for new orders, salesOrderSaved for existing
 * ones, and dialogClosed when the frame is dismissed without saving. The mode, salesOrderID and
 * rowID fields are shared by all these steps and are set by add or find before any save, while
 * checkModified decides whether closing asks about unsaved changes.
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

public class SalesOrderDetails {

  /**
   * mode_ADD sends a successful save to the parent's salesOrderAdded, and mode_VIEW sends it to
   * salesOrderSaved.
   */
  private static final byte mode_ADD = 0;
  private static final byte mode_VIEW = 1;
 
  /**
   * Called only through reflection, so it needs public methods whose parameters are exactly the
   * boxed types used below, or the calls fail with NoSuchMethodException.
   */
  private Object parent;

  private JFrame dialog;
  private JButton okay = new JButton("Ok");
  private JButton cancel = new JButton("Cancel");

  /**
   * Created in createDialog and null until then, so add or find must run before any method that
   * reads it.
   */
  private SalesOrder salesOrderDetails;

  /**
   * Zero until a save succeeds; set from the panel's save result, and only a positive value leads
   * to a commit and a call to the parent.
   */
  private long salesOrderID = 0;

  /**
   * Passed to the parent's salesOrderSaved, previousRecord and nextRecord; after a first save
   * through actionSave in add mode it holds the row id returned by the parent.
   */
  private int rowID = 0;
  
  private byte mode;
  
  /**
   * While true, the close paths and Cancel check for changes; each path that disposes the frame
   * itself sets it false first, so the close events caused by that dispose skip the prompt.
   */
  private boolean checkModified = true;
  
  public SalesOrderDetails(Object parent) {
    this.parent = parent;
  }

  /**
   * Resets both ids to zero and builds a fresh frame each time, then clears the panel and puts it
   * into its add state before showing it.
   */
  public void add() {
    
    rowID = 0;
    salesOrderID = 0;
    
    mode = mode_ADD;
    
    checkModified = true;

    createDialog();
    salesOrderDetails.clear();
    salesOrderDetails.add();
    
    dialog.setVisible(true);
  }

  /**
   * Builds the frame only if none exists yet. If loading through the panel's find throws, the
   * exception reaches the caller and the frame is not made visible.
   */
  public void find(int rowID, long salesOrderID, boolean enablePrevious, boolean enableNext) throws Exception {
    
    this.rowID = rowID;
    this.salesOrderID = salesOrderID;
    
    this.mode = mode_VIEW;
    
    // Re-armed so that a reused frame asks about unsaved changes again.
    checkModified = true;
    
    try {
      if (dialog == null) {
        this.createDialog();
      }
      
      salesOrderDetails.find(this.salesOrderID, enablePrevious, enableNext);
      
      dialog.setVisible(true);
    }
    catch (Exception ex) {
      throw ex;
    }
  }
 
  private void createDialog() {
    
    dialog = new JFrame("Sales Order Details");
    okay = new JButton("Ok");
    cancel = new JButton("Cancel");
    dialog.setIconImage(Params.iconImage);
    // Closing from the window decoration does nothing by itself, so windowClosing below decides
    // whether to save, roll back or dispose.
    dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    
    // The panel must exist before init and before the listeners below, all of which call into it.
    salesOrderDetails = new SalesOrder(this, dialog, true);
    
    this.init();
    
    dialog.addWindowListener(new WindowAdapter() {

      public void windowOpened(WindowEvent e) {
     
        salesOrderDetails.requestFocus();
      }

      // Answering Yes goes through okayAction, which disposes only when the save yields a positive
      // id, so on failure the frame stays open. Answering No rolls back uncommitted work, ignoring
      // rollback errors, and then disposes and notifies the parent.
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

      // Applies the same decision when the closed event arrives; disposals above that have already
      // cleared checkModified pass straight through.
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
    
    // Each button sits in its own centred FlowLayout panel, and the two are stacked with a 2 pixel
    // gap; anchoring the stack NORTH keeps the buttons at the top of the EAST column instead of
    // stretching them.
    JPanel okayPanel = new JPanel();
    okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    okayPanel.add(this.okay);
    
    JPanel cancelPanel = new JPanel();
    cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    cancelPanel.add(this.cancel);
    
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
    
    dialog.getContentPane().add(salesOrderDetails, BorderLayout.CENTER);
    dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
    
    dialog.pack();
    
    // centre the dialog over the main frame
    Point point = Params.frame.getLocation();
    int frameHeight = Params.frame.getHeight();
    int frameWidth = Params.frame.getWidth();
    int dialogHeight = dialog.getHeight();
    int dialogWidth = dialog.getWidth();
    // For example, a frame of 800x600 at (100,50) and a dialog of 400x300 give a translation of
    // (200,150), so the dialog's top-left corner lands at (300,200). Integer division can leave
    // the result a pixel off for odd sizes.
    int translateX = (frameWidth/2) - (dialogWidth/2);
    int translateY = (frameHeight/2) - (dialogHeight/2);
    point.translate(translateX, translateY);
    
    dialog.setLocation(point);
  }

  private void init() {
    salesOrderDetails.init();
  }

  /**
   * The result is exactly the panel's modified flag.
   */
  private boolean modified() {
    boolean modified = false;

    if (salesOrderDetails.modified()) {
      modified = true;
    }

    return modified;
  }

  /**
   * When the panel's checkProducts is true, the user is asked about bottle numbers; only an
   * explicit No returns without saving, so closing that question box still proceeds to save. Any
   * exception is shown in an error box and the frame stays open.
   */
  private void okayAction() {

    try {
      if (salesOrderDetails.checkProducts()) {
        int option = JOptionPane.showConfirmDialog(dialog,
                                                   "Have you specified bottle numbers?",
                                                   "Bottle Numbers",
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE);
        if (option == JOptionPane.NO_OPTION) {
          return;
        }
      }
      
      save();

      // A zero id means the panel saved nothing, so the parent is not told and the frame remains
      // for further editing.
      if (salesOrderID > 0) {
        
        if (mode == mode_VIEW) {
          salesOrderSaved();
        }
        if (mode == mode_ADD) {
          salesOrderAdded();
        }

        dialog.dispose();
      }
      
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Saves without asking about bottle numbers or closing the frame. On the first save in add mode
   * it stores the parent's new row id and switches to view mode, so later saves update that row
   * through salesOrderSaved instead of adding it again.
   */
  public void actionSave() throws Exception {
    
    try {
      
      save();
      
      if (salesOrderID > 0) {
        if (mode == mode_VIEW) {
          salesOrderSaved();
        }
        if (mode == mode_ADD) {
          rowID = salesOrderAdded();
          mode = mode_VIEW;
        }
      }
    }
    catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Commits only for a positive id, and a zero or negative id leaves the transaction uncommitted.
   * Every exception rolls back, ignoring rollback failures, and is rethrown; an SQLException is
   * rewrapped as "message [state] Database error code:n" so the caller sees the SQL state and
   * vendor code.
   */
  private void save() throws Exception {

    try {
      salesOrderID = salesOrderDetails.save();
      
      if (salesOrderID > 0) {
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
  
  /**
   * Reads the panel's current values after the save and passes them with rowID and salesOrderID in
   * the exact order of the parent's parameter list. An exception thrown inside the parent is
   * unwrapped from InvocationTargetException so the caller sees it directly.
   */
  public void salesOrderSaved() throws Exception {

    String salesOrderNumber = salesOrderDetails.getSalesOrderNumber();
    String orderPlacedDate = salesOrderDetails.getOrderPlacedDate();
    String warehouse = salesOrderDetails.getWarehouse();
    String customer = salesOrderDetails.getCustomer();
    boolean customerToCollect = salesOrderDetails.getCustomerToCollect();
    boolean transmittedToLCB = salesOrderDetails.getTransmittedToLCB();
    boolean receivedByLCB = salesOrderDetails.getReceivedByLCB();
    
    // the parent is notified through its salesOrderSaved method, looked up by reflection
    try {
      Class[] parameterTypes = new Class[] {Integer.class, Long.class, String.class, String.class, String.class, String.class, Boolean.class, Boolean.class, Boolean.class};
      Object[] arguments = new Object[] {new Integer(rowID), new Long(salesOrderID), salesOrderNumber, orderPlacedDate, warehouse, customer, new Boolean(customerToCollect), new Boolean(transmittedToLCB), new Boolean(receivedByLCB)};
      Method salesOrderSavedMethod = parent.getClass().getMethod("salesOrderSaved", parameterTypes);
      salesOrderSavedMethod.invoke(parent, arguments);
    } catch (NoSuchMethodException ex) {
      throw new Exception("No salesOrderSaved method found");
    } catch (IllegalAccessException ex) {
      throw new Exception("The salesOrderSaved method could not be accessed");
    } catch (InvocationTargetException ex) {
      throw (Exception) ex.getCause();
    }
  }
  
  /**
   * Sends the same values as salesOrderSaved but without a row id, since the parent supplies one.
   * The parent's method must return a non-null Integer, because the result is cast and unboxed.
   */
  public int salesOrderAdded() throws Exception {

    String salesOrderNumber = salesOrderDetails.getSalesOrderNumber();
    String orderPlacedDate = salesOrderDetails.getOrderPlacedDate();
    String warehouse = salesOrderDetails.getWarehouse();
    String customer = salesOrderDetails.getCustomer();
    boolean customerToCollect = salesOrderDetails.getCustomerToCollect();
    boolean transmittedToLCB = salesOrderDetails.getTransmittedToLCB();
    boolean receivedByLCB = salesOrderDetails.getReceivedByLCB();
    
    // the parent returns the row id of the newly added order
    try {
      Class[] parameterTypes = new Class[] {Long.class, String.class, String.class, String.class, String.class, Boolean.class, Boolean.class, Boolean.class};
      Object[] arguments = new Object[] {new Long(salesOrderID), salesOrderNumber, orderPlacedDate, warehouse, customer, new Boolean(customerToCollect), new Boolean(transmittedToLCB), new Boolean(receivedByLCB)};
      Method salesOrderAddedMethod = parent.getClass().getMethod("salesOrderAdded", parameterTypes);
      Integer rowId = (Integer) salesOrderAddedMethod.invoke(parent, arguments);
      
      return rowId.intValue();
    } catch (NoSuchMethodException ex) {
      throw new Exception("No salesOrderAdded method found");
    } catch (IllegalAccessException ex) {
      throw new Exception("The salesOrderAdded method could not be accessed");
    } catch (InvocationTargetException ex) {
      throw (Exception) ex.getCause();
    }
  }
  
  /**
   * The null arrays make getMethod look up a method with no parameters and make invoke pass no
   * arguments. Failures are only printed, so closing goes ahead even if the parent lacks this
   * method.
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
   * Passes this object and the current rowID to the parent's previousRecord. Lookup and access
   * errors propagate unchanged, while exceptions from the parent's own code are unwrapped.
   */
  public void previousRecord() throws Exception {
    try {
      Class[] parameterTypes = new Class[] {SalesOrderDetails.class, Integer.class};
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
   * Follows the same pattern as previousRecord, calling the parent's nextRecord with this object
   * and the current rowID.
   */
  public void nextRecord() throws Exception {
    try {
      Class[] parameterTypes = new Class[] {SalesOrderDetails.class, Integer.class};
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
