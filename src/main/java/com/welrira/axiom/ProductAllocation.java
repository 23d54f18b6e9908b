/*
 * Shows and edits the allocation records of one product in a Swing table. Each row holds an
 * allocation date and a case count read from tblProductAllocation, plus read-only totals of cases
 * allocated and taken, summed from tblCustomerProductAllocation, with each total as a percentage
 * of the case count. The outer panel builds the table, its renderers, editors and add/delete
 * buttons. Loading, row insertion, deletion and saving go through the inner
 * ProductAllocationModel, which keeps display rows, key rows and modified-row indexes in step.
 * Header clicks change the sort state that the model's query reads, and HighlightTableCellRenderer
 * reads the model's case count to colour the derived columns.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class ProductAllocation
extends JPanel
{
   /**
    * Mode values for the constructor; the code only compares against mode_SETUP, which adds the
    * button panel and a wide right border.
    */
   public static final int mode_SETUP  = 0;
   public static final int mode_CHOOSE = 1;
   
   private Object parent;
   private JFrame parentFrame;
   private int mode;

   /**
    * Concatenated into the model's select and insert statements, so find(long) or save(long) must
    * set it before the model queries or inserts; clear() resets it to 0.
    */
   private long productID;

   /**
    * Field initialisers run in order, so the model exists before the table that wraps it and the
    * table exists before the scroll pane that shows it.
    */
   private ProductAllocationModel productAllocationModel = new ProductAllocationModel();   
   private JTable productAllocationTable = new JTable(productAllocationModel);      
   private JScrollPane productAllocationTableScrollPane = new JScrollPane(productAllocationTable);

   /**
    * Sort state read by the model's executeQuery; the first load orders by AllocationDate
    * descending, so the newest dates come first.
    */
   private int sortColumn = 0;
   private String sortDirection = "desc";

   /**
    * Last key press seen by the date or case-count editor; each handler sets it on every press and
    * clears it after handling a Tab.
    */
   private KeyEvent lastKeyEvent;

   private JButton addButton = new JButton(Images.addIcon);
   private JButton deleteButton = new JButton(Images.deleteIcon);

   /**
    * Returned by the model's isCellEditable for the date and case columns, so turning it off also
    * makes those cells read-only, not just the add button.
    */
   private boolean updateable = true;

   ProductAllocation(Object parent,
                     JFrame parentFrame,
                     int mode)
   {
      this.parent = parent;
      this.parentFrame = parentFrame;
      this.mode = mode;

      // Widths, renderers, editors and the header listener are set up before the scroll pane is
      // placed in the layout.
      resultsTable();

      setLayout(new BorderLayout(0, 5));

      if(this.mode == mode_SETUP)
      {
         add(setupControlPanel(), BorderLayout.NORTH);
      }

      add(productAllocationTableScrollPane, BorderLayout.CENTER);

      if(this.mode == mode_SETUP)
      {
         setBorder(new EmptyBorder(5, 5, 5, 250));
      }
   }

   /**
    * Both buttons call the public add() and delete() methods; delete() declares Exception, so its
    * listener shows any failure in an error dialog instead of letting it escape the event thread.
    */
   private JPanel setupControlPanel()
   {
      addButton.setMaximumSize(new Dimension(22, 22));
      addButton.setPreferredSize(new Dimension(22, 22));
      addButton.setToolTipText("Add record");      
      addButton.addActionListener(new ActionListener()
      {
          public void actionPerformed(ActionEvent e)
          {            
             add();                          
          }
        });  

      deleteButton.setMaximumSize(new Dimension(22, 22));
      deleteButton.setPreferredSize(new Dimension(22, 22));
      deleteButton.setToolTipText("Delete record");      
      deleteButton.addActionListener(new ActionListener()
      {
          public void actionPerformed(ActionEvent e)
          {
             try
             {
                delete();             
             }              
             catch(Exception ex)
             {
	            JOptionPane.showMessageDialog(parentFrame,
	                  ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	          } 
          }
        });  

      JPanel controlPanel = new JPanel();
                 
      controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));

      controlPanel.add(addButton);
      controlPanel.add(deleteButton);

      return controlPanel;
   }

   /**
    * The header listener turns a single click into a new sort and reloads through find(). Clicking
    * the current sort column flips the direction; clicking another column makes it the sort column
    * in ascending order. Example from the start state (column 0, desc): click Date gives asc,
    * click Cases gives column 1 asc, click Cases again gives desc.
    */
   private void resultsTable()
   {                           
      productAllocationTable.setPreferredScrollableViewportSize(new Dimension(420, 250));

      setColumnSizes();
      setColumnCells();
                                                     
      productAllocationTable.setShowHorizontalLines(false);                       

      JTableHeader th = productAllocationTable.getTableHeader();
   
      th.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            TableColumnModel columnModel = productAllocationTable.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            // Converting to the model index keeps the sort tied to the data column even after the
            // user drags columns into another order. getColumnIndexAtX gives -1 when the click
            // misses every column, and that -1 passes through, which the test below rejects.
            int column = productAllocationTable.convertColumnIndexToModel(viewColumn);

            if(e.getClickCount() == 1 && column != -1) 
            {
               if(column == sortColumn)
               {
                  if(sortDirection.equals("asc"))
                  {
                     sortDirection = "desc";
                  }
                  else
                  {
                     sortDirection = "asc";   
                  }
               }
               else
               {
                  sortDirection = "asc";
               }
               
	           sortColumn = column;
               
               // find() reloads with the new order; the model's query adds an order by clause only
               // for columns 0 and 1, so a click on columns 2 to 5 adds none.
               find();
            }          
         }
      }); 
   }

   /**
    * Re-run after every reload and row insert, because the model signals those changes with
    * fireTableChanged(null), and JTable treats a null event as a structure change that rebuilds
    * its columns from the model and drops widths, renderers and editors.
    */
   private void setColumnSizes()
   {
      TableColumn column = null;

      column = productAllocationTable.getColumnModel().getColumn(0);
      column.setPreferredWidth(80);
      column = productAllocationTable.getColumnModel().getColumn(1);
      column.setPreferredWidth(80);
      column = productAllocationTable.getColumnModel().getColumn(2);
      column.setPreferredWidth(80);
      column = productAllocationTable.getColumnModel().getColumn(3);
      column.setPreferredWidth(50);
      column = productAllocationTable.getColumnModel().getColumn(4);
      column.setPreferredWidth(80);
      column = productAllocationTable.getColumnModel().getColumn(5);
      column.setPreferredWidth(50);
   }

   /**
    * The column constants are model indexes. Only columns 0 and 1 get editors, which matches the
    * model's isCellEditable; columns 2 to 5 only get the highlight renderer.
    */
   private void setColumnCells()
   {
      final int column_allocationDate = 0;
      final int column_numCases = 1;
      final int column_numCasesAllocated = 2;
      final int column_percentageCasesAllocated = 3;
      final int column_numCasesTaken = 4;
      final int column_percentageCasesTaken = 5;

      // The header's default renderer draws every header cell, so the tooltip and centring apply
      // to all six headers.
      TableCellRenderer headerRenderer = productAllocationTable.getTableHeader().getDefaultRenderer();

      if(headerRenderer instanceof DefaultTableCellRenderer)
      {
         ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Product Allocations");
	 	 ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
      }
                 
      MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();

      // allocation date                               
      DateTableCellRenderer dateRenderer = new DateTableCellRenderer();
      dateRenderer.setToolTipText("Allocation date");
      dateRenderer.setHorizontalAlignment(JLabel.CENTER);
      productAllocationTable.getColumnModel().getColumn(column_allocationDate).setCellRenderer(dateRenderer);

      DateTableCellEditor allocationDateEditor = new DateTableCellEditor();
      // '\11' is the octal escape for the Tab character. Consuming it stops the default focus
      // move. Tab, with or without Shift, then restarts editing in the case-count column of the
      // selected row.
      allocationDateEditor.addKeyListener(new KeyAdapter() 
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;

            if(ke != null && ke.getKeyChar() == '\11')
            {   
               ke.consume();

               if(lastKeyEvent.isShiftDown())
               {
                  editCell(productAllocationTable.getSelectedRow(), column_numCases);
               }
               else
               {
                  editCell(productAllocationTable.getSelectedRow(), column_numCases);
               }

               lastKeyEvent = null;
            }
         } 
      });
      productAllocationTable.getColumnModel().getColumn(column_allocationDate).setCellEditor(allocationDateEditor);

      // num cases
      renderer = new MyDefaultCellRenderer();
      renderer.setToolTipText("Number of cases");
      renderer.setHorizontalAlignment(JLabel.RIGHT);
      productAllocationTable.getColumnModel().getColumn(column_numCases).setCellRenderer(renderer);

      // The case-count editor wraps an AmountField, and its click count to start editing comes
      // from Params.editTableCellClickCount.
      AmountField numCases = new AmountField();
      CellEditor editor = new CellEditor(numCases);
      editor.setClickCountToStart(Params.editTableCellClickCount);
      // Tab in the case-count column jumps back to the date column of the same row, so Tab cycles
      // between the two editable columns.
      editor.addKeyListener(new KeyAdapter() 
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            
            if(ke != null && ke.getKeyChar() == '\11')
            {       
               ke.consume();
               
               if(lastKeyEvent.isShiftDown())
               {
                  editCell(productAllocationTable.getSelectedRow(), column_allocationDate);
               }
               else
               {
                  editCell(productAllocationTable.getSelectedRow(), column_allocationDate);
               }
               
               lastKeyEvent = null;
            }
         } 
      });
      productAllocationTable.getColumnModel().getColumn(column_numCases).setCellEditor(editor);

      // num cases allocated
      HighlightTableCellRenderer highlightRenderer = new HighlightTableCellRenderer();
      highlightRenderer.setToolTipText("Number of cases allocated");
      highlightRenderer.setHorizontalAlignment(JLabel.RIGHT);
      productAllocationTable.getColumnModel().getColumn(column_numCasesAllocated).setCellRenderer(highlightRenderer);

      // % cases allocated
      highlightRenderer = new HighlightTableCellRenderer();
      highlightRenderer.setToolTipText("% cases allocated");
      highlightRenderer.setHorizontalAlignment(JLabel.RIGHT);
      productAllocationTable.getColumnModel().getColumn(column_percentageCasesAllocated).setCellRenderer(highlightRenderer);

      // num cases taken
      highlightRenderer = new HighlightTableCellRenderer();
      highlightRenderer.setToolTipText("Number of cases taken");
      highlightRenderer.setHorizontalAlignment(JLabel.RIGHT);
      productAllocationTable.getColumnModel().getColumn(column_numCasesTaken).setCellRenderer(highlightRenderer);

      // % cases taken
      highlightRenderer = new HighlightTableCellRenderer();
      highlightRenderer.setToolTipText("% cases taken");
      highlightRenderer.setHorizontalAlignment(JLabel.RIGHT);
      productAllocationTable.getColumnModel().getColumn(column_percentageCasesTaken).setCellRenderer(highlightRenderer);
   }

   /**
    * Moves the viewport so the row's top-left cell sits at the top of the visible area, even when
    * the row is already in view, then repaints the main frame from Params.
    */
   private void scrollRowToVisible(int row)
   {
      JViewport viewport = productAllocationTableScrollPane.getViewport();

      Rectangle rect = productAllocationTable.getCellRect(row, 0, true);

      viewport.setViewPosition(rect.getLocation());

      Params.frame.repaint();
   }

   /**
    * Runs later on the event queue, so the current key event or add() call finishes first. The row
    * becomes the only selection before editing starts. Focus goes to the table and then to the
    * editor component so that typing reaches the editor. Column 0's editor is cast to
    * DateTableCellEditor and any other column's editor to DefaultCellEditor.
    */
   private void editCell(final int row, final int column)
   {
      EventQueue.invokeLater(new Runnable()
      {
         public void run()
         {
            productAllocationTable.clearSelection();
            productAllocationTable.addRowSelectionInterval(row, row);

            productAllocationTable.editCellAt(row, column);

            productAllocationTable.requestFocus();

            if(column == 0)
            {
               ((DateTableCellEditor)productAllocationTable.getCellEditor(row, column)).getComponent().requestFocus();
            }
            else
            {
               ((DefaultCellEditor)productAllocationTable.getCellEditor(row, column)).getComponent().requestFocus();
            }
         }
      });
   }

   /**
    * Delete is enabled only when the panel is updateable and Params.deleteRecordsEnabled() returns
    * true. If that check throws, the error is shown and deleteRecords stays false, so delete is
    * disabled.
    */
   public void setUpdateable(boolean updateable) 
   {
      this.updateable = updateable;

      boolean deleteRecords = false;

      try
      {
         deleteRecords = Params.deleteRecordsEnabled();
      }
      catch(Exception ex)
      {
         JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }

      addButton.setEnabled(this.updateable);

      if(deleteRecords)
      {
         deleteButton.setEnabled(this.updateable);
      }
      else
      {
         deleteButton.setEnabled(false);
      }
   }

   /**
    * Sets the delete button from the permission check alone; the add button and the updateable
    * flag are left as they are.
    */
   public void init() 
   {
      boolean deleteRecords = false;

      try
      {
         deleteRecords = Params.deleteRecordsEnabled();
      }
      catch(Exception ex)
      {
         JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }

      deleteButton.setEnabled(deleteRecords);
   }
   
   /**
    * The model's clear() fires a structure change, so widths and cell setup are applied again
    * afterwards.
    */
   public void clear()
   {
      productID = 0;
                        
      productAllocationModel.clear();
      setColumnSizes();
      setColumnCells();
   }
   
   public void find(long productID)
   {
      this.productID = productID;      
      find();                        
   }

   /**
    * If the query fails, the error is shown and this method still goes on to the row-count check.
    * The reload clears the selection, so row 0 is selected again whenever rows exist.
    */
   public void find()
   {
      try
      {
         productAllocationModel.executeQuery();
         setColumnSizes();
         setColumnCells();
      }
      catch(Exception e)
      {
	 JOptionPane.showMessageDialog(parentFrame,
					       e.getMessage(),
					       "Error",
					       JOptionPane.ERROR_MESSAGE);

      }                          

      if(productAllocationModel.getRowCount() > 0)
      {
         productAllocationTable.addRowSelectionInterval(0,0); 
      }
   }
   
   /**
    * Open editing is stopped first so a typed value reaches the model before rows shift. The blank
    * row goes just below the selected row, or at the top when nothing is selected; for example,
    * with row 2 selected it lands at index 3. It is then selected, scrolled into view, and its
    * date cell opened for editing.
    */
   public void add()
   {
      if(productAllocationTable.isEditing())
      {
         if(productAllocationTable.getCellEditor() instanceof DefaultCellEditor)
         {
            ((DefaultCellEditor)productAllocationTable.getCellEditor()).stopCellEditing(); 
         }

         if(productAllocationTable.getCellEditor() instanceof DateTableCellEditor)
         {
            ((DateTableCellEditor)productAllocationTable.getCellEditor()).stopCellEditing(); 
         }
      }

      int rowId = 0;

      if(productAllocationTable.getSelectedRowCount() > 0)
      {
         rowId = productAllocationTable.getSelectedRow();
         rowId++;
      }
         
      productAllocationModel.addRow(rowId);   

      setColumnSizes();
      setColumnCells();

      // The insert's fireTableChanged(null) has already cleared the selection, so this leaves only
      // the new row selected.
      productAllocationTable.addRowSelectionInterval(rowId, rowId);
      
      scrollRowToVisible(rowId);

      editCell(rowId, 0);              
   }      

   public void save(long productID)
   throws Exception
   {
      this.productID = productID;       
      save();                                    
   }
      
   /**
    * Stops any open edit so its value is in the model, then writes every modified row. An
    * exception from the model is rethrown unchanged, and the column setup below then does not run.
    * No commit is issued in this method.
    */
   private void save()
   throws Exception
   {
      if(productAllocationTable.isEditing())
      {
         if(productAllocationTable.getCellEditor() instanceof DefaultCellEditor)
         {
            ((DefaultCellEditor)productAllocationTable.getCellEditor()).stopCellEditing(); 
         }

         if(productAllocationTable.getCellEditor() instanceof DateTableCellEditor)
         {
            ((DateTableCellEditor)productAllocationTable.getCellEditor()).stopCellEditing(); 
         }
      }

      try
      {
         productAllocationModel.save();                            
      }
      catch(Exception e)
      {
         throw e;
      }
      
      setColumnSizes();
      setColumnCells();
   }
   
   /**
    * Asks for confirmation after stopping any edit; answering No or closing the dialog returns
    * without deleting.
    */
   public void delete()
   throws Exception
   {
      if(productAllocationTable.isEditing())
      {
         if(productAllocationTable.getCellEditor() instanceof DefaultCellEditor)
         {
            ((DefaultCellEditor)productAllocationTable.getCellEditor()).stopCellEditing(); 
         }

         if(productAllocationTable.getCellEditor() instanceof DateTableCellEditor)
         {
            ((DateTableCellEditor)productAllocationTable.getCellEditor()).stopCellEditing(); 
         }
      }

      int option = JOptionPane.showConfirmDialog(parentFrame,
                                        "Delete the selected record(s)", 
                                        "Delete",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE);

      if(option != JOptionPane.YES_OPTION)
      {
         return;   
      }

      int rowId = 0;

      if(productAllocationTable.getSelectedRowCount() > 0)
      {
         rowId = productAllocationTable.getSelectedRow();
         // getSelectedRows returns indexes in ascending order. The loop walks them from last to
         // first so each deletion leaves the lower indexes still pointing at their rows; for
         // selected rows 1 and 3, row 3 goes first, whereas deleting 1 first would turn the old
         // row 3 into row 2.
         int selectRows[] = productAllocationTable.getSelectedRows();

         for(int row = productAllocationTable.getSelectedRowCount() - 1; row >= 0; row--)
         {         
            rowId = selectRows[row]; 

            try
            {
               productAllocationModel.deleteRow(rowId);
            }
            catch(Exception e)
            {
               throw e;
            }

            // After each removal the row above the deleted one is selected, or row 0 when the top
            // row went, so a row stays selected while rows remain.
            if(productAllocationModel.getRowCount() > 0)
            {
               productAllocationTable.clearSelection();
                              
               if(rowId == 0)
               {
                  productAllocationTable.addRowSelectionInterval(0, 0);            
               }
               else
               {
                  productAllocationTable.addRowSelectionInterval(rowId - 1, rowId - 1);  
               }
            }
         }

         try
         {
            // One commit covers every deleted row. If it fails, a rollback is tried, any rollback
            // error is ignored, and the commit error is shown. A deleteRow failure inside the loop
            // is rethrown before this point, so neither commit nor rollback runs then.
            DatabaseManager.commit("db");
         }
         catch(Exception ce)
         {
            try
            {
               DatabaseManager.rollback("db");
            }
            catch(Exception e)
            {
            }
            
            JOptionPane.showMessageDialog(parentFrame,
                                          "Could not commit the transaction\n" + ce.getMessage(),
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
         }
      }
      else 
      {
         throw new Exception("No Row Selected");
      }
   }
   
   public boolean modified()
   {
      return productAllocationModel.modified();   
   }

   public int getRowCount()
   {
      return productAllocationModel.getRowCount();
   }
     
   /**
    * Needs a selected, saved row. With no selection getSelectedRow gives -1 and elementAt throws,
    * and an unsaved row's key is null, so unboxing it throws.
    */
   public long getAllocationID()
   {
      int selectedRow = productAllocationTable.getSelectedRow();
      
      long ID = (Long)productAllocationModel.getKeyValueAt(selectedRow, 0);
      
      return ID;
   }   
   
   /**
    * rows holds six display values per row: a Date or null, then five strings. keys holds a
    * one-element vector with the database ID, null until the row is saved. modifiedRows lists the
    * indexes of rows that save() must write. Every insert or removal must touch rows and keys at
    * the same index and shift modifiedRows to match.
    */
   class ProductAllocationModel
   extends AbstractTableModel
   {
      String query;      
      String countQuery;
      ResultSet resultSet;
      
      String[] columnNames = {"Date",                                                      
                              "Cases",
                              "Allocated",
                              "%",
                              "Taken",
                              "%"};
         
      Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
      Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
      Vector<Integer> modifiedRows = new Vector<Integer>();    

      public ProductAllocationModel()
      {
      }
      
      /**
       * All three vectors are replaced before querying, so nothing counts as modified after a
       * load. If the query fails partway, rows already read stay in the new vectors and no change
       * event is fired.
       */
      public void executeQuery()
      throws Exception
      {
         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();
         modifiedRows = new Vector<Integer>();

         LightDateField allocationDate = new LightDateField();
         allocationDate.setDisplayFormat(Params.dateFormat, 
                                         Params.dateDelimiter, 
                                         Params.dateDBFormat); 

         LightAmountField numCases = new LightAmountField();     
         LightAmountField numCasesAllocated = new LightAmountField();     
         LightAmountField percentageCasesAllocated = new LightAmountField();     
         LightAmountField numCasesTaken = new LightAmountField();     
         LightAmountField percentageCasesTaken = new LightAmountField();     
      
         int rowId = 0;

         query = " select ID," +
 				      "\t AllocationDate," +
 				      "        NumCases" +
 				      " from   tblProductAllocation" +
 				      " where" +
 				      "\t ProductID = " + productID;

         // Only sort columns 0 and 1 add an order by clause. sortDirection is only ever "asc" or
         // "desc", set by the header listener.
         if(sortColumn == 0)
         {
            query += " order by AllocationDate " + sortDirection;
         }

         if(sortColumn == 1)
         {
            query += " order by NumCases " + sortDirection;
         }

         try
         {    
            resultSet = DatabaseManager.executeQuery("db_statement", query);
         	                  
		    while(resultSet.next())
		    {
               long ID = resultSet.getLong(1); 
               allocationDate.setDate(resultSet.getDate(2));    
               numCases.setAmount(resultSet.getFloat(3));     

               Vector<Object> newRow = new Vector<Object>();
               // An empty date text is stored as null, which save() rejects with "Please enter a
               // date".
               if(allocationDate.getText().equals(""))
               {
                  newRow.addElement(null);
               }
               else
               {
                  newRow.addElement(allocationDate.getDate().getTime());
               }
               // The case count is stored as the LightAmountField's formatted text. Columns 2 to 5
               // start as the text of fresh fields and are then filled by setAllocationDetails.
               newRow.addElement(numCases.getText());
               newRow.addElement(numCasesAllocated.getText());
               newRow.addElement(percentageCasesAllocated.getText());
               newRow.addElement(numCasesTaken.getText());
               newRow.addElement(percentageCasesTaken.getText());

               rows.addElement(newRow);

               Vector<Object> newKey = new Vector<Object>();
               newKey.addElement(new Long(ID));

               keys.addElement(newKey);
      
               // rowId counts the rows added so far, so it is the index of the row just appended.
               // setAllocationDetails writes columns 2 to 5 through setValueAt, which marks rows
               // modified only for columns 0 and 1, so loaded rows stay unmodified. Its query uses
               // "db_statement2" while this loop is still reading a result set from
               // "db_statement".
               setAllocationDetails(rowId);

               rowId++;
			}
		
		    resultSet.close();
		}
		catch(SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
								"Database error code:" + ex.getErrorCode());
		}
      
         try
         {
            // JTable treats a null event as a structure change: it rebuilds columns and clears the
            // selection, which is why the outer panel reapplies widths and cell setup after each
            // load.
            fireTableChanged(null);	
         }
         catch(Exception e)
         {
         }
      }
   
      public void clear()
      {
         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();
         modifiedRows = new Vector<Integer>();
         
         try
         {
            fireTableChanged(null);	
         }
         catch(Exception e)
         {
         }
      }
   
      /**
       * Modified indexes at or after the insert point shift up by one, and the new row is then
       * marked modified. Example: modifiedRows [2, 5] with an insert at 3 becomes [2, 6, 3].
       */
      public void addRow(int rowId)
      {
         for(int i = 0; i < modifiedRows.size(); i++)
         {
            int row = modifiedRows.elementAt(i).intValue();
            
            if(row >= rowId)
            {
               modifiedRows.setElementAt(new Integer(row + 1), i);   
            }
         }
         
         Vector<Object> newRow = new Vector<Object>();
         
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);

         rows.insertElementAt(newRow, rowId);
         
         Vector<Object> newKey = new Vector<Object>();
         newKey.addElement(null);
         
         keys.insertElementAt(newKey, rowId);
   
         if(modifiedRows.indexOf(new Integer(rowId)) < 0)
         {
            modifiedRows.addElement(new Integer(rowId));                   
         }

         try
         {
            fireTableChanged(null);	
         }
         catch(Exception e)
         {
         }      
      }

      /**
       * A row found in the database by checkDBRow is deleted there first; an unsaved row, with a
       * null key, is only removed from memory. A database failure is rethrown before any in-memory
       * change.
       */
      public void deleteRow(int rowId)
      throws Exception
      {
         try
         {
            if(checkDBRow(rowId))
            {            
               long ID = (Long)getKeyValueAt(rowId, 0);
	  
               String delete = " delete"
            	               + " from tblProductAllocation"
            	               + " where"
            	               + "  ID = " + ID;
	  
               try
               {
                  DatabaseManager.executeUpdate("db_statement", delete);
               }
               catch(SQLException ex)
               {
                  throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                                            "Database error code:" + ex.getErrorCode());
               }
            }
         }
         catch(Exception e)
         {
            throw e;
         }

         if(modifiedRows.indexOf(new Integer(rowId)) >= 0)
         {
            // A boxed Integer selects Vector.remove(Object), removing the index value itself
            // rather than the element at that position.
            modifiedRows.remove(new Integer(rowId));                   
         }
      
         // Indexes above the removed row shift down by one. Example: [1, 4, 6] with row 4 deleted
         // becomes [1, 5].
         for(int i = 0; i < modifiedRows.size(); i++)
         {
            int row = modifiedRows.elementAt(i).intValue();
            
            if(row > rowId)
            {
               modifiedRows.setElementAt(new Integer(row - 1), i);   
            }
         }
      
         rows.removeElementAt(rowId);         
         keys.removeElementAt(rowId);

         fireTableRowsDeleted(rowId, rowId);
      }

      /**
       * Rows are written in the order they entered modifiedRows. A missing date or case count
       * throws at that row, after earlier rows in the list have already been written, and the list
       * is not cleared. It is cleared only when every row succeeds.
       */
      public void save()
      throws Exception
      {
         String saveStatement = "";
         LightDateField allocationDate = new LightDateField();
         allocationDate.setDisplayFormat(Params.dateFormat, 
                                         Params.dateDelimiter, 
                                         Params.dateDBFormat);  
         LightAmountField numCases = new LightAmountField();     

         for(int row = 0; row < modifiedRows.size(); row++)
         {
            int rowId = modifiedRows.elementAt(row).intValue();

            if(((Date)getValueAt(rowId, 0)) == null)
            {
               throw new Exception("Please enter a date");
            }

            if(((String)getValueAt(rowId, 1)) == null || ((String)getValueAt(rowId, 1)).equals(""))
            {
               throw new Exception("Please enter a number of cases");
            }

            try
            {
               allocationDate.setDate((Date)getValueAt(rowId, 0));
            }
            catch(Exception e)
            {
            }

            try
            {
               numCases.setAmount((String)getValueAt(rowId, 1));
            }
            catch(Exception e)
            {
            }

            long ID = 0;
   
            try
            {
	           // A row whose key matches a database record is updated. Any other row gets a new ID
	           // from IDGenerator, stored in its key before the insert, so a later save of that
	           // row takes the update branch.
	           if(checkDBRow(rowId))
	   	       {
                  ID = (Long)getKeyValueAt(rowId, 0);
      
                  saveStatement = " update tblProductAllocation" +
     						          " set    AllocationDate = " + allocationDate.getDBDate() + "," +     								          
        								  "        NumCases = " + numCases.getAmount() +
	     							      " where  ID = " + ID;
	  
	              try
	              {
	                 DatabaseManager.executeUpdate("db_statement", saveStatement);
	              }
	              catch(SQLException ex)
	              {
		             throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
								   "Database error code:" + ex.getErrorCode());
                  }           
               }
               else
               {
                  try
                  {
                     ID = (int)IDGenerator.getID("tblProductAllocation", "ID");
                     setKeyValueAt(new Long(ID), rowId, 0);
                  }
                  catch(Exception e)
                  {
                     throw e;
                  }

     	          saveStatement = " insert into tblProductAllocation" +
                                  "   (ID," +
                                  "    ProductID," +
     							  "    AllocationDate," +
						          "    NumCases)" +
                                  " values (" + 
                                     ID + "," +
                                     productID + "," +
    							     allocationDate.getDBDate() + "," +
								     numCases.getAmount() + ")";

	              try
	              {
	                 DatabaseManager.executeUpdate("db_statement", saveStatement);
	              }
	              catch(SQLException ex)
	              {
		             throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
								         "Database error code:" + ex.getErrorCode());
	    		  }
               }
   	       }
	       catch(Exception e)
	       {
	          throw e;
	       }
         }

         modifiedRows = new Vector<Integer>();                
      }

      /**
       * Returns true only when the row has a key and a select on that ID returns a row. An unsaved
       * row, with a null key, returns false without querying.
       */
      private boolean checkDBRow(int rowId)
      throws Exception
      {
	     boolean DBrecord = false;

         if(getKeyValueAt(rowId, 0) != null)
         {
            long ID = (Long)getKeyValueAt(rowId, 0);
      
            try
	        {
               String query = " select 0" +
  	                          " from   tblProductAllocation" +
   	                          " where" +
 	                          "  ID = " + ID;
 	   	  
               resultSet = DatabaseManager.executeQuery("db_statement", query);
            	   				
			   if(resultSet.next())
			   {
				  DBrecord = true;				   
     		   }

			   resultSet.close();
	        }
	        catch(SQLException ex)
			{
  			   throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
								"Database error code:" + ex.getErrorCode());
            }
         }

         return DBrecord;           
      }

      public int getColumnCount()
      {
         return columnNames.length;
      }
   
      public int getRowCount()
      {
         return rows.size();
      }
   
      public String getColumnName(int column)
      {
         if(columnNames[column] != null)
         {
            return columnNames[column];
         }
         else
         {
            return "";
         }      
      }
   
      public Class getColumnClass(int column)
      {
         if(column == 0)
         {
            return Date.class;            	 
         }
     
         if(column == 1)
         {
            return String.class;            	 
         }
     
         if(column == 2)
         {
            return String.class;            	 
         }
     
         if(column == 3)
         {
            return String.class;            	 
         }
     
         if(column == 4)
         {
            return String.class;            	 
         }
     
         if(column == 5)
         {
            return String.class;            	 
         }
     
         return Object.class;      
      }
   
      /**
       * Columns 2 to 5 are computed from other tables and are never editable; the date and case
       * columns follow the panel's updateable flag.
       */
      public boolean isCellEditable(int row, int column)
      {
         if(column == 2 || column == 3 || column == 4 || column == 5)
         {
            return false;
         }

         return updateable;
      }
   
      public Object getKeyValueAt(int aRow, int aColumn)
      {
         Vector<Object> key = keys.elementAt(aRow);
         return key.elementAt(aColumn);
      }       

      public Object getValueAt(int aRow, int aColumn)
      {
         Vector<Object> row = rows.elementAt(aRow);
         return row.elementAt(aColumn);
      }

      public void setKeyValueAt(Object value, int row, int column)
      {
         Vector<Object> keyRow = keys.elementAt(row);
         keyRow.setElementAt(value, column);   
      }

      /**
       * Only edits to the date or case count mark a row for saving, so setAllocationDetails' own
       * writes to columns 2 to 5 do not. A new case count is parsed and stored as the field's
       * formatted text. If parsing fails, an error is shown and the cell keeps its old value, but
       * the row is already in modifiedRows by then.
       */
      public void setValueAt(Object value, int row, int column)
      {
         if((column == 0 || column == 1) &&
            modifiedRows.indexOf(new Integer(row)) < 0)
         {
            modifiedRows.addElement(new Integer(row));                   
         }
         
         if(column == 1)
         {
            LightAmountField numCases = new LightAmountField();
            
            try
            {
               numCases.setAmount((String)value);
               value = numCases.getText();
            }
            catch(Exception ex)
            {
       	       JOptionPane.showMessageDialog(parentFrame,
        	                                     ex.getMessage(),
  	                 			                 "Error",
      	   		 			                     JOptionPane.ERROR_MESSAGE);
               return;               
            }               
         }         
               
         Vector<Object> dataRow = rows.elementAt(row);
         dataRow.setElementAt(value, column);
         fireTableCellUpdated(row, column);
         
         // Only a case-count change recomputes the derived columns; changing the date does not.
         // The recomputation's writes to columns 2 to 5 do not come back to this branch.
         if(column == 1)
         {
            try
            {
               setAllocationDetails(row);
            }
            catch(Exception ex)
            {
       	       JOptionPane.showMessageDialog(parentFrame,
            	                                 ex.getMessage(),
      	   	                 			         "Error",
          	 			                         JOptionPane.ERROR_MESSAGE);
            }                  
         } 
      }
   
      public boolean modified()
      {
         if(modifiedRows.isEmpty())
         {
            return false;
         }

         return true;
      }

      /**
       * Every derived value starts at zero and stays zero for an unsaved row. For a saved row the
       * sums come from tblCustomerProductAllocation, and each percentage is its sum divided by the
       * case count, times 100. Example: 40 cases with 30 allocated gives 75. SUM over no matching
       * rows yields SQL NULL, which JDBC getFloat reads as 0.
       */
      private void setAllocationDetails(int rowId)
      throws Exception
      {
         LightAmountField numCases = new LightAmountField();
         
         try
         {
            numCases.setAmount((String)getValueAt(rowId, 1));
         }
         catch(Exception e)
         {
         }

 	     LightDateField orderPlacedDateFrom = new LightDateField();
		 orderPlacedDateFrom.setDisplayFormat(Params.dateFormat, 
                                              Params.dateDelimiter, 
                                              Params.dateDBFormat);  

 	     try
	     {
		    orderPlacedDateFrom.setDate((Date)getValueAt(rowId, 0));
	     }
	     catch(Exception e)
	     {}

 	     LightDateField orderPlacedDateTo = new LightDateField();
		 orderPlacedDateTo.setDisplayFormat(Params.dateFormat, 
                                            Params.dateDelimiter, 
                                            Params.dateDBFormat);  

         LightAmountField numCasesAllocated = new LightAmountField();
         LightAmountField percentageCasesAllocated = new LightAmountField();
         LightAmountField numCasesTaken = new LightAmountField();
         LightAmountField percentageCasesTaken = new LightAmountField();
         
         numCasesAllocated.setAmount(0.0);
         percentageCasesAllocated.setAmount(0.0);
         numCasesTaken.setAmount(0.0);
         percentageCasesTaken.setAmount(0.0);
         
         if(getKeyValueAt(rowId, 0) != null)
         {
            long ID = (Long)getKeyValueAt(rowId, 0);

            String query = " select SUM(CasesAllocated)," +
                           "        SUM(CasesTaken)" +
                           " from   tblCustomerProductAllocation" +
                           " where" +
                           "  ProductAllocationID = " + ID;

            try
            {
               ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
      	
               if(resultSet.next())
               {
                  numCasesAllocated.setAmount(resultSet.getFloat(1));
                  numCasesTaken.setAmount(resultSet.getFloat(2));

                  percentageCasesAllocated.setAmount(((float)numCasesAllocated.getAmount() / (float)numCases.getAmount()) * 100.0F);
                  percentageCasesTaken.setAmount((numCasesTaken.getAmount() / (float)numCases.getAmount()) * 100.0);
               }

                resultSet.close();
             }
             catch(SQLException ex)
             {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                                    "Database error code:" + ex.getErrorCode());
             }                                    
         }

         setValueAt(numCasesAllocated.getText(), rowId, 2);
         setValueAt(percentageCasesAllocated.getText(), rowId, 3);
         setValueAt(numCasesTaken.getText(), rowId, 4);
         setValueAt(percentageCasesTaken.getText(), rowId, 5);         
      }
   }  
    
   /**
    * Draws columns 2 to 5 in red when allocated or taken cases are below the row's case count, or
    * when a percentage is below 100, and in black otherwise. Example: 40 cases with 35 taken turns
    * the Taken cell red. It reads the case count from the model at the given row and fills the
    * inherited label and labelPanel.
    */
   class HighlightTableCellRenderer
   extends MyDefaultCellRenderer 
   {
      public Component getTableCellRendererComponent(JTable table, 
 					                                 Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus, 
                                                     int row, 
                                                     int column) 
      {
         Color col = Color.BLACK;

         LightAmountField numCases = new LightAmountField();

         try
         {
            numCases.setAmount((String)productAllocationModel.getValueAt(row, 1));
         }
         catch(Exception e)
         {}

         // fewer cases allocated than available
         if(column == 2)
         {
            LightAmountField numCasesAllocated = new LightAmountField();

            try
            {
               numCasesAllocated.setAmount((String)value);
            }
            catch(Exception e)
            {}

            if(numCasesAllocated.getAmount() < numCases.getAmount())
            {
               col = Color.RED;
            }
         }

         // fewer cases taken than available
         if(column == 4)
         {
            LightAmountField numCasesTaken = new LightAmountField();

            try
            {
               numCasesTaken.setAmount((String)value);
            }
            catch(Exception e)
            {}

            if(numCasesTaken.getAmount() < (float)numCases.getAmount())
            {
               col = Color.RED;
            }
         }

         // percentage below 100
         if(column == 3 || column == 5)
         {
            LightAmountField percentage = new LightAmountField();

            try
            {
               percentage.setAmount((String)value);
            }
            catch(Exception e)
            {}

            if(percentage.getAmount() < 100.0)
            {
               col = Color.RED;
            }
         }
           
         label.setForeground(col);
         
         // The block below sets the label background again, so it decides the final colour; it
         // also uses selection colours when the cell only has focus.
         if(!isSelected)
         {
            label.setBackground(Color.WHITE);
         }
         else
         {
            label.setBackground(table.getSelectionBackground());
         }

		 if(isSelected || hasFocus) 
         {              
	        label.setBackground(table.getSelectionBackground());                                
  		    labelPanel.setForeground(table.getSelectionForeground());                            
		    labelPanel.setBackground(table.getSelectionBackground());                                
         }
         else 
         {
	        label.setBackground(table.getBackground());                        
		    labelPanel.setForeground(table.getForeground());                            
		    labelPanel.setBackground(table.getBackground());                                
         }

		 label.setText((value == null) ? "" : value.toString());

         return labelPanel;
      }   
   }       
}
