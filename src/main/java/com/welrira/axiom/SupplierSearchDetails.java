/*
 * Shows a search-criteria panel in its own frame, with Ok, Cancel and Clear buttons down the right
 * edge, centred over the main application frame. Ok, or Enter typed in the panel, reads the
 * panel's where clause and asks for confirmation when it is null. It then reflectively calls a
 * public supplierSearch(String) on the parent object and disposes the frame. The constructor
 * builds everything once, and show() reloads the panel's dropdowns before each display.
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

public class SupplierSearchDetails
{
   /**
    * Any object works, but its runtime class must declare a public supplierSearch(String), or the
    * Ok action reports an error.
    */
   private Object         parent;
   private JFrame         dialog;
   private JButton        okay   = new JButton("Ok");
   private JButton        cancel = new JButton("Cancel");
   private JButton        clear  = new JButton("Clear");
   /**
    * Criteria panel that fills the frame's centre; its where clause is read twice on Ok, once to
    * test for null and once as the search argument.
    */
   private SupplierSearch supplierSearchDetails;

   public SupplierSearchDetails(Object parent)
   {
      this.parent = parent;
      supplierSearchDetails = new SupplierSearch(this, dialog);

      // Enter typed while the panel has focus is consumed and handled like Ok; windowOpened
      // requests that focus each time the frame opens.
      supplierSearchDetails.addKeyListener(new KeyAdapter()
      {
         public void keyTyped(KeyEvent ke)
         {
            if (ke.getKeyChar() == '\n')
            {
               ke.consume();
               okayAction();
            }
         }
      });
      // The panel is initialised before the frame is built and cleared last, so the frame opens
      // with empty criteria.
      init();
      createDialog();
      supplierSearchDetails.clear();
   }

   public void show()
   {
      // Dropdowns are reloaded on every show, so reopening the same instance picks up current
      // data.
      supplierSearchDetails.loadDropdowns();
      dialog.setVisible(true);
   }

   private void createDialog()
   {
      dialog = new JFrame("Find Supplier(s)");
      dialog.setIconImage(Params.iconImage);
      // The closing handlers are empty, so the window button falls back to JFrame's default of
      // hiding the frame rather than disposing it.
      dialog.addWindowListener(new WindowAdapter()
      {
         public void windowOpened(WindowEvent e)
         {
            supplierSearchDetails.requestFocus();
         }

         public void windowClosing(WindowEvent e)
         {}

         public void windowClosed(WindowEvent e)
         {}
      });

      okay.setMnemonic(KeyEvent.VK_O);
      okay.setPreferredSize(new Dimension(80, 25));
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
            dialog.dispose();
         }
      });

      clear.setMnemonic(KeyEvent.VK_L);
      clear.setPreferredSize(new Dimension(80, 25));
      clear.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            supplierSearchDetails.clear();
         }
      });

      // Each button sits in its own zero-gap FlowLayout panel so that its 80x25 preferred size is
      // kept inside the vertical Box.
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
      // Placing the box at NORTH keeps the buttons at the top of the column instead of spreading
      // them over the panel's height.
      buttonPanel.add(buttonBox, BorderLayout.NORTH);

      JPanel controlPanel = new JPanel();
      controlPanel.setLayout(new BorderLayout(5, 5));
      controlPanel.add(buttonPanel, BorderLayout.NORTH);
      controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

      dialog.getContentPane().add(supplierSearchDetails, BorderLayout.CENTER);
      dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
      dialog.pack();

      // Place the dialog at the centre of the frame
      Point point   = Params.frame.getLocation();
      int   frameHt = Params.frame.getHeight();
      int   frameWt = Params.frame.getWidth();
      int   dlgHt   = dialog.getHeight();
      int   dlgWt   = dialog.getWidth();
      // Integer halves: a frame at (100,50) of 800x600 and a dialog of 400x300 give offsets 200
      // and 150, so the dialog goes to (300,200); a dialog larger than the frame gets negative
      // offsets.
      int   xDiff   = ((frameWt / 2) - (dlgWt / 2));
      int   yDiff   = ((frameHt / 2) - (dlgHt / 2));

      point.translate(xDiff, yDiff);
      dialog.setLocation(point);
   }

   private void init()
   {
      supplierSearchDetails.init();
   }

   private void okayAction()
   {
      try
      {
         // A null where clause means no criteria were entered; only Yes runs the search.
         if (supplierSearchDetails.getWhereClause() == null)
         {
            int returnValue = JOptionPane.showConfirmDialog(dialog, "No search criteria has been specified, all supplier records will be found.\nDo you want to continue?", "No Search Criteria", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

            // A No answer, or closing the prompt, leaves the frame open for criteria to be
            // entered.
            if (returnValue != JOptionPane.YES_OPTION)
            {
               return;
            }
         }

         // The frame is disposed only after the search returns; any exception skips the dispose
         // and is shown in an error box over the frame.
         supplierSearch();
         dialog.dispose();
      }
      catch (Exception ex)
      {
         JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Looks up the parent's public supplierSearch method by reflection and invokes it with the
    * current where clause, which may be null.
    */
   public void supplierSearch() throws Exception
   {
      try
      {
         Class[]  parameterTypes = new Class[] { String.class };
         Object[] arguments      = new Object[] { supplierSearchDetails.getWhereClause() };
         Method   supplierSearchMethod;

         // getMethod finds only public methods, declared or inherited, whose single parameter type
         // is exactly String.
         supplierSearchMethod = parent.getClass().getMethod("supplierSearch", parameterTypes);
         supplierSearchMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException e)
      {
         throw new Exception("No supplierSearch method found");
      }
      catch (IllegalAccessException e)
      {
         throw new Exception("The supplierSearch method could not be accessed");
      }
      catch (InvocationTargetException e)
      {
         // The exception thrown inside the parent's method is unwrapped so that its own message
         // reaches the error box in okayAction.
         throw (Exception) e.getCause();
      }
   }
}
