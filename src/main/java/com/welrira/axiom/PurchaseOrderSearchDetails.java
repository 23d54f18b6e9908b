/*
 * A search window for purchase orders: the PurchaseOrderSearch panel gathers the criteria, and Ok
 * or Enter sends its where clause to the parent object and then closes the window. The constructor
 * builds the frame and the panel, binds Enter, lays out the buttons and starts with empty
 * criteria. show() reloads the panel's dropdowns each time before showing the frame. Cancel closes
 * without searching. Clear empties the criteria and leaves the window open.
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

/**
 * Search-criteria window for purchase orders. Ok passes the where clause to the parent's public
 * purchaseOrderSearch(String) method by reflection, so the parent can be any object that declares
 * that method.
 */
public class PurchaseOrderSearchDetails {
   private Object parent;

   private JFrame dialog;

   private JButton okay = new JButton("Ok");

   private JButton cancel = new JButton("Cancel");

   private JButton clear = new JButton("Clear");

   /**
    * Holds the criteria; a null where clause from it means nothing was entered, and okayAction
    * asks before searching everything.
    */
   private PurchaseOrderSearch purchaseOrderSearchDetails;

   public PurchaseOrderSearchDetails(Object parent) {
      this.parent = parent;

      // The frame is made first so that the search panel's messages have an owner.
      dialog = new JFrame("Find Purchase Orders");
      purchaseOrderSearchDetails = new PurchaseOrderSearch(this, dialog);

      purchaseOrderSearchDetails.addKeyListener(new KeyAdapter() {
         public void keyTyped(KeyEvent ke) {
            // Enter typed in the panel does what Ok does; consume() stops the key being handled
            // any further.
            if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
               ke.consume();
               okayAction();
            }
         }
      });

      init();
      createDialog();

      // Runs after init() and the layout, so the window always opens with empty criteria.
      purchaseOrderSearchDetails.clear();
   }

   public void show() {
      // The dropdowns are read on every show, not only once, so they list the data as it is when
      // the window opens.
      purchaseOrderSearchDetails.loadDropdowns();
      dialog.setVisible(true);
   }

   private void createDialog() {
      dialog.setIconImage(Params.iconImage);
      dialog.addWindowListener(new WindowAdapter() {
         public void windowOpened(WindowEvent e) {
            // The panel takes focus when the window opens, so typing and Enter reach it without a
            // click.
            purchaseOrderSearchDetails.requestFocus();
         }

         public void windowClosing(WindowEvent e) {

         }

         public void windowClosed(WindowEvent e) {

         }
      });

      okay.setMnemonic(KeyEvent.VK_O);
      okay.setPreferredSize(new Dimension(80, 25));
      okay.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            okayAction();
         }
      });

      cancel.setMnemonic(KeyEvent.VK_C);
      cancel.setPreferredSize(new Dimension(80, 25));
      cancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            dialog.dispose();
         }
      });

      clear.setMnemonic(KeyEvent.VK_L);
      clear.setPreferredSize(new Dimension(80, 25));
      clear.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            purchaseOrderSearchDetails.clear();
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

      Box buttonBox = Box.createVerticalBox();
      buttonBox.add(okayPanel);
      buttonBox.add(Box.createVerticalStrut(2));
      buttonBox.add(cancelPanel);
      buttonBox.add(Box.createVerticalStrut(5));
      buttonBox.add(clearPanel);

      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BorderLayout());
      buttonPanel.add(buttonBox, BorderLayout.NORTH);

      JPanel controlPanel = new JPanel();
      controlPanel.setLayout(new BorderLayout(5, 5));
      controlPanel.add(buttonPanel, BorderLayout.NORTH);
      controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

      dialog.getContentPane().add(purchaseOrderSearchDetails, BorderLayout.CENTER);
      dialog.getContentPane().add(controlPanel, BorderLayout.EAST);

      // pack() comes first because the centring below needs the window's final size.
      dialog.pack();

      // Centre the window over the main application frame
      Point point = Params.frame.getLocation();
      int frameHeight = Params.frame.getHeight();
      int frameWidth = Params.frame.getWidth();
      int dialogHeight = dialog.getHeight();
      int dialogWidth = dialog.getWidth();
      // The offset is half the size difference. For example, a 1000x800 main frame and a 400x300
      // window give (500-200, 400-150) = (300, 250) from the frame's corner.
      int translateX = (frameWidth / 2) - (dialogWidth / 2);
      int translateY = (frameHeight / 2) - (dialogHeight / 2);
      point.translate(translateX, translateY);

      dialog.setLocation(point);
   }

   private void init() {
      purchaseOrderSearchDetails.init();
   }

   private void okayAction() {
      try {
         if (purchaseOrderSearchDetails.getWhereClause() == null) {
            int option = JOptionPane.showConfirmDialog(dialog,
                  "No search criteria has been specified, all purchase order records will be found.\nDo you want to continue?",
                  "No Search Criteria", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

            // No, or closing the question, returns with the window still open and the criteria
            // kept.
            if (option != JOptionPane.YES_OPTION) {
               return;
            }
         }

         purchaseOrderSearch();

         // The window closes only after the search returns without an exception. On failure the
         // message is shown and the criteria stay, so they can be corrected.
         dialog.dispose();
      } catch (Exception ex) {
         JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Looks up the parent's public purchaseOrderSearch(String) at each call. Lookup and access
    * failures become plain messages, and anything the parent's method throws reaches okayAction
    * unwrapped.
    */
   public void purchaseOrderSearch() throws Exception {
      // Calls the parent's purchaseOrderSearch(String) method by reflection
      try {
         Class[] parameterTypes = new Class[] { String.class };
         // The where clause is read again here rather than passed in, so it may be null when the
         // user chose to search without criteria.
         Object[] arguments = new Object[] { purchaseOrderSearchDetails.getWhereClause() };
         // getMethod finds only public methods, including inherited ones. Any other method ends in
         // the "No purchaseOrderSearch method found" message.
         Method purchaseOrderSearchMethod = parent.getClass().getMethod("purchaseOrderSearch", parameterTypes);
         purchaseOrderSearchMethod.invoke(parent, arguments);
      } catch (NoSuchMethodException e) {
         throw new Exception("No purchaseOrderSearch method found");
      } catch (IllegalAccessException e) {
         throw new Exception("The purchaseOrderSearch method could not be accessed");
      } catch (InvocationTargetException e) {
         throw (Exception) e.getCause();
      }
   }
}
