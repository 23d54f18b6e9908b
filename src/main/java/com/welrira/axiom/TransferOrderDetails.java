/*
 * Runs a frame that adds a new warehouse stock transfer or views an existing one, wrapping a
 * transfer-order panel with Ok and Cancel buttons. Saving delegates to the panel, commits the "db"
 * connection when it gets back a positive id, and rolls back on any failure. The parent object is
 * told the outcome by reflection: transferOrderSaved in view mode, and transferOrderAdded in add
 * mode, which returns the new row id. The parent is also reached through dialogClosed,
 * previousRecord and nextRecord. The checkModified flag makes the save-changes prompt and the
 * dialogClosed call happen only once, whichever of window closing, window closed or Cancel comes
 * first.
 */
package com.welrira.axiom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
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
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class TransferOrderDetails
{
   /**
    * mode_ADD sends a successful save to transferOrderAdded, and mode_VIEW sends it to
    * transferOrderSaved.
    */
   private final static byte mode_ADD  = 0;
   private final static byte mode_VIEW = 1;
   private Object            parent;
   private JFrame            dialog;
   private JButton           okay            = new JButton("Ok");
   private JButton           cancel          = new JButton("Cancel");
   private TransferOrder     transferOrderDetails;
   /**
    * Id returned by the panel's last save; it stays 0 until a save succeeds, and only a positive
    * value leads to commit and parent notification.
    */
   private long              transferOrderID = 0;
   /**
    * The parent's row for this order; 0 in add mode until actionSave stores the id that
    * transferOrderAdded returns.
    */
   private int               rowID=0;
   private byte              mode;
   /**
    * Cleared just before each dispose, because dispose fires windowClosed, which repeats the same
    * check and would otherwise prompt and notify the parent a second time.
    */
   private boolean           checkModified   = true;

   public TransferOrderDetails(Object parent)
   {
      this.parent = parent;
   }

   public void add()
   {
      // add always builds a fresh frame and panel, and resets ids and mode so no earlier record's
      // values carry over.
      rowID = 0;
      transferOrderID = 0;
      mode=mode_ADD;
      checkModified = true;
      
      createDialog();
      transferOrderDetails.clear();
      transferOrderDetails.add();
      dialog.setVisible(true);
   }

   public void find(int rowID,long transferOrderID,boolean enablePrevious,boolean enableNext) throws Exception
   {
      this.rowID = rowID;
      this.transferOrderID = transferOrderID;
      mode=mode_VIEW;
      checkModified = true;

      // find reuses the existing frame and panel when there is one, so stepping between records
      // keeps one window.
      if(dialog==null)
      {
         createDialog();
      }
      transferOrderDetails.find(this.transferOrderID,enablePrevious,enableNext);
      dialog.setVisible(true);
   }

   private void createDialog()
   {
      dialog = new JFrame("Warehouse Stock Transfer Details");
      // The buttons are recreated on each build so that listeners attached for an earlier frame
      // are not stacked on the new ones.
      okay = new JButton("Ok");
      cancel = new JButton("Cancel");
      dialog.setIconImage(Params.iconImage);
      // With DO_NOTHING_ON_CLOSE the window button only triggers windowClosing, which decides
      // whether to save, discard or close.
      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

      // The panel must exist before init and before the listeners below, all of which call into
      // it.
      transferOrderDetails = new TransferOrder(this,dialog,true);

      init();

      dialog.addWindowListener(new WindowAdapter()
      {
         public void windowOpened(WindowEvent e)
         {
            transferOrderDetails.requestFocus();
         }

         public void windowClosing(WindowEvent e)
         {
            if(checkModified)
            {
               if(modified())
               {
                  int returnValue = JOptionPane.showConfirmDialog(dialog,"Do you want to save the changes made","Save Changes",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);

                  // Yes runs okayAction, which disposes the frame only after a successful save; if
                  // its prompts or the save stop it, the frame stays open.
                  if(returnValue==JOptionPane.YES_OPTION)
                     okayAction();
                  else
                  {
                     try
                     {
                        // Rollback failures are ignored so that discarding changes always goes on
                        // to close the frame.
                        DatabaseManager.rollback("db");
                     }
                     catch (Exception ex){}
                     checkModified=false;
                     dialog.dispose();
                     dialogClosed();
                  }
               }
               else
               {
                  checkModified=false;
                  dialog.dispose();
                  dialogClosed();
               }
            }
         }
         
         // Same decision as windowClosing, reached when the frame is disposed; after any of the
         // close paths has cleared checkModified it does nothing.
         public void windowClosed(WindowEvent e)
         {
            if(checkModified)
            {
               if(modified())
               {
                  int returnValue = JOptionPane.showConfirmDialog(dialog,"Do you want to save the changes made","Save Changes",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);

                  if(returnValue==JOptionPane.YES_OPTION)
                     okayAction();
                  else
                  {
                     try
                     {
                        DatabaseManager.rollback("db");
                     }
                     catch (Exception ex){}
                     checkModified=false;
                     dialog.dispose();
                     dialogClosed();
                  }
               }
               else
               {
                  checkModified=false;
                  dialog.dispose();
                  dialogClosed();
               }
            }
         }
      });

      okay.setMnemonic(KeyEvent.VK_O);
      okay.setPreferredSize(new Dimension(80,25));
      okay.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            okayAction();
         }
      });

      cancel.setMnemonic(KeyEvent.VK_C);
      cancel.setPreferredSize(new Dimension(80, 25));
      cancel.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            // Cancel follows the same save, discard or close rules as the window button, and does
            // nothing once checkModified is false.
            if(checkModified)
            {
               if(modified())
               {
                  int returnValue = JOptionPane.showConfirmDialog(dialog,"Do you want to save the changes made","Save Changes",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);

                  if(returnValue==JOptionPane.YES_OPTION)
                  {
                     okayAction();
                  }
                  else
                  {
                     try
                     {
                        DatabaseManager.rollback("db");
                     }
                     catch (Exception ex){}
                     checkModified=false;
                     dialog.dispose();
                     dialogClosed();
                  }
               }
               else
               {
                  checkModified=false;
                  dialog.dispose();
                  dialogClosed();
               }
            }
         }
      });

      JPanel okayPanel = new JPanel();
      okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0, 0));
      okayPanel.add(okay);
      
      JPanel cancelPanel = new JPanel();
      cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0, 0));
      cancelPanel.add(cancel);
      
      // Ok sits above Cancel with a 2-pixel gap, pinned to the top of the right-hand column by the
      // BorderLayout.NORTH placements below.
      Box buttonBox = Box.createVerticalBox();
      
      buttonBox.add(okayPanel);
      buttonBox.add(Box.createVerticalStrut(2));
      buttonBox.add(cancelPanel);
      
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BorderLayout());
      buttonPanel.add(buttonBox,BorderLayout.NORTH);
      
      JPanel controlPanel=new JPanel();
      controlPanel.setLayout(new BorderLayout(5,5));
      controlPanel.add(buttonPanel,BorderLayout.NORTH);
      controlPanel.setBorder(new EmptyBorder(5,5,5,5));
      
      dialog.getContentPane().add(transferOrderDetails, BorderLayout.CENTER);
      dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
      dialog.pack();

      // Place the dialog at the centre of the frame
      Point point   = Params.frame.getLocation();
      int   frameHt = Params.frame.getHeight();
      int   frameWt = Params.frame.getWidth();
      int   dlgHt   = dialog.getHeight();
      int   dlgWt   = dialog.getWidth();
      // Centres over the main frame with integer halves: a 1000-wide frame and a 500-wide dialog
      // give xDiff 250.
      int   xDiff   = ((frameWt / 2) - (dlgWt / 2));
      int   yDiff   = ((frameHt / 2) - (dlgHt / 2));

      point.translate(xDiff, yDiff);
      dialog.setLocation(point);
   }

   private void init()
   {
      transferOrderDetails.init();
   }

   private boolean modified()
   {
      boolean modifiedFlag=false;
      
      // The wrapper has no edits of its own, so it reports whatever the panel reports.
      if(transferOrderDetails.modified())
         modifiedFlag=true;
      
      return(modifiedFlag);
   }

   private void okayAction()
   {
      // A Yes answer returns so the user can type the missing invoice number; No carries on
      // without it.
      if(transferOrderDetails.getInvoiceNumber().equals(""))
      {
         int returnValue = JOptionPane.showConfirmDialog(dialog,"No invoice number has been entered, do you want to enter an invoice number?","Invoice Number Missing",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
         
         if(returnValue==JOptionPane.YES_OPTION)
            return;
      }
      
      if(transferOrderDetails.getDeliveryReportDate().equals(""))
      {
         // The delivery/report date gets the same treatment: Yes returns for entry, and No
         // continues.
         int returnValue = JOptionPane.showConfirmDialog(dialog,"No delivery/report date has been entered, do you want to enter a delivery/report date?","Delivery/Report Date Missing",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
         
         if(returnValue==JOptionPane.YES_OPTION)
            return;
      }
      
      try
      {
         // When the panel's product check is true, the user confirms bottle numbers; only an
         // explicit No stops the save, and closing the prompt continues.
         if(transferOrderDetails.checkProducts())
         {
            int returnValue = JOptionPane.showConfirmDialog(dialog,"Have you specified bottle numbers?","Bottle Numbers",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
            
            if(returnValue==JOptionPane.NO_OPTION)
               return;
         }
         
         save();
         // A non-positive id from save leaves the frame open with no message and no parent
         // notification.
         if(transferOrderID>0)
         {
            if(mode==mode_VIEW)
            {
               transferOrderSaved();
            }
            else if(mode==mode_ADD)
            {
               transferOrderAdded();
            }
            dialog.dispose();
         }
      }
      catch (Exception ex)
      {
         JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }
   
   /**
    * Saves without closing the frame; in add mode the first successful save stores the parent's
    * new row id and switches to view mode, so later saves go through transferOrderSaved.
    */
   public void actionSave() throws Exception
   {
      try
      {
         save();
         
         if(transferOrderID>0)
         {
            if(mode==mode_VIEW)
            {
               transferOrderSaved();
            }
            else if(mode==mode_ADD)
            {
               rowID=transferOrderAdded();
               mode=mode_VIEW;
            }
         }
      }
      catch (Exception ex)
      {
         // Exceptions pass to the caller unchanged; save has already rolled back by this point.
         throw ex;
      }
   }

   private void save() throws Exception
   {
      try
      {
         // The commit happens only when the panel returns a positive id; any other value leaves
         // the transaction neither committed nor rolled back.
         transferOrderID=transferOrderDetails.save();
         if(transferOrderID>0)
         {
            DatabaseManager.commit("db");
         }
      }
      catch (SQLException ex)
      {
         try
         {
            DatabaseManager.rollback("db");
         }
         catch(Exception e){}
         // SQL failures are rethrown as a plain Exception whose message carries the SQL state in
         // brackets and the vendor error code, as in "message [state] Database error code:n".
         throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }
      catch (Exception ex)
      {
         try
         {
            DatabaseManager.rollback("db");
         }
         catch(Exception e){}
         throw ex;
      }
   }

   /**
    * Gathers the panel's header fields and passes them, with rowID and transferOrderID, to the
    * parent's public transferOrderSaved.
    */
   public void transferOrderSaved() throws Exception
   {
      String   transferOrderNumber=transferOrderDetails.getTransferOrderNumber();
      String   orderPlacedDate=transferOrderDetails.getOrderPlacedDate();
      String   oldWarehouse=transferOrderDetails.getOldWarehouse();
      String   newWarehouse=transferOrderDetails.getNewWarehouse();
      boolean  transmittedToLCB=transferOrderDetails.getTransmittedToLCB();
      String   landedAtWarehouseDate=transferOrderDetails.getLandedAtWarehouseDate();
      
      try
      {
         // getMethod matches these exact wrapper types, so the parent must declare Integer, Long
         // and Boolean parameters, not int, long or boolean.
         Class[] parameterTypes = new Class[] {Integer.class, Long.class, String.class, String.class, String.class, String.class, Boolean.class, String.class};
         Object[] arguments     = new Object[]{new Integer(rowID), new Long(transferOrderID), transferOrderNumber, orderPlacedDate, oldWarehouse, newWarehouse, new Boolean(transmittedToLCB), landedAtWarehouseDate};
         Method   transferOrderSavedMethod;

         transferOrderSavedMethod = parent.getClass().getMethod("transferOrderSaved",parameterTypes);
         transferOrderSavedMethod.invoke(parent,arguments);
      }
      catch (NoSuchMethodException e)
      {      
         throw new Exception("No transferOrderSaved method found");
      }
      catch (IllegalAccessException e)
      {
         throw new Exception("The transferOrderSaved method could not be accessed");
      }
      catch(InvocationTargetException e)
      {
         throw(Exception)e.getCause();
      }
   }
   
   /**
    * Like transferOrderSaved but without rowID; the parent's return value is cast to Integer and
    * unboxed as the row id of the new record.
    */
   public int transferOrderAdded() throws Exception
   {
      String   transferOrderNumber=transferOrderDetails.getTransferOrderNumber();
      String   orderPlacedDate=transferOrderDetails.getOrderPlacedDate();
      String   oldWarehouse=transferOrderDetails.getOldWarehouse();
      String   newWarehouse=transferOrderDetails.getNewWarehouse();
      boolean  transmittedToLCB=transferOrderDetails.getTransmittedToLCB();
      String   landedAtWarehouseDate=transferOrderDetails.getLandedAtWarehouseDate();
      
      try
      {
         Class[] parameterTypes = new Class[] {Long.class, String.class, String.class, String.class, String.class, Boolean.class, String.class};
         Object[] arguments     = new Object[]{new Long(transferOrderID), transferOrderNumber, orderPlacedDate, oldWarehouse, newWarehouse, new Boolean(transmittedToLCB), landedAtWarehouseDate};
         Method   transferOrderAddedMethod;

         transferOrderAddedMethod = parent.getClass().getMethod("transferOrderAdded",parameterTypes);
         Integer rowId = (Integer)transferOrderAddedMethod.invoke(parent,arguments);
         
         return(rowId.intValue());
      }
      catch (NoSuchMethodException e)
      {      
         throw new Exception("No transferOrderAdded method found");
      }
      catch (IllegalAccessException e)
      {
         throw new Exception("The transferOrderAdded method could not be accessed");
      }
      catch(InvocationTargetException e)
      {
         throw(Exception)e.getCause();
      }
   }
   
   private void dialogClosed()
   {
      try
      {
         // Null type and argument arrays make getMethod and invoke target a public no-argument
         // dialogClosed.
         Class[] parameterTypes = null;
         Object[] arguments     = null;
         Method   dialogClosedMethod;

         dialogClosedMethod = parent.getClass().getMethod("dialogClosed",parameterTypes);
         dialogClosedMethod.invoke(parent,arguments);
      }
      catch (NoSuchMethodException e)
      {
         // Lookup or invocation failures are only printed, so a parent without dialogClosed does
         // not stop the frame from closing.
         e.printStackTrace();
      }
      catch (IllegalAccessException e)
      {
         e.printStackTrace();
      }
      catch (InvocationTargetException e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Hands this instance and the current rowID to the parent's public
    * previousRecord(TransferOrderDetails, Integer).
    */
   public void previousRecord() throws Exception
   {
      try
      {
         Class[]  parameterTypes = new Class[] { TransferOrderDetails.class, Integer.class };
         Object[] arguments = new Object[] { this, new Integer(rowID) };
         Method   previousRecordMethod;

         previousRecordMethod = parent.getClass().getMethod("previousRecord", parameterTypes);
         previousRecordMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException e)
      {
         // Reflection failures are rethrown as they are, unlike the wrapped messages in
         // transferOrderSaved.
         throw e;
      }
      catch (IllegalAccessException e)
      {
         throw e;
      }
      catch(InvocationTargetException e)
      {
         throw(Exception)e.getCause();
      }
   }
   
   /**
    * Mirrors previousRecord, calling the parent's public nextRecord with this instance and rowID.
    */
   public void nextRecord() throws Exception
   {
      try
      {
         Class[] parameterTypes = new Class[] { TransferOrderDetails.class, Integer.class };
         Object[] arguments     = new Object[] { this, new Integer(rowID) };
         Method   nextRecordMethod;

         nextRecordMethod = parent.getClass().getMethod("nextRecord", parameterTypes);
         nextRecordMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException e)
      {
         throw e;
      }
      catch (IllegalAccessException e)
      {
         throw e;
      }
      catch (InvocationTargetException e)
      {
         // Unwraps the parent's own exception so callers see its message rather than the
         // reflection wrapper.
         throw(Exception)e.getCause();
      }
   }
}
