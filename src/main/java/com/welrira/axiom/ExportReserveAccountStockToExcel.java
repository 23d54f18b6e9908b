/*
 * Shows a non-modal dialog that exports reserve-account stock lines to an .xlsx workbook and then
 * opens the file. The constructor loads four lookup lists from the database into parallel ID/name
 * vectors that back the combo boxes, then builds and shows the dialog. Picking a brand reloads the
 * categories restricted to that brand, and showProduct fills the product list. Start creates a
 * WriteFileThread, which captures the current filters as a where clause, counts the matching
 * transfer-order item rows, and then walks them in warehouse order, writing one block per
 * warehouse with a SUM total plus a final report total, while posting progress to the event
 * thread. Cancel, or closing the window, clears the thread's run flag; on success the dialog is
 * disposed and the file is opened.
 */
package com.welrira.axiom;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * The dialog is built and made visible inside the constructor, so creating an instance is all a
 * caller does to show it.
 */
public class ExportReserveAccountStockToExcel
 {
   /**
    * Created in createDialog; the worker thread disposes it through exportCompleted once it
    * finishes, and the Cancel button disposes it directly.
    */
   private com.welrira.utils.EscapeDialog dialog;

   /**
    * Filled by getWarehouses with only the warehouses flagged ReserveAccount = 'T'. The list
    * starts with a blank entry, so index 0 means no warehouse filter.
    */
   private com.welrira.textfields.AutoCompleteComboBox warehouseParam = 
                                      new com.welrira.textfields.AutoCompleteComboBox(new java.util.Vector());
   /**
    * Filled by getReserveParentWarehouses with every warehouse, whatever its flag. Its blank entry
    * at index 0 also means no filter.
    */
   private com.welrira.textfields.AutoCompleteComboBox reserveParentWarehouseParam = 
                                      new com.welrira.textfields.AutoCompleteComboBox(new java.util.Vector());
   /**
    * Changing the selection here reloads productCategoryParam, through both listeners registered
    * in createDialog.
    */
   private com.welrira.textfields.AutoCompleteComboBox brandParam = 
                                      new com.welrira.textfields.AutoCompleteComboBox(new java.util.Vector());
   private com.welrira.textfields.AutoCompleteComboBox productCategoryParam = 
                                      new com.welrira.textfields.AutoCompleteComboBox(new java.util.Vector());
   /**
    * Holds the product names shown in productsParam. Entry i always belongs to productIDs entry i,
    * so showProduct and deleteProduct change both together.
    */
   private javax.swing.DefaultListModel productsParamModel = new javax.swing.DefaultListModel();
   private javax.swing.JList productsParam = new javax.swing.JList(productsParamModel);     
   private javax.swing.JButton addProduct = new javax.swing.JButton(com.welrira.axiom.Images.addIcon);
   private javax.swing.JButton deleteProduct = new javax.swing.JButton(com.welrira.axiom.Images.deleteIcon);
   /**
    * Product IDs parallel to productsParamModel. A non-empty vector becomes an "in (...)" filter
    * when WriteFileThread is constructed.
    */
   private java.util.Vector<Long> productIDs = new java.util.Vector<Long>();
   /**
    * Read by the worker for each written row. When ticked, it adds a "Rent Paid To Date" column,
    * filled per stock item by Params.getReserveCustomerRent.
    */
   private javax.swing.JCheckBox includeRent = new javax.swing.JCheckBox(" Include rent", false);

   private javax.swing.JButton start = new javax.swing.JButton("Start");
   private javax.swing.JButton cancel = new javax.swing.JButton("Cancel");
   private javax.swing.JProgressBar progressBar;
   private javax.swing.JLabel progressLabel;
   
   /**
    * The denominator of the progress percentage. WriteFileThread.init sets it from a count(*) over
    * the same joins and where clause that the export uses.
    */
   private int numberOfRecords = 0;
   /**
    * Incremented by the worker for each row it reads, including zero-quantity rows that are not
    * written, so the bar reaches the count found by init.
    */
   private int recordCount = 0;

   /**
    * Parallel lookup vectors: index i of the IDs matches index i of the names. Index 0 is always
    * the pair (0, ""), which the combo box shows as its blank entry.
    */
   private java.util.Vector<Integer> warehouseIDs = new java.util.Vector<Integer>();
   private java.util.Vector<String> warehouseNames = new java.util.Vector<String>();
   
   private java.util.Vector<Integer> reserveParentWarehouseIDs = new java.util.Vector<Integer>();
   private java.util.Vector<String> reserveParentWarehouseNames = new java.util.Vector<String>();

   private java.util.Vector<Integer> brandIDs = new java.util.Vector<Integer>();
   private java.util.Vector<String> brandNames = new java.util.Vector<String>();
  
   private java.util.Vector<Integer> productCategoryIDs = new java.util.Vector<Integer>();
   private java.util.Vector<String> productCategoryNames = new java.util.Vector<String>();

   /**
    * The brand index for which the category list was last built. It starts at 0, the blank entry,
    * and lets the brand listeners skip reloads when the selection has not changed.
    */
   private int currentBrandIndex = 0;
  
   /**
    * Kept so that addProduct can close a chooser that is still open before it opens a new one.
    */
   private ChooseProduct chooseProduct;
  
   /**
    * Null until Start is first pressed. It is then replaced on each Start that is not ignored, and
    * the cancel paths act only on the latest thread.
    */
   private WriteFileThread writeFileThread = null;
   /**
    * Set by createFile before the workbook is built, and read by exportCompleted to open the
    * written file.
    */
   private java.io.File exportFile = null;
  
   public ExportReserveAccountStockToExcel() 
   {
     // The four loads run in order. If one throws, the rest are skipped and their combo boxes keep
     // the empty vectors they were built with, but the dialog is still created below.
     try
      {
        getWarehouses();
        getReserveParentWarehouses();
        getBrands();
        getProductCategories();
      }
      catch(Exception ex)
      {
        javax.swing.JOptionPane.showMessageDialog(com.welrira.axiom.Params.frame, ex.getMessage(), 
                          "Error", javax.swing.JOptionPane.ERROR_MESSAGE);    
      }
     // Runs outside the try, so the dialog appears even after a load error has been reported.
     createDialog();
   }

   private void createDialog()
   {
     // The last argument false makes the dialog non-modal, so the constructor returns once it is
     // shown, while the export can run alongside the main frame.
     dialog = new com.welrira.utils.EscapeDialog(com.welrira.axiom.Params.frame, "Reserve Account Stock", 
                                                false);
     dialog.addWindowListener(new java.awt.event.WindowAdapter() 
                              {
                                public void windowOpened(java.awt.event.WindowEvent e) 
                                { 
                                  
                                } 
                                public void windowClosing(java.awt.event.WindowEvent e) 
                                {
                                  // Both closing and closed clear the worker's run flag. Whichever
                                  // event comes first stops the export at its next written row.
                                  if(writeFileThread != null)
                                    writeFileThread.cancel();
                                } 
                                public void windowClosed(java.awt.event.WindowEvent e) 
                                {
                                  if(writeFileThread != null)
                                    writeFileThread.cancel();
                                } 
                              });
     warehouseParam.setEditable(true);
     warehouseParam.setBackground(Color.white);
     warehouseParam.setStrict(true);

     reserveParentWarehouseParam.setEditable(true);
     reserveParentWarehouseParam.setBackground(Color.white);
     reserveParentWarehouseParam.setStrict(true);

     brandParam.setEditable(true);
     brandParam.setBackground(Color.white);
     brandParam.setStrict(true);
     brandParam.addActionListener(new java.awt.event.ActionListener() 
                                   {
                                     public void actionPerformed(java.awt.event.ActionEvent ae) 
                                     {
                           	          // Both the action listener and the item listener can fire
                           	          // for one brand change. The first updates currentBrandIndex,
                           	          // so the second finds the indices equal and does nothing.
                           	          if(brandParam.getSelectedIndex() != currentBrandIndex)
                           	           {
                                         currentBrandIndex = brandParam.getSelectedIndex();
                           		           // The category text is read before getProductCategories
                           		           // replaces the list. This lets the user's choice be
                           		           // restored when it still appears under the new brand.
                           		           String currProductCategory = (String) productCategoryParam.getSelectedItem();
                              	        try
                              	        {
                                          getProductCategories();
                                        }
                                        catch(Exception ex)
                                        {
                                          javax.swing.JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", 
                                                                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                                        }
                           		          // A null or blank category, such as the blank entry at
                           		          // index 0, is not re-selected, and the category box is
                           		          // left as the reload set it.
                           		          if(currProductCategory != null && !currProductCategory.equals(""))
                           			          productCategoryParam.setSelectedItem(currProductCategory);
     	                               }
                                    }
                                  });
     // Same reload as the action listener above, acting only on SELECTED events so that the paired
     // DESELECTED event for the old item is ignored.
     brandParam.addItemListener(new java.awt.event.ItemListener() 
                                {
                                  public void itemStateChanged(java.awt.event.ItemEvent ie) 
                                  {
                                    if(ie.getStateChange() == java.awt.event.ItemEvent.SELECTED)
                                    {
                         	             if(brandParam.getSelectedIndex() != currentBrandIndex)
                         	              {
                                          currentBrandIndex = brandParam.getSelectedIndex();
                         		            String currProductCategory = (String) productCategoryParam.getSelectedItem();
                            	         try
                            	         {
                                           getProductCategories();
                                         }
                                         catch(Exception ex)
                                         {
                                           javax.swing.JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", 
                                                                               javax.swing.JOptionPane.ERROR_MESSAGE);
                                         }
                         		           if(currProductCategory != null && !currProductCategory.equals(""))
                         			           productCategoryParam.setSelectedItem(currProductCategory);
                   	                    }
                                     }
                                   }
                                 });
       
      productCategoryParam.setEditable(true);
      productCategoryParam.setBackground(Color.white);
      productCategoryParam.setStrict(true);

      javax.swing.JScrollPane productsPane = new javax.swing.JScrollPane(productsParam);
      productsPane.setPreferredSize(new java.awt.Dimension(500, 100));
      addProduct.setPreferredSize(new java.awt.Dimension(22, 22));
      addProduct.setToolTipText("Add a product");
      // Opens the product chooser with the current brand and category as filters; see addProduct.
      addProduct.addActionListener(new java.awt.event.ActionListener() 
                                   {
                                     public void actionPerformed(java.awt.event.ActionEvent ae) 
                                     {
    	                                addProduct();
                                     }
                                   });
      deleteProduct.setPreferredSize(new java.awt.Dimension(22, 22));
      deleteProduct.setToolTipText("Delete a product");
      // Removes every product selected in the list together with its ID; see deleteProduct.
      deleteProduct.addActionListener(new java.awt.event.ActionListener() 
                                      {
                                        public void actionPerformed(java.awt.event.ActionEvent ae) 
                                        {
      	                                  deleteProduct();
                                        }
                                        });

      // The range is 0 to 100, so setProgress passes a whole percentage straight to setValue.
      progressBar = new javax.swing.JProgressBar(javax.swing.JProgressBar.HORIZONTAL, 0, 100);
      progressBar.setPreferredSize(new java.awt.Dimension(650, 25));
      progressBar.setStringPainted(true);
      progressLabel = new javax.swing.JLabel(" ");
      progressLabel.setFont(progressLabel.getFont().deriveFont(java.awt.Font.PLAIN));
      progressLabel.setForeground(Color.black);

      start.setMnemonic('S');
      start.setPreferredSize(new java.awt.Dimension(80, 25));
      // Any exception from startExport is shown against the main frame. Errors inside the worker
      // thread are reported by its run method instead.
      start.addActionListener(new java.awt.event.ActionListener()
                              {
                                public void actionPerformed(java.awt.event.ActionEvent e)
                                {
                                  try
                      	           {
                                    startExport();
                                   }
                                  catch(Exception ex)
                      	           {
                                    javax.swing.JOptionPane.showMessageDialog(com.welrira.axiom.Params.frame, ex.getMessage(), 
                                                                       "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                                   }
                                }
                              });
      cancel.setMnemonic('C');
      cancel.setPreferredSize(new java.awt.Dimension(80, 25));
      cancel.addActionListener(new java.awt.event.ActionListener()
                               {
                                 public void actionPerformed(java.awt.event.ActionEvent e)
                                  {
                                    // Clears the worker's run flag before disposing the dialog. A
                                    // running export then stops at its next written row without
                                    // opening a file.
                                    if(writeFileThread != null)
                                      writeFileThread.cancel();
                                    dialog.dispose();
                                  }
                               });

     javax.swing.JPanel warehousePanel = new javax.swing.JPanel();
     warehousePanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
     warehousePanel.add(warehouseParam);
     
     javax.swing.JPanel reserveParentWarehousePanel = new javax.swing.JPanel();
     reserveParentWarehousePanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
     reserveParentWarehousePanel.add(reserveParentWarehouseParam);
     
     javax.swing.JPanel brandPanel = new javax.swing.JPanel();
     brandPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
     brandPanel.add(brandParam);

     javax.swing.JPanel productCategoryPanel = new javax.swing.JPanel();
     productCategoryPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
     productCategoryPanel.add(productCategoryParam);

     javax.swing.JPanel productControlButtonsPanel = new javax.swing.JPanel();
     productControlButtonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
     productControlButtonsPanel.add(addProduct);
     productControlButtonsPanel.add(deleteProduct);

     javax.swing.JPanel productControlPanel = new javax.swing.JPanel();
     productControlPanel.setLayout(new java.awt.BorderLayout(0, 0));
     productControlPanel.add(productControlButtonsPanel, java.awt.BorderLayout.NORTH); 

     javax.swing.JPanel productPanel = new javax.swing.JPanel();
     productPanel.setLayout(new java.awt.BorderLayout(0, 0));
     productPanel.add(productsPane, java.awt.BorderLayout.CENTER); 
     productPanel.add(productControlPanel, java.awt.BorderLayout.EAST); 

     javax.swing.JPanel labelsPanel = new javax.swing.JPanel();
     // Four rows with a 7-pixel gap, matching the four combo-box rows of fieldsPanel below, which
     // use a 3-pixel gap, so that each label lines up beside its field.
     labelsPanel.setLayout(new java.awt.GridLayout(4, 0, 0, 7));
     labelsPanel.add(new javax.swing.JLabel("Warehouse: "));
     labelsPanel.add(new javax.swing.JLabel("Parent warehouse: "));
     labelsPanel.add(new javax.swing.JLabel("Brand: "));
     labelsPanel.add(new javax.swing.JLabel("Category: "));
     labelsPanel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 0));
     
     javax.swing.JPanel fieldsPanel = new javax.swing.JPanel();
     fieldsPanel.setLayout(new java.awt.GridLayout(4, 0, 0, 3));
     fieldsPanel.add(warehousePanel);
     fieldsPanel.add(reserveParentWarehousePanel);
     fieldsPanel.add(brandPanel);
     fieldsPanel.add(productCategoryPanel);
   
     javax.swing.JPanel paramsPanel = new javax.swing.JPanel();
     paramsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
     paramsPanel.add(labelsPanel);
     paramsPanel.add(fieldsPanel);
   
     javax.swing.JPanel productsPanel = new javax.swing.JPanel();
     productsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
     productsPanel.add(new javax.swing.JLabel("Product(s):                 "));
     productsPanel.add(productPanel);

     javax.swing.JPanel includeRentPanel = new javax.swing.JPanel();
     includeRentPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
     includeRentPanel.add(includeRent);

     javax.swing.JPanel progressPanel = new javax.swing.JPanel();
     progressPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 5));
     progressPanel.add(progressBar);

     javax.swing.JPanel labelPanel = new javax.swing.JPanel();
     labelPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
     labelPanel.add(progressLabel);
  
     javax.swing.Box detailBox = javax.swing.Box.createVerticalBox(); 
     javax.swing.Box paramsBox = javax.swing.Box.createHorizontalBox(); 
     javax.swing.Box productsBox = javax.swing.Box.createHorizontalBox(); 
     javax.swing.Box includeRentBox = javax.swing.Box.createHorizontalBox(); 
     javax.swing.Box progressBox = javax.swing.Box.createHorizontalBox(); 
     javax.swing.Box labelBox = javax.swing.Box.createHorizontalBox(); 
	 
     paramsBox.add(paramsPanel);
     productsBox.add(productsPanel);
     includeRentBox.add(includeRentPanel);
     progressBox.add(progressPanel);
     labelBox.add(labelPanel);

     detailBox.add(javax.swing.Box.createVerticalStrut(10));
     detailBox.add(paramsBox);
     detailBox.add(javax.swing.Box.createVerticalStrut(5));
     detailBox.add(productsBox);
     detailBox.add(javax.swing.Box.createVerticalStrut(5));
     detailBox.add(includeRentBox);
     detailBox.add(javax.swing.Box.createVerticalStrut(10));
     detailBox.add(progressBox);
     detailBox.add(javax.swing.Box.createVerticalStrut(10));
     detailBox.add(labelBox);
    
     javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
     buttonPanel.setLayout(new java.awt.GridLayout(2, 0, 0, 10));
     buttonPanel.add(start);
     buttonPanel.add(cancel);

     javax.swing.JPanel dialogPanel = new javax.swing.JPanel();
     java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
     java.awt.GridBagConstraints constraints = new java.awt.GridBagConstraints();
     dialogPanel.setLayout(layout);
     // Both components use RELATIVE grid positions, so buttonPanel is placed to the right of
     // detailBox, and the NORTH anchor pins each to the top of its cell.
     constraints.anchor = java.awt.GridBagConstraints.NORTH;
     layout.setConstraints(detailBox, constraints);
     dialogPanel.add(detailBox);

     // The 245-pixel top inset pushes the Start and Cancel buttons down the right-hand side, next
     // to the lower part of detailBox.
     constraints.insets = new java.awt.Insets(245, 10, 0, 0);   
     layout.setConstraints(buttonPanel, constraints);
     dialogPanel.add(buttonPanel);
   
     dialogPanel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 10));
     dialog.getContentPane().setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 0));
     dialog.getContentPane().add(dialogPanel);
     // pack sizes the dialog from the preferred sizes set above, including the 650-pixel progress
     // bar and the 300- and 200-pixel combo boxes.
     dialog.pack();
    
     // The clamped dialogSize is used only to compute the position; the dialog keeps its packed
     // size. For example, a 700x400 dialog on a 1920x1080 screen is placed at (610, 340).
     Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
     Dimension dialogSize = dialog.getSize();
     if(dialogSize.height > screenSize.height)
       dialogSize.height = screenSize.height / 2;
     if(dialogSize.width > screenSize.width)
       dialogSize.width = screenSize.width;
     dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
     dialog.setVisible(true);
   }
  
   /**
    * Maps a displayed name back to its ID through the parallel vectors. An unknown or null name
    * gives 0, and a duplicated name resolves to its first occurrence.
    */
   private int getWarehouseID(String warehouseName)
   {
     Integer warehouseID = new Integer(0);
     int i = warehouseNames.indexOf(warehouseName);
     if(i >= 0)
       warehouseID = warehouseIDs.elementAt(i);
     return warehouseID.intValue();
   }

   private void getWarehouses() throws Exception
   {
     // Both vectors are cleared and reseeded with the (0, "") pair, so a reload never leaves stale
     // entries and index 0 always stays blank.
     warehouseIDs.removeAllElements();
     warehouseNames.removeAllElements();
     warehouseIDs.addElement(new Integer(0));
     warehouseNames.addElement("");
     // Lists only reserve-account warehouses, in name order, which is the same order the combo box
     // shows.
     String query = " select ID," +
                    "\t Name from" +
                    "\t tblWarehouse where " + " ReserveAccount = 'T'" + " order by Name";
     try
     {
       java.sql.ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
       while(resultSet.next())
       {
         int warehouseID = resultSet.getInt(1);
         String warehouseName = resultSet.getString(2);
         // Trimmed names are stored, so lookups by the combo box's selected text match names that
         // the database padded.
         if(warehouseName != null)
           warehouseName = warehouseName.trim();
         warehouseIDs.addElement(new Integer(warehouseID));
         warehouseNames.addElement(warehouseName);
       }
       resultSet.close();
     }
     catch(java.sql.SQLException ex)
     {
       // SQL errors are rewrapped as a plain Exception whose message carries the SQL state and
       // vendor code. Callers show only getMessage, so this detail reaches the user.
       throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                           + ex.getErrorCode());
     }
     
     // The combo box takes the names vector as its data, so the selected index lines up with
     // warehouseIDs.
     warehouseParam.setDataList(warehouseNames);
     warehouseParam.setPreferredSize(new Dimension(300, 20));

   }

   /**
    * Same lookup rule as getWarehouseID, applied to the parent-warehouse vectors.
    */
   private int getReserveParentWarehouseID(String reserveParentWarehouseName)
   {
     Integer reserveParentWarehouseID = new Integer(0);
     int i = reserveParentWarehouseNames.indexOf(reserveParentWarehouseName);
     if(i >= 0)
    	 reserveParentWarehouseID = reserveParentWarehouseIDs.elementAt(i);
     return reserveParentWarehouseID.intValue();
   }

   /**
    * Unlike getWarehouses, there is no ReserveAccount filter, so any warehouse can be picked as a
    * parent.
    */
   private void getReserveParentWarehouses() throws Exception
   {
     reserveParentWarehouseIDs.removeAllElements();
     reserveParentWarehouseNames.removeAllElements();
     reserveParentWarehouseIDs.addElement(new Integer(0));
     reserveParentWarehouseNames.addElement("");
     String query = " select ID," +
                    "\t Name from" +
                    "\t tblWarehouse order by Name";
     try
     {
       java.sql.ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
       while(resultSet.next())
       {
         int reserveParentWarehouseID = resultSet.getInt(1);
         String reserveParentWarehouseName = resultSet.getString(2);
         // The if governs only the trim; both addElement calls below run for every row, keeping
         // the two vectors the same length.
         if(reserveParentWarehouseName != null)
        	 reserveParentWarehouseName = reserveParentWarehouseName.trim();
        	 reserveParentWarehouseIDs.addElement(new Integer(reserveParentWarehouseID));
        	 reserveParentWarehouseNames.addElement(reserveParentWarehouseName);
       }
       resultSet.close();
     }
     catch(java.sql.SQLException ex)
     {
       throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                           + ex.getErrorCode());
     }
     
     reserveParentWarehouseParam.setDataList(reserveParentWarehouseNames);
     reserveParentWarehouseParam.setPreferredSize(new Dimension(300, 20));

   }

   /**
    * Same lookup rule as getWarehouseID, applied to the brand vectors. addProduct,
    * getProductCategories and the where clause all use it.
    */
   private int getBrandID(String brandName)
   {
     Integer brandID = new Integer(0);
     int i = brandNames.indexOf(brandName);
     if(i >= 0)
       brandID = brandIDs.elementAt(i);
     return brandID.intValue();
   }

   /**
    * Loads every brand by name. Its blank first entry means no brand filter in
    * getProductCategories and in WriteFileThread.
    */
   private void getBrands() throws Exception
   {
     brandIDs.removeAllElements();
     brandNames.removeAllElements();
     brandIDs.addElement(new Integer(0));
     brandNames.addElement("");
     String query = " select ID," +
                    "\t Name from" +
                    "\t tblBrand order by Name";
     try
     {
       java.sql.ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
       while(resultSet.next())
       {
         int brandID = resultSet.getInt(1);
         String brandName = resultSet.getString(2);
         if(brandName != null)
           brandName = brandName.trim();
         brandIDs.addElement(new Integer(brandID));
         brandNames.addElement(brandName);
       }
       resultSet.close();
     }
     catch(java.sql.SQLException ex)
     {
       throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                           + ex.getErrorCode());
     }
     
     brandParam.setDataList(brandNames);
     brandParam.setPreferredSize(new Dimension(200, 20));

   }

   /**
    * Same lookup rule as getWarehouseID, applied to the category vectors that the latest
    * getProductCategories call built.
    */
   private int getProductCategoryID(String productCategoryName)
   {
     Integer productCategoryID = new Integer(0);
     int i = productCategoryNames.indexOf(productCategoryName);
     if(i >= 0)
       productCategoryID = productCategoryIDs.elementAt(i);
     return productCategoryID.intValue();
   }

   /**
    * The category list depends on brandParam's current selection. When the constructor calls this
    * before any brand is chosen, an index of 0 or -1 is not > 0, so every category is loaded.
    */
   private void getProductCategories() throws Exception
   {
     productCategoryIDs.removeAllElements();
     productCategoryNames.removeAllElements();
     productCategoryIDs.addElement(new Integer(0));
     productCategoryNames.addElement("");
     String query = " select ID," +
                    "\t Name from" +
                    "\t tblProductCategory";
     // If the brand parameter has been selected then first select
     // all product category IDs that are used in tblProduct with a brand ID 
     // matching the selected brand ID.
     if(brandParam.getSelectedIndex() > 0)
       query += " where  ID in (select DISTINCT ProductCategoryID from tblProduct where BrandID = " +
                getBrandID((String) brandParam.getSelectedItem()) + ")";
     // The order by clause is appended after the optional filter, so it stays the last clause
     // whether or not the brand subquery was added.
     query += " order by Name"; 
     try
     {
       java.sql.ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
       while(resultSet.next())
       {
         int productCategoryID = resultSet.getInt(1);
         String productCategoryName = resultSet.getString(2);
         if(productCategoryName != null)
           productCategoryName = productCategoryName.trim();
         productCategoryIDs.addElement(new Integer(productCategoryID));
         productCategoryNames.addElement(productCategoryName);
       }
       resultSet.close();
     }
     catch(java.sql.SQLException ex)
     {
       throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                           + ex.getErrorCode());
     }
     
     // Replaces the category list shown by the combo box. The brand listeners re-select the
     // previous category afterwards.
     productCategoryParam.setDataList(productCategoryNames);
     productCategoryParam.setPreferredSize(new Dimension(200, 20));
   }

   private void addProduct()
   {
     // Only one chooser is kept open: the previous one is closed before the new one is created.
     if(chooseProduct != null)
       chooseProduct.close();
     // The chooser gets this dialog as its owner, plus the brand and category IDs resolved from
     // the combo boxes, each 0 when its blank entry or an unknown name is selected.
     chooseProduct = new ChooseProduct(this, com.welrira.axiom.Params.frame, 7, 0L, getBrandID((String) brandParam.getSelectedItem()), 
                                       0L, getProductCategoryID((String) productCategoryParam.getSelectedItem()));
   }

   private void deleteProduct()
   {
     // The IDs are collected first and removed by value afterwards. Removing by the selected
     // indices directly would shift later indices after each removal and delete the wrong rows.
     Vector<Long> deleteProductIDs = new Vector<Long>();
     // Get the array of indices for the selected products in the list.
     for(int i = 0; i < productsParam.getSelectedIndices().length; i++)
     {
       int idx = productsParam.getSelectedIndices()[i];
       // Add the product IDs to a vector
       deleteProductIDs.addElement(productIDs.elementAt(idx));
     }
     // Now go through the vector containing products to be deleted, removing each entry from the list.
     for(int i = 0; i < deleteProductIDs.size(); i++)
     {
       // Looking each ID up again gives its current index after earlier removals, and the index is
       // used for both the model and productIDs so they stay aligned.
       Long productID = deleteProductIDs.elementAt(i);
       int idx = productIDs.indexOf(productID);
       if(idx >= 0)
       {
         productsParamModel.removeElementAt(idx);
         productIDs.removeElementAt(idx);
       }
     }
   }

   /**
    * Looks up each given ID in tblProduct and appends its name and ID to the list. Any SQL error
    * aborts the remaining IDs, and entries already added are kept.
    */
   public void showProduct(Vector<Long> productIDs) throws Exception
   {
     for(int i = 0; i < productIDs.size(); i++)
     {
       long productID = productIDs.elementAt(i).longValue();
       String productCode = null;
       String productName = null;
       String query = " select ProductCode," +
                      "        ProductName" +
                      " from   tblProduct" +
                      " where  ID = " + productID;      
       try
       {
         java.sql.ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         // When no product has the ID, productCode and productName stay null, and the null name is
         // what the duplicate check below looks for.
         if (resultSet.next())
         {
           productCode = resultSet.getString(1);
           productName = resultSet.getString(2);
           if(productCode != null)
             productCode = productCode.trim();
           if(productName != null)
             productName = productName.trim();
         }
         resultSet.close();
       }
       catch(java.sql.SQLException ex)
       {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                             + ex.getErrorCode());
       }
      
       // Add the product name to the list model and the product ID to the vector, but only if not 
       // already in the list.
       if(productsParamModel.indexOf(productName) < 0)
       {
         // The name and the ID are appended together, so index i in the model keeps pointing at
         // productIDs entry i. The check is on the name, so two products that share a name are not
         // both listed.
         productsParamModel.addElement(productName);
         this.productIDs.addElement(new Long(productID));
       }
     }
   }


   private void startExport() throws Exception
   {
     // A Start while an export is running is ignored.
     if(writeFileThread != null && writeFileThread.isAlive())
       return;
     // A new thread object is created for each export, since a Thread can be started only once.
     // start returns at once, so the event thread stays free to paint progress.
     writeFileThread = new WriteFileThread();
     writeFileThread.start();
   }

   /**
    * Called from the worker's run method once createFile returns. The flag is false when the
    * export was cancelled, in which case only the dialog is disposed.
    */
   private void exportCompleted(boolean exportCompleted)
   {
     dialog.dispose();
     if(exportCompleted)
     {
       try
       {
         // Opens the workbook with the desktop's default handler for .xlsx files. A failure, such
         // as no registered handler, is shown as an error after the dialog has already closed.
         Desktop.getDesktop().open(exportFile);
       }
       catch (Exception ex)
       {
         javax.swing.JOptionPane.showMessageDialog(com.welrira.axiom.Params.frame, ex.getMessage(), 
                                                   "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
       }
     }
   }

   /**
    * Called on the worker thread after each row is read. For example, 37 of 200 records gives
    * 18.5, which Math.round makes 19, and the bar shows "19%".
    */
   private void setProgress()
   {
     Double progressPct = new Double(Math.round(((double)recordCount / numberOfRecords) * 100));
     final int progress = progressPct.intValue();
    
     java.text.NumberFormat numberFormat = java.text.NumberFormat.getInstance();
     // NumberFormat applies the default locale's grouping, so 1234 records may read "1,234 records
     // exported [out of 5,000]".
     final String labelText = "    " + numberFormat.format(recordCount) + " records exported" +
                           " [out of " + numberFormat.format(numberOfRecords) + "]";
     // The values are copied into final locals, and the Swing components are updated only on the
     // event thread, through invokeLater.
     java.awt.EventQueue.invokeLater(new Runnable()
     {
       public void run()
       {
         progressBar.setValue(progress);
         progressBar.setString(progress + "%");
         progressLabel.setText(labelText);
       }
     });
    }

   /**
    * Runs one export off the event thread. The filters are fixed when it is constructed, so
    * changing the fields during an export does not affect it.
    */
   class WriteFileThread extends Thread
   {
     /**
      * Volatile because cancel writes it from the event thread while the export loop reads it on
      * this thread.
      */
     private volatile boolean keepRunning = true;
     /**
      * The workbook, sheet, current row, fonts and styles live in fields, so setCellStyles and the
      * setCell helpers can share them with createFile.
      */
     private org.apache.poi.xssf.usermodel.XSSFWorkbook workBook = null;
     private org.apache.poi.xssf.usermodel.XSSFSheet workSheet = null;
     private org.apache.poi.xssf.usermodel.XSSFRow row = null;
     private org.apache.poi.xssf.usermodel.XSSFFont titleFont = null;
     private org.apache.poi.xssf.usermodel.XSSFFont normalFont = null;
     private org.apache.poi.xssf.usermodel.XSSFFont boldFont = null;
     private org.apache.poi.xssf.usermodel.XSSFCellStyle titleStyle = null;
     private org.apache.poi.xssf.usermodel.XSSFCellStyle titleCenterStyle = null;
     private org.apache.poi.xssf.usermodel.XSSFCellStyle normalStyle = null;
     private org.apache.poi.xssf.usermodel.XSSFCellStyle normalCenterStyle = null;
     private org.apache.poi.xssf.usermodel.XSSFCellStyle normalRightStyle = null;
     private org.apache.poi.xssf.usermodel.XSSFCellStyle boldRightStyle = null; 
     private org.apache.poi.xssf.usermodel.XSSFCellStyle wrapStyle = null;     
     private org.apache.poi.xssf.usermodel.XSSFCellStyle amountStyle = null;
     private org.apache.poi.xssf.usermodel.XSSFCellStyle numberStyle = null;
     private org.apache.poi.xssf.usermodel.XSSFCellStyle boldAmountStyle = null;
     private org.apache.poi.xssf.usermodel.XSSFCellStyle percentStyle = null;
	  
     /**
      * Set to true only as the last step of createFile, after the file has been written and
      * closed. An early return on cancel leaves it false.
      */
     private boolean exportCompleted = false;				    
     
     /**
      * Starts with the reserve-account condition. Every filter added in the constructor is
      * therefore appended with "and", and the count query and the export query share it.
      */
     private String whereClause = " where  tblWarehouse.ReserveAccount = 'T'";

     /**
      * Runs on the event thread when Start is pressed, turning each non-blank selection into an ID
      * condition. For example, warehouse ID 12 and brand ID 4 give " where
      * tblWarehouse.ReserveAccount = 'T' and tblWarehouse.ID = 12 and tblProduct.BrandID = 4".
      */
     WriteFileThread()
     {
       if(warehouseParam.getSelectedIndex() > 0)
       {
         if(whereClause == null)
           whereClause = " where   tblWarehouse.ID = " +
                         getWarehouseID((String) warehouseParam.getSelectedItem());
         else
           whereClause += " and    tblWarehouse.ID = " +
                          getWarehouseID((String) warehouseParam.getSelectedItem());
       }
       if(reserveParentWarehouseParam.getSelectedIndex() > 0)
       {
         if(whereClause == null)
           whereClause = " where   tblWarehouse.ReserveParentWarehouseID = " +
                         getReserveParentWarehouseID((String) reserveParentWarehouseParam.getSelectedItem());
         else
           whereClause += " and    tblWarehouse.ReserveParentWarehouseID = " +
                          getReserveParentWarehouseID((String) reserveParentWarehouseParam.getSelectedItem());
       }
       if(brandParam.getSelectedIndex() > 0)
       {
         if(whereClause == null)
           whereClause = " where   tblProduct.BrandID = " +
                         getBrandID((String) brandParam.getSelectedItem());
         else
           whereClause += " and    tblProduct.BrandID = " +
                          getBrandID((String) brandParam.getSelectedItem());
       }
       if(productCategoryParam.getSelectedIndex() > 0)
       {
         if(whereClause == null)
           whereClause = " where   tblProduct.ProductCategoryID = " +
                         getProductCategoryID((String) productCategoryParam.getSelectedItem());
         else
         whereClause += " and    tblProduct.ProductCategoryID = " +
                         getProductCategoryID((String) productCategoryParam.getSelectedItem());
       }
       // The listed product IDs become a comma-separated list; for example, IDs 5 and 9 append "
       // and tblProduct.ID in (5, 9)".
       if(!productIDs.isEmpty())
       {
         String products = "";
         for(int i = 0; i < productIDs.size(); i++)
           {
             // A separator goes before every ID except the first, tested by whether products is
             // still empty.
             if(!products.equals(""))
               products += ", ";
             products += productIDs.elementAt(i);
           }
         if(whereClause == null)
           whereClause = " where   tblProduct.ID in (" + products + ")";
         else
           whereClause += " and    tblProduct.ID in (" + products + ")";
       }
     }

     /**
      * init must come before createFile so the record count is known. An exception is printed
      * and shown on the event thread. exportCompleted is then not called, so the dialog stays
      * open and Start can be pressed again.
      */
     public void run()
     {
       try
       {
         init();
         createFile();
         exportCompleted(exportCompleted);
       }
       catch(final Exception e)
       {
         System.out.println(e.getMessage());
         java.awt.EventQueue.invokeLater(new Runnable()
         {
           public void run()
           {
             javax.swing.JOptionPane.showMessageDialog(com.welrira.axiom.Params.frame, e.getMessage(),
                                                       "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
           }
         });
       }
     }

     public void cancel()
     {
       keepRunning = false;
     }

     /**
      * Counts the rows that createFile will read, using the same item, order, warehouse,
      * stock-item and product joins and the same where clause, so numberOfRecords can act as the
      * progress denominator.
      */
     private void init() throws Exception
     {
       String query = " select count(*)" +
                      " from   (((tblTransferOrderItem" + 
								" left join tblTransferOrder on" +
                          	    "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" +
							    " left join tblWarehouse on" +
                                "     tblWarehouse.ID = tblTransferOrder.WarehouseID)" +
						        " left join tblStockItem on" +
								"     tblStockItem.ID = tblTransferOrderItem.StockItemID)" +
						        " left join tblProduct on" +
								"     tblProduct.ID = tblTransferOrderItem.ProductID";
       if(whereClause != null)
         query += whereClause;
       try
       {
         java.sql.ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
         // When the count returns no row, numberOfRecords keeps its previous value.
         if(resultSet.next())
           numberOfRecords = resultSet.getInt(1);
         resultSet.close();
       }
       catch(java.sql.SQLException ex)
       {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                             + ex.getErrorCode());
       }
     }

     /**
      * Each setCell overload creates a fresh cell in the given column, so calling one twice for
      * the same column replaces the earlier cell. This String overload stores the text as rich
      * text.
      */
     private org.apache.poi.xssf.usermodel.XSSFCell setCell(org.apache.poi.xssf.usermodel.XSSFRow row, 
                                                            short column,
                                                            org.apache.poi.xssf.usermodel.XSSFCellStyle style, 
                                                            String value)
     {
       org.apache.poi.xssf.usermodel.XSSFCell cell = row.createCell(column); 
       cell.setCellValue(new org.apache.poi.xssf.usermodel.XSSFRichTextString(value));
       cell.setCellStyle(style);
       return cell;
     }
     
     /**
      * Stores a float as a numeric cell, so the data formats from setCellStyles, such as
      * "#,##0.00", control how it is shown.
      */
     private org.apache.poi.xssf.usermodel.XSSFCell setCell(org.apache.poi.xssf.usermodel.XSSFRow row, 
                                                            short column, 
                                                            org.apache.poi.xssf.usermodel.XSSFCellStyle style, 
                                                            float value)
     {
       org.apache.poi.xssf.usermodel.XSSFCell cell = row.createCell(column); 
       cell.setCellValue(value);
       cell.setCellStyle(style);
       return cell;
     }
     
     /**
      * Stores a boolean cell with the given style.
      */
     private org.apache.poi.xssf.usermodel.XSSFCell setCell(org.apache.poi.xssf.usermodel.XSSFRow row, 
                                                            short column,
                                                            org.apache.poi.xssf.usermodel.XSSFCellStyle style, 
                                                            boolean value)
     {
       org.apache.poi.xssf.usermodel.XSSFCell cell = row.createCell(column); 
       cell.setCellValue(value);
       cell.setCellStyle(style);
       return cell;
     }
     
     /**
      * The formula is stored without a leading "="; the spreadsheet application computes the
      * value, for example "SUM(G6:G8)".
      */
     private org.apache.poi.xssf.usermodel.XSSFCell setCellFormula(org.apache.poi.xssf.usermodel.XSSFRow row, 
                                                                   short column, 
                                                                   org.apache.poi.xssf.usermodel.XSSFCellStyle style,
                                                                   String formula)
     {
       org.apache.poi.xssf.usermodel.XSSFCell cell = row.createCell(column); 
       cell.setCellFormula(formula);
       cell.setCellStyle(style);
       return cell;
     }
  
     /**
      * Needs workBook and the three fonts to exist, so createFile calls it only after creating
      * them. Each style gets thin borders on all four sides.
      */
     private void setCellStyles(String amountFormat)
     {
       // getFormat returns the workbook's index for a format string and adds the format when it is
       // not yet known. Both objects come from the same workbook.
       org.apache.poi.xssf.usermodel.XSSFDataFormat amntFormat = workBook.createDataFormat();
       org.apache.poi.xssf.usermodel.XSSFDataFormat pctFormat = workBook.createDataFormat();
      
       // Style for the title rows of the report.
       titleStyle = workBook.createCellStyle();
       titleStyle.setFont(titleFont);
       titleStyle.setWrapText(true);
       titleStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       titleStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       titleStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       titleStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       // Style for column titles that are centrally aligned.
       titleCenterStyle = workBook.createCellStyle();
       titleCenterStyle.setFont(titleFont);
       titleCenterStyle.setWrapText(true);
       titleCenterStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       titleCenterStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       titleCenterStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       titleCenterStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       titleCenterStyle.setAlignment(org.apache.poi.ss.usermodel.CellStyle.ALIGN_CENTER);
       // Style for the body of the report.
       normalStyle = workBook.createCellStyle();
       normalStyle.setFont(normalFont);
       normalStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalStyle.setVerticalAlignment(org.apache.poi.ss.usermodel.CellStyle.VERTICAL_TOP);
       // Style for the body of the report which is centrally aligned.
       normalCenterStyle = workBook.createCellStyle();
       normalCenterStyle.setFont(normalFont);
       normalCenterStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalCenterStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalCenterStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalCenterStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalCenterStyle.setAlignment(org.apache.poi.ss.usermodel.CellStyle.ALIGN_CENTER);
       normalCenterStyle.setVerticalAlignment(org.apache.poi.ss.usermodel.CellStyle.VERTICAL_TOP);
       // Style for the body of the report which is right justified.
       normalRightStyle = workBook.createCellStyle();
       normalRightStyle.setFont(normalFont);
       normalRightStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalRightStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalRightStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalRightStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       normalRightStyle.setAlignment(org.apache.poi.ss.usermodel.CellStyle.ALIGN_RIGHT);
       normalRightStyle.setVerticalAlignment(org.apache.poi.ss.usermodel.CellStyle.VERTICAL_TOP);
       // Style for bold numbers that are right justified.
       boldRightStyle = workBook.createCellStyle();
       boldRightStyle.setFont(boldFont);
       boldRightStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       boldRightStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       boldRightStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       boldRightStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       boldRightStyle.setAlignment(org.apache.poi.ss.usermodel.CellStyle.ALIGN_RIGHT);
       boldRightStyle.setVerticalAlignment(org.apache.poi.ss.usermodel.CellStyle.VERTICAL_TOP);
       // Style for cells that can have wrapping text.
       wrapStyle = workBook.createCellStyle();
       wrapStyle.setFont(normalFont);
       wrapStyle.setWrapText(true);
       wrapStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       wrapStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       wrapStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       wrapStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       wrapStyle.setVerticalAlignment(org.apache.poi.ss.usermodel.CellStyle.VERTICAL_TOP);
       // Style for the body of the report which represents amounts.
       amountStyle = workBook.createCellStyle();
       amountStyle.setFont(normalFont);
       // amountFormat is "#,##0.00", as passed by createFile, so 1234.5 shows as 1,234.50.
       amountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
       amountStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       amountStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       amountStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       amountStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       amountStyle.setVerticalAlignment(org.apache.poi.ss.usermodel.CellStyle.VERTICAL_TOP);
       // Style for bold amounts.
       boldAmountStyle = workBook.createCellStyle();
       boldAmountStyle.setFont(boldFont);
       boldAmountStyle.setDataFormat(amntFormat.getFormat(amountFormat));
       boldAmountStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       boldAmountStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       boldAmountStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       boldAmountStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       boldAmountStyle.setVerticalAlignment(org.apache.poi.ss.usermodel.CellStyle.VERTICAL_TOP);
       // Style for the body of the report which represents numbers.
       numberStyle = workBook.createCellStyle();
       numberStyle.setFont(normalFont);
       // "#,###" shows whole numbers with grouping, such as 1,200. A zero shows as an
       // empty-looking cell, because this pattern has no forced digit.
       numberStyle.setDataFormat(amntFormat.getFormat("#,###"));
       numberStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       numberStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       numberStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       numberStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       numberStyle.setVerticalAlignment(org.apache.poi.ss.usermodel.CellStyle.VERTICAL_TOP);
       // Style for the body of the report which represents percentages.
       percentStyle = workBook.createCellStyle();
       percentStyle.setFont(normalFont);
       // "0%" multiplies by 100 and rounds, so 0.125 shows as 13%.
       percentStyle.setDataFormat(pctFormat.getFormat("0%"));
       percentStyle.setBorderTop(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       percentStyle.setBorderBottom(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       percentStyle.setBorderLeft(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       percentStyle.setBorderRight(org.apache.poi.ss.usermodel.CellStyle.BORDER_THIN);
       percentStyle.setVerticalAlignment(org.apache.poi.ss.usermodel.CellStyle.VERTICAL_TOP);
     }
	   
     /**
      * Builds the whole workbook in memory and writes it once at the end. It returns early, with
      * nothing written, when keepRunning is found false.
      */
     private java.io.File createFile() throws Exception
     {
       int rowId = 0;
       // The output path comes from Params; the file is created only by the FileOutputStream at
       // the end.
       exportFile = com.welrira.axiom.Params.getReportFile("Reserve Account Stock");
 
       workBook = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
       workSheet = workBook.createSheet();
       titleFont = workBook.createFont(); 
       titleFont.setFontName("Tahoma");
       titleFont.setFontHeightInPoints((short) 8);
       titleFont.setBoldweight(org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD);
       normalFont = workBook.createFont(); 
       normalFont.setFontName("Tahoma");
       normalFont.setFontHeightInPoints((short) 8);
       boldFont = workBook.createFont();
       boldFont.setFontName("Tahoma");
       boldFont.setFontHeightInPoints((short) 8);
       boldFont.setBoldweight(org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD);

       String amountFormat = "#,##0.00";
       setCellStyles(amountFormat);
      
       // Row 0 holds the report title across merged columns A and B. Column B gets an empty styled
       // cell so the merged area shows borders on both cells.
       row = workSheet.createRow(rowId);
       workSheet.addMergedRegion(new org.apache.poi.ss.util.CellRangeAddress(rowId, rowId, 0,1));
       setCell(row, (short) 0, titleStyle, "Example Trading - Reserve Account Stock");
       setCell(row, (short) 1, titleStyle, "");
       
       // Skipping one row leaves a blank line, so the first warehouse block starts at index 2,
       // Excel row 3.
       rowId++;
       rowId++;
       // A warehouse ID of 0 marks that no block has been started yet. The where clause requires
       // tblWarehouse.ReserveAccount = 'T', so every row read has a matched warehouse.
       long currWarehouseID = 0;
       int firstWarehouseRow = 0;
       // Collects the cell references of the warehouse totals, such as "G10+G20", for the
       // report-total formula.
       String reportTotalStr = "";
       
       String query = " select tblWarehouse.ID," +
                      "        tblWarehouse.Name," +
                      "        tblWarehouse.ReserveCustomerID," +
                      "        tblCustomer.AccountNumber," +
                      "        tblProduct.ID," +
                      "        tblProduct.ProductCode," +
                      "        tblProduct.ProductName," +
                      "        tblProduct.BottlesPerCase," +
                      "        tblStockItem.ID," +
                      "        tblStockItem.RotationNumber," +
                      "        tblStockItem.WholeCases," +
                      "        tblStockItem.LooseBottles," +
                      "        tblTransferOrder.BackOrder," +
                      "        tblTransferOrderItem.CasesRequested," +
                      "        tblTransferOrderItem.BottlesRequested," +
                      "        tblTransferOrderItem.UBCasePrice" +
                      " from   ((((tblTransferOrderItem" + 
						        " left join tblTransferOrder on" +
                          	    "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" +
							    " left join tblWarehouse on" +
                                "     tblWarehouse.ID = tblTransferOrder.WarehouseID)" +
							    " left join tblCustomer on" +
                                "     tblCustomer.ID = tblWarehouse.ReserveCustomerID)" +
						        " left join tblStockItem on" +
								"     tblStockItem.ID = tblTransferOrderItem.StockItemID)" +
						        " left join tblProduct on" +
								"     tblProduct.ID = tblTransferOrderItem.ProductID";
       if(whereClause != null)
         query += whereClause;
       // Rows of one warehouse come together in this order, which the loop relies on to write each
       // warehouse as one block, sorted by product code and then rotation.
       query += " order by tblWarehouse.Name, tblProduct.ProductCode, tblStockItem.RotationNumber";
	
       try
       {
         java.sql.ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query); 
         while(resultSet.next())
         {
           long warehouseID = resultSet.getLong(1);
           String warehouseName = resultSet.getString(2);
           long reserveCustomerID = resultSet.getLong(3);
           String reserveCustomerAccountNumber = resultSet.getString(4);
           long productID = resultSet.getLong(5);
           String productCode = resultSet.getString(6);
           String productName = resultSet.getString(7);
           int productBottlesPerCase = resultSet.getInt(8);
           long stockItemID = resultSet.getLong(9);
           String tmpRotationNumber = resultSet.getString(10);
           int tmpWholeCases = resultSet.getInt(11);
           int tmpLooseBottles = resultSet.getInt(12);
           String backOrderStr = resultSet.getString(13);
           int tmpWholeCasesRequested = resultSet.getInt(14);
           int tmpLooseBottlesRequested = resultSet.getInt(15);
           // The case price is read as a float and multiplied below, so totals carry float
           // precision into the sheet.
           float ubCasePrice = resultSet.getFloat(16);
           
           if(warehouseName != null)
             warehouseName = warehouseName.trim();
           if(reserveCustomerAccountNumber != null)
             reserveCustomerAccountNumber = reserveCustomerAccountNumber.trim();
           if(productCode != null)
             productCode = productCode.trim();
           if(productName != null)
             productName = productName.trim();
           if(tmpRotationNumber != null)
             tmpRotationNumber = tmpRotationNumber.trim();
          
           // Only the exact value "T" counts as a back order; null or any other text leaves it
           // false.
           boolean backOrder = false;
           if(backOrderStr != null && backOrderStr.equals("T"))
             backOrder = true;
          
		   // If the back order flag is set then the whole cases and loose bottles are those 
		   // requested on the transfer order item rather than those of the stock item.
           if(backOrder)
           {
              tmpWholeCases = tmpWholeCasesRequested;
              tmpLooseBottles = tmpLooseBottlesRequested;
           }
            
           // Loose bottles become a fraction of a case. For example, 3 whole cases plus 6 bottles
           // at 12 per case give 3.5 cases, and at a case price of 120 the total value is 420.
           float numCases = tmpWholeCases + (float) tmpLooseBottles / productBottlesPerCase;
           float totalValue = numCases * ubCasePrice; 
            
           // Lines with no stock are counted for progress but not written, so they never start a
           // warehouse block.
           if(numCases == 0)
            {
              recordCount++;
              setProgress();
            }
           else
           {
             // Checked only before a written row, so a cancel returns from here with
             // exportCompleted still false, and no file is written.
             if(!keepRunning)
               return exportFile;
              
             // A new warehouse ID closes the previous block, if there is one, and starts a new
             // block with its title and header rows.
             if(warehouseID != currWarehouseID) 
             {
               // If the current warehouse ID is not equal to 0 then this is not the first 
               // warehouse so we need to add a row displaying the total for the previous warehouse.
               if(currWarehouseID != 0)
               {
                 rowId++;
                 row = workSheet.createRow(rowId);
                 setCell(row, (short) 5, normalStyle, "Total:");
                 // rowId was just advanced past a blank row, so rowId - 1 is the Excel number of
                 // the last data row. For example, data rows at Excel rows 6 to 8 give a total at
                 // index 9 with "SUM(G6:G8)".
                 setCellFormula(row, (short) 6, amountStyle, "SUM(" + "G" + firstWarehouseRow + ":" + "G" + (rowId - 1) + ")");
                 if(!reportTotalStr.equals(""))
                   reportTotalStr += "+";
                 // rowId is zero-based, so adding 1 gives the Excel row number of this total,
                 // which is row 10 in the example above.
                 reportTotalStr += "G" + (rowId + 1);
                 // Advancing two rows leaves a blank line between this total and the next
                 // warehouse title.
                 rowId++;
                 rowId++;
               }
               row = workSheet.createRow(rowId);
               workSheet.addMergedRegion(new org.apache.poi.ss.util.CellRangeAddress(rowId, rowId, 0,1));
               // The title reads "name (account number)". A warehouse with no reserve customer
               // shows "(null)", because the customer join is a left join.
               setCell(row, (short) 0, titleStyle, warehouseName + " (" + reserveCustomerAccountNumber + ")");
               setCell(row, (short) 1, titleStyle, "");
               // Advancing two rows leaves a blank line between the warehouse title and the column
               // headers.
               rowId++;
               rowId++;
               row = workSheet.createRow(rowId);
               setCell(row, (short) 0, titleCenterStyle, "Product Code"); 
               setCell(row, (short) 1, titleCenterStyle, "Name"); 
               setCell(row, (short) 2, titleCenterStyle, "Rotation"); 
               setCell(row, (short) 3, titleCenterStyle, "Whole Cases"); 
               setCell(row, (short) 4, titleCenterStyle, "Loose Bottles"); 
               setCell(row, (short) 5, titleCenterStyle, "UB Case Price"); 
               setCell(row, (short) 6, titleCenterStyle, "Total Value"); 
               // The header gets an eighth column only when rent is included, matching the data
               // cells written below.
               if(includeRent.isSelected())
                 setCell(row, (short) 7, titleCenterStyle, "Rent Paid To Date"); 
               rowId++;
               // rowId now indexes the first data row, so adding 1 gives its Excel row number,
               // which the SUM range starts from.
               firstWarehouseRow = rowId + 1;
             }
             // Set for every written row, so the next row starts a new block only when its
             // warehouse ID differs.
             currWarehouseID = warehouseID;
             row = workSheet.createRow(rowId);
             setCell(row, (short) 0, normalCenterStyle, productCode);
             setCell(row, (short) 1, wrapStyle, productName);
             setCell(row, (short) 2, normalCenterStyle, tmpRotationNumber);
             setCell(row, (short) 3, numberStyle, tmpWholeCases);
             setCell(row, (short) 4, numberStyle, tmpLooseBottles);
             setCell(row, (short) 5, amountStyle, ubCasePrice);
             setCell(row, (short) 6, amountStyle, totalValue);
             if(includeRent.isSelected())
             {
               // Queried once per written row, so ticking "Include rent" adds a lookup for each
               // exported line.
               float rentPaid = com.welrira.axiom.Params.getReserveCustomerRent(stockItemID);
               setCell(row, (short) 7, amountStyle, rentPaid);
             }
             rowId++;
             recordCount++;
             setProgress();
             // A very short pause after each written row. Its InterruptedException passes up
             // through the catch below into run, which reports it like any other error.
             sleep(0, 1);
           }
         }
         resultSet.close();
       }
       catch(java.sql.SQLException ex)
       {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                             + ex.getErrorCode());
       }
       catch(Exception e)
       {
         throw e;
       }
	
       // If the warehouse ID does not equal zero then at least one row has been created
       if(currWarehouseID != 0)
       {
         rowId++;
         row = workSheet.createRow(rowId);
         setCell(row, (short) 5, normalStyle, "Total:");
         // Closes the last warehouse block with the same row arithmetic as in the loop, since no
         // later warehouse change triggers it.
         setCellFormula(row, (short) 6, amountStyle, "SUM(" + "G" + firstWarehouseRow + ":" + "G" + (rowId - 1) + ")");
         if(!reportTotalStr.equals(""))
           reportTotalStr += "+";
         reportTotalStr += "G" + (rowId + 1);
       }
       // With no exported rows, reportTotalStr is still empty and no warehouse total was written;
       // only this row follows the title, with a total of 0.
       rowId++;
       rowId++;
       row = workSheet.createRow(rowId);
       setCell(row, (short) 5, normalStyle, "Report Total:");
       // Sums the warehouse totals through their cell references, so editing a line value in the
       // sheet flows into both totals. An empty list writes the formula "0".
       setCellFormula(row, (short) 6, amountStyle, reportTotalStr.equals("") ? "0" : reportTotalStr);
      
       // Widths are in 1/256ths of a character, so 3840 is 15 characters, 11520 is 45, 5120 is 20
       // and 2560 is 10. Column 7 is sized even when no rent column is written.
       workSheet.setColumnWidth(0, 3840);
       workSheet.setColumnWidth(1, 11520);
       workSheet.setColumnWidth(2,  5120);
       workSheet.setColumnWidth(3,  2560);
       workSheet.setColumnWidth(4,  2560);
       workSheet.setColumnWidth(5,  2560);
       workSheet.setColumnWidth(6,  2560);
       workSheet.setColumnWidth(7,  2560);

       // The footer year comes from Params.getCurrentDate rather than from the system clock.
       int currentYear = com.welrira.axiom.Params.getCurrentDate().get(java.util.Calendar.YEAR);
      
       workSheet.getFooter().setLeft("Copyright Example Trading " + currentYear);
       // Gridlines are hidden because every data cell draws its own thin borders.
       workSheet.setDisplayGridlines(false);
       workSheet.setAutobreaks(true);
       // Fits the printout to one page wide and up to 200 pages tall, in landscape on A4.
       workSheet.setFitToPage(true);
       workSheet.getPrintSetup().setFitWidth((short) 1);
       workSheet.getPrintSetup().setFitHeight((short) 200);
       workSheet.getPrintSetup().setLandscape(true);
       workSheet.getPrintSetup().setPaperSize(org.apache.poi.ss.usermodel.PrintSetup.A4_PAPERSIZE); // A4 paper
       // Repeats column A and rows 1 to 3, the report title, a blank row and the first warehouse
       // title, on each printed page of sheet 0.
       workBook.setRepeatingRowsAndColumns(0, 0, 0, 0, 2);
       // The stream is closed in finally, even when write throws. That exception then reaches run,
       // and exportCompleted is not set.
       FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
       try
       {
         workBook.write(fileOut);
       }
       finally
       {
         fileOut.close();
       }
       
       // Set only after the file is fully written and closed, so exportCompleted opens only a
       // complete file.
       exportCompleted = true;
       return exportFile;
     }
   }
 }
