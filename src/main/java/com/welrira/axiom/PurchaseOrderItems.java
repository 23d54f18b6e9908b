/*
 * Shows the line items of one purchase order in a paged, sortable Swing table, recalculates
 * derived figures as cells are edited, and writes the items, their stock and stock item rows,
 * audit entries and product transactions to the database. The outer panel builds the table, its
 * renderers, editors and paging bar, and relays calls from its owner. The inner model holds each
 * page as display strings in rows, with a parallel keys vector of ids and bottle weight and a
 * modifiedRows list of edited row indexes. The owner object is reached only by reflection: its
 * public methods supply warehouse, supplier, currency symbols, duty-paid flag and order date, and
 * receive the order totals. A typical sequence is find(orderID) to load, edits or showProduct to
 * change rows, then save(orderID, landedDate) to write the rows listed in modifiedRows; any reload
 * discards unsaved edits.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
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
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class PurchaseOrderItems extends JPanel
{
   /**
    * Owner object whose public methods (actionSave, getWarehouseID, setTotalAmount and the others
    * below) are looked up by name and invoked reflectively. A method it lacks surfaces as
    * NoSuchMethodException from the getter wrappers, or only as a printed stack trace from the
    * setter wrappers.
    */
   private Object parent;
   /**
    * Owner window for every message, confirm and rotation-number dialog, and passed on to the
    * product chooser and the multi-line name editor.
    */
   private JFrame parentFrame;
   /**
    * Order whose items are shown; find, save and clear set it, and every query and statement in
    * the model filters on it, so it must be set before executeQuery or the model's save runs.
    */
   private long purchaseOrderID;
   /**
    * Warehouse RH&D rate, its basis and the half-rate volume threshold, loaded together by
    * getWarehouseRHD and read by the model's save when a row has no RH&D cost entered; they keep
    * their previous values when no rate row matches.
    */
   private float warehouseRHDCost = 0;
   /**
    * Basis of the rate: save charges per case when this is 1 and per pallet when it is 2; any
    * other value leaves a calculated cost at 0.
    */
   private int warehouseRHDCostPer = 0;
   private float warehouseHalfRateVolume = 0;
   private PurchaseOrderItemModel purchaseOrderItemModel = new PurchaseOrderItemModel();
   /**
    * The table is built from the model, so it creates its own columns from that model; every
    * fireTableChanged(null) makes it rebuild them, dropping widths, renderers and editors. That is
    * why setColumnSizes and setColumnCells are called again after each full reload, clear or
    * insert.
    */
   private JTable purchaseOrderItemTable = new JTable(purchaseOrderItemModel);
   private JScrollPane purchaseOrderItemTableScrollPane =
      new JScrollPane(purchaseOrderItemTable);
   private JButton navigateBack;
   private JButton navigateForward;
   private JLabel navigateLabel = new JLabel();
   /**
    * Model column index of the current sort and its direction; both are spliced straight into the
    * order by clause built in executeQuery, and the header click handler flips the direction when
    * the same column is clicked again.
    */
   private int sortColumn = 0;
   private String sortDirection = "asc";
   /**
    * Product chooser opened by add; any earlier one is closed before a new one is made.
    */
   private ChooseProduct chooseProduct;
   /**
    * Raised around the nested setValueAt calls that write derived cells, so those calls store
    * their value but skip the recalculation block and cannot recurse.
    */
   private boolean refresh = false;
   /**
    * Supplied by the public save; the model's save requires it to be non-empty before creating a
    * new stock item and writes it as that item's landed date.
    */
   private LightDateField landedAtWarehouseDate;
   /**
    * Lowest selected row index, kept current by the selection listener and used by
    * changeRotationNumber and its dialog to address the model row.
    */
   private int selectedRow;
   /**
    * Last key pressed in a cell editor; each Tab handler reads the Shift state from it and then
    * clears it to null.
    */
   private KeyEvent lastKeyEvent;
   /**
    * True only while the rotation dialog writes its new value into the model, so setValueAt leaves
    * the row out of modifiedRows; the change has already been committed to the database by then.
    */
   private boolean changingRotationNumber = false;

   /**
    * Model column indexes; they must match the order of columnNames and the order in which
    * loadRecordSet and addRow build each row vector, since sorting, renderers, editors and
    * recalculation all address cells through them.
    */
   private static final int productCodeColumn = 0;
   private static final int productNameColumn = 1;
   private static final int casePriceColumn = 2;
   private static final int casesOrderedColumn = 3;
   private static final int looseBottlesOrderedColumn = 4;
   private static final int totalBottlesOrderedColumn = 5;
   private static final int totalAmountColumn = 6;
   private static final int weightColumn = 7;
   private static final int numPalletsColumn = 8;
   private static final int rotationNumberColumn = 9;
   private static final int casesReceivedColumn = 10;
   private static final int looseBottlesReceivedColumn = 11;
   private static final int totalBottlesReceivedColumn = 12;
   private static final int rhdCostColumn = 13;
   private static final int bestBeforeDateColumn = 14;

   // format for item cost
   private AmountFieldFormat costPriceFormat =
      new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", true, false);

   // format for total amount
   private AmountFieldFormat totalAmountFormat =
      new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", true, false);

   // format for rhd cost
   private AmountFieldFormat rhandDCostFormat =
      new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", true, false);

   /**
    * Builds the table first, then the navigation bar below it; the navigation buttons start
    * disabled and are switched on by find and the page handlers.
    */
   PurchaseOrderItems(Object parent, JFrame parentFrame)
   {
      this.parent = parent;
      this.parentFrame = parentFrame;
      resultsTable();

      JPanel navigationPanel = setupNavigationPanel();
      setLayout(new BorderLayout());
      add(purchaseOrderItemTableScrollPane, BorderLayout.CENTER);
      add(navigationPanel, BorderLayout.SOUTH);
   }

   private void resultsTable()
   {
      purchaseOrderItemTable.setPreferredScrollableViewportSize(new Dimension(950, 100));
      setColumnSizes();
      setColumnCells();
      purchaseOrderItemTable.setShowHorizontalLines(false);
      // Rows are doubled in height so the multi-line product name renderer has room for a second
      // line.
      purchaseOrderItemTable
         .setRowHeight(purchaseOrderItemTable.getRowHeight() * 2);
      // A single click on a header sorts by that column by rerunning the query, not by sorting the
      // loaded rows in memory.
      JTableHeader th = purchaseOrderItemTable.getTableHeader();
      th.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            TableColumnModel columnModel = purchaseOrderItemTable.getColumnModel();
            // The x position is mapped to a view column and then to the model index, so the right
            // column is sorted even after the user drags columns into another order.
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = purchaseOrderItemTable.convertColumnIndexToModel(viewColumn);
            if (e.getClickCount() == 1 && column != -1)
            {
               try
               {
                  // check if modifications done
                  if (modified())
                  {
                     // find reloads the rows and discards the modified list, so this is the last
                     // chance to keep edits. Only Yes saves. No carries on sorting and the edits are
                     // lost; Cancel abandons the sort.
                     int option = JOptionPane.showConfirmDialog(parentFrame,
                        "Do you want to save the changes made", "Save Changes",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                     // Closing the dialog counts as Cancel, so the sort is abandoned and the edits
                     // stay in the model.
                     if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
                     {
                        return;
                     }
                     if (option == JOptionPane.YES_OPTION)
                     {
                        // If the owner's save throws, the catch below reports it and the sort does
                        // not run.
                        actionSave();
                     }
                  }
                  // Clicking the current sort column flips between asc and desc; any other column
                  // starts ascending. Columns with no case in executeQuery, such as weight or
                  // rotation number, still change sortColumn but add no order by.
                  if (column == sortColumn)
                  {
                     if (sortDirection.equals("asc"))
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
                  // find reruns the query from the first page, replacing rows, keys and
                  // modifiedRows.
                  find();
               }
               catch (Exception ex)
               {
                  JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
                     JOptionPane.ERROR_MESSAGE);
               }
            }

         }

      });

      purchaseOrderItemTable.getSelectionModel().addListSelectionListener(
         new ListSelectionListener()
         {
            public void valueChanged(ListSelectionEvent e)
            {
               // getMinSelectionIndex gives -1 when nothing is selected, which falls to the final
               // else and disables the owner's button.
               selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
               // key 3 holds the stock item id
               if (selectedRow >= 0
                  && purchaseOrderItemModel.getKeyValueAt(selectedRow, 3) != null)
               {
                  // Rows loaded from the database carry a stock item id, 0 when none exists; rows
                  // added by showProduct have a null key 3 until they are saved with a rotation
                  // number.
                  long stockItemID =
                     ((Long) purchaseOrderItemModel.getKeyValueAt(selectedRow, 3))
                        .longValue();
                  String rotationNumber =
                     (String) purchaseOrderItemModel.getValueAt(selectedRow,
                        rotationNumberColumn);
                  // The owner's change-rotation button is enabled only when the row has a stock
                  // item (id above 0) and a non-blank rotation number, the same test
                  // changeRotationNumber applies before opening its dialog.
                  if (stockItemID > 0 && (rotationNumber != null)
                     && !rotationNumber.trim().equals(""))
                  {
                     setChangeRotationButtonEnabled(true);
                  }
                  else
                  {
                     setChangeRotationButtonEnabled(false);
                  }
               }
               else
               {
                  setChangeRotationButtonEnabled(false);
               }
            }
         });
   }

   /**
    * Creates the back and forward paging buttons and the records label, lays them out as two
    * halves of one row, and wires the buttons to the model's paging methods.
    */
   private JPanel setupNavigationPanel()
   {
      navigateBack = new JButton(Images.backIcon);
      navigateForward = new JButton(Images.forwardIcon);

      navigateBack.setToolTipText("Previous group of records");
      navigateForward.setToolTipText("Next group of records");

      navigateBack.setPreferredSize(new Dimension(22, 22));
      navigateForward.setPreferredSize(new Dimension(22, 22));

      // Both start disabled; find enables forward when more pages exist, and the handlers below
      // reset both after each page move.
      navigateBack.setEnabled(false);
      navigateForward.setEnabled(false);

      navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
      navigateLabel.setForeground(Color.black);

      // After loading the previous page the column settings are reapplied, because loadRecordSet
      // fires a full table change, and the first row is selected. Back stays enabled unless the
      // page now starts at record 1, and forward follows the model's endOfRecords flag.
      navigateBack.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            try
            {
               navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               purchaseOrderItemModel.previousRecordSet();
               navigateBack.setCursor(Cursor.getDefaultCursor());
               setColumnSizes();
               setColumnCells();
               // The full table change cleared the selection, so row 0 is selected again; this
               // needs at least one row on the page.
               purchaseOrderItemTable.addRowSelectionInterval(0, 0);
               purchaseOrderItemTable.requestFocus();
               if (purchaseOrderItemModel.getFirstRecordSetRow() == 1)
               {
                  navigateBack.setEnabled(false);
               }
               else
               {
                  navigateBack.setEnabled(true);
               }
               if (purchaseOrderItemModel.getEndOfRecords())
               {
                  navigateForward.setEnabled(false);
               }
               else
               {
                  navigateForward.setEnabled(true);
               }
            }
            catch (Exception e)
            {
               JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error",
                  JOptionPane.ERROR_MESSAGE);
            }
         }
      });

      // Mirror of the back handler: load the next page, reapply column settings, select the first
      // row and reset both buttons from the paging state.
      navigateForward.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            try
            {
               navigateForward
                  .setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               // nextRecordSet does nothing once endOfRecords is set; otherwise it reruns the
               // query and skips past the rows already shown.
               purchaseOrderItemModel.nextRecordSet();
               navigateForward.setCursor(Cursor.getDefaultCursor());
               setColumnSizes();
               setColumnCells();
               purchaseOrderItemTable.addRowSelectionInterval(0, 0);
               purchaseOrderItemTable.requestFocus();
               // After a forward move the page no longer starts at record 1, so back is enabled.
               if (purchaseOrderItemModel.getFirstRecordSetRow() == 1)
               {
                  navigateBack.setEnabled(false);
               }
               else
               {
                  navigateBack.setEnabled(true);
               }
               if (purchaseOrderItemModel.getEndOfRecords())
               {
                  navigateForward.setEnabled(false);
               }
               else
               {
                  navigateForward.setEnabled(true);
               }
            }
            catch (Exception e)
            {
               JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error",
                  JOptionPane.ERROR_MESSAGE);
            }
         }
      });

      // Label on the left half and the two buttons on the right half of a one-row, two-column
      // grid.
      JPanel navLabelPanel = new JPanel();
      navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      navLabelPanel.add(navigateLabel);
      JPanel navButtonPanel = new JPanel();
      navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      navButtonPanel.add(navigateBack);
      navButtonPanel.add(navigateForward);
      JPanel navPanel = new JPanel();
      navPanel.setLayout(new GridLayout(0, 2, 0, 0));
      navPanel.add(navLabelPanel);
      navPanel.add(navButtonPanel);
      return navPanel;
   }

   //set column widths
   private void setColumnSizes()
   {
      // Preferred widths in pixels for the fifteen columns. getColumn takes a view position, and
      // after each rebuild from the model the view order matches the model order these constants
      // use.
      TableColumn column = null;

      column = purchaseOrderItemTable.getColumnModel().getColumn(productCodeColumn);
      column.setPreferredWidth(80);
      column = purchaseOrderItemTable.getColumnModel().getColumn(productNameColumn);
      column.setPreferredWidth(200);
      column = purchaseOrderItemTable.getColumnModel().getColumn(casePriceColumn);
      column.setPreferredWidth(50);
      column =
         purchaseOrderItemTable.getColumnModel().getColumn(casesOrderedColumn);
      column.setPreferredWidth(50);
      column =
         purchaseOrderItemTable.getColumnModel().getColumn(looseBottlesOrderedColumn);
      column.setPreferredWidth(50);
      column =
         purchaseOrderItemTable.getColumnModel().getColumn(totalBottlesOrderedColumn);
      column.setPreferredWidth(50);
      column =
         purchaseOrderItemTable.getColumnModel().getColumn(totalAmountColumn);
      column.setPreferredWidth(70);
      column = purchaseOrderItemTable.getColumnModel().getColumn(weightColumn);
      column.setPreferredWidth(50);
      column = purchaseOrderItemTable.getColumnModel().getColumn(numPalletsColumn);
      column.setPreferredWidth(50);
      column =
         purchaseOrderItemTable.getColumnModel().getColumn(rotationNumberColumn);
      column.setPreferredWidth(100);
      column =
         purchaseOrderItemTable.getColumnModel().getColumn(casesReceivedColumn);
      column.setPreferredWidth(50);
      column =
         purchaseOrderItemTable.getColumnModel().getColumn(looseBottlesReceivedColumn);
      column.setPreferredWidth(50);
      column =
         purchaseOrderItemTable.getColumnModel().getColumn(totalBottlesReceivedColumn);
      column.setPreferredWidth(50);
      column =
         purchaseOrderItemTable.getColumnModel().getColumn(rhdCostColumn);
      column.setPreferredWidth(50);
      column =
         purchaseOrderItemTable.getColumnModel().getColumn(bestBeforeDateColumn);
      column.setPreferredWidth(80);

      // Header height is fixed at 32 pixels so the two-line HTML column titles fit.
      JTableHeader header = purchaseOrderItemTable.getTableHeader();
      header.setPreferredSize(new Dimension(header.getWidth(), 32));
   }

   private void setColumnCells()
   {
      // column header
      TableCellRenderer headerRenderer =
         purchaseOrderItemTable.getTableHeader().getDefaultRenderer();
      // Installs a renderer on every column and an editor on each editable one; it must run after
      // every column rebuild. Each editor's Tab handler moves editing along case price, cases,
      // loose bottles, total bottles, total, rotation number, cases received, loose received,
      // total received, RH&D cost, best before and back to case price, with Shift+Tab going the
      // other way. The header tooltip and centring are applied only when the header renderer is a
      // DefaultTableCellRenderer.
      if (headerRenderer instanceof DefaultTableCellRenderer)
      {
         ((DefaultTableCellRenderer) headerRenderer)
            .setToolTipText("Purchase Order Items");
         ((DefaultTableCellRenderer) headerRenderer)
            .setHorizontalAlignment(SwingConstants.CENTER);
      }

      // column 1 - product code - align center
      MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
      renderer.setToolTipText("Product code");
      renderer.setHorizontalAlignment(SwingConstants.CENTER);
      purchaseOrderItemTable.getColumnModel().getColumn(productCodeColumn)
         .setCellRenderer(renderer);

      // column 2 - product name - multi-line component
      MultiLineCellRenderer multiLineRenderer =
         new MultiLineCellRenderer(false, false);
      multiLineRenderer.setToolTipText("Product name");
      purchaseOrderItemTable.getColumnModel().getColumn(productNameColumn)
         .setCellRenderer(multiLineRenderer);

      // The product name column gets its own multi-line editor; the model's save never writes this
      // column, so edits change only the displayed name.
      MultiLineCellEditor multiLineEditor =
         new MultiLineCellEditor(parentFrame, "Product name", false, false);
      purchaseOrderItemTable.getColumnModel().getColumn(productNameColumn)
         .setCellEditor(multiLineEditor);

      // column 3 - case price - align right
      renderer = new MyDefaultCellRenderer();
      renderer.setToolTipText("Case cost price");
      renderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(casePriceColumn)
         .setCellRenderer(renderer);

      // The case price editor uses costPriceFormat with the owner's item-cost currency symbol; a
      // failure of that reflective call is ignored and the format keeps the symbol it had.
      AmountField costPrice = new AmountField();
      costPrice.setAmountFormat(costPriceFormat);
      try
      {
         costPrice.getAmountFormat().setCurrencySymbol(getItemCostCcySymbol());
      }
      catch (Exception e1)
      {
      }
      CellEditor editor = new CellEditor(costPrice);
      // Params.editTableCellClickCount sets how many clicks open the editor, the same for every
      // column here.
      editor.setClickCountToStart(Params.editTableCellClickCount);
      editor.addKeyListener(new KeyAdapter()
      {
         // Tab is consumed so the table's own focus traversal does not also run, then editCell
         // opens the next column on the same row; Shift+Tab from case price wraps round to the
         // best before date.
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), bestBeforeDateColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), casesOrderedColumn);
               }
               lastKeyEvent = null;
            }
         }
      });

      purchaseOrderItemTable.getColumnModel().getColumn(casePriceColumn)
         .setCellEditor(editor);

      // column 4 - cases ordered - align right
      HighlightTableCellRenderer highlightRenderer =
         new HighlightTableCellRenderer();
      // Quantity columns use the highlight renderer, which turns the text red when received and
      // ordered figures disagree.
      highlightRenderer.setToolTipText("Number of whole cases ordered");
      highlightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(casesOrderedColumn)
         .setCellRenderer(highlightRenderer);

      // Whole numbers are typed here; the model's setValueAt re-parses and reformats the value and
      // then recalculates total bottles, total amount, weight and pallets for the row.
      NumberField casesOrdered = new NumberField();
      editor = new CellEditor(casesOrdered);
      editor.setClickCountToStart(Params.editTableCellClickCount);
      editor.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), casePriceColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(),
                     looseBottlesOrderedColumn);
               }
               lastKeyEvent = null;
            }
         }
      });
      purchaseOrderItemTable.getColumnModel().getColumn(casesOrderedColumn)
         .setCellEditor(editor);

      // column 5 - loose bottles ordered - align right
      highlightRenderer = new HighlightTableCellRenderer();
      highlightRenderer.setToolTipText("Number of loose bottles ordered");
      highlightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(looseBottlesOrderedColumn)
         .setCellRenderer(highlightRenderer);

      NumberField looseBottlesOrdered = new NumberField();
      editor = new CellEditor(looseBottlesOrdered);
      editor.setClickCountToStart(Params.editTableCellClickCount);
      editor.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), casesOrderedColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(),
                     totalBottlesOrderedColumn);
               }
               lastKeyEvent = null;
            }
         }
      });
      purchaseOrderItemTable.getColumnModel().getColumn(looseBottlesOrderedColumn)
         .setCellEditor(editor);

      // column 6 - bottles ordered - align right
      highlightRenderer = new HighlightTableCellRenderer();
      highlightRenderer.setToolTipText("Total number of bottles ordered");
      highlightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(totalBottlesOrderedColumn)
         .setCellRenderer(highlightRenderer);

      // Total bottles ordered can be typed directly, but any later change to cases or loose
      // bottles ordered overwrites it with cases × bottles per case + loose bottles.
      NumberField bottlesOrdered = new NumberField();
      editor = new CellEditor(bottlesOrdered);
      editor.setClickCountToStart(Params.editTableCellClickCount);
      editor.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(),
                     looseBottlesOrderedColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), totalAmountColumn);
               }
               lastKeyEvent = null;
            }
         }
      });
      purchaseOrderItemTable.getColumnModel().getColumn(totalBottlesOrderedColumn)
         .setCellEditor(editor);

      // column 7 - total amount - align right
      renderer = new MyDefaultCellRenderer();
      renderer.setToolTipText("Total amount");
      renderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(totalAmountColumn)
         .setCellRenderer(renderer);

      // A typed total is kept as entered until the case price or ordered quantities change, when
      // setValueAt recomputes it from them.
      AmountField totalAmount = new AmountField();
      totalAmount.setAmountFormat(totalAmountFormat);
      try
      {
         totalAmount.getAmountFormat().setCurrencySymbol(getItemCostCcySymbol());
      }
      catch (Exception e1)
      {
      }
      editor = new CellEditor(totalAmount);
      editor.setClickCountToStart(Params.editTableCellClickCount);
      editor.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(),
                     totalBottlesOrderedColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), rotationNumberColumn);
               }
               lastKeyEvent = null;
            }
         }
      });
      purchaseOrderItemTable.getColumnModel().getColumn(totalAmountColumn)
         .setCellEditor(editor);

      // column 8 - weight (Kg) - align right
      renderer = new MyDefaultCellRenderer();
      // Weight and pallet columns get renderers only; isCellEditable refuses them and setValueAt
      // fills them from product data.
      renderer.setToolTipText("Weight (Kg)");
      renderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(weightColumn)
         .setCellRenderer(renderer);

      // column 9 - no.pallets - align right
      renderer = new MyDefaultCellRenderer();
      renderer.setToolTipText("No of pallets");
      renderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(numPalletsColumn)
         .setCellRenderer(renderer);

      // column 10 - rotation number - align centre
      renderer = new MyDefaultCellRenderer();
      // The tooltip text is the only guidance on the number's form; neither save nor the change
      // dialog checks its format, only whether it already exists.
      renderer.setToolTipText("<html>Rotation number<br>Add -1 for line no 1<html>");
      renderer.setHorizontalAlignment(SwingConstants.CENTER);
      purchaseOrderItemTable.getColumnModel().getColumn(rotationNumberColumn)
         .setCellRenderer(renderer);

      // Editing is allowed only until a stock item exists for the row, as isCellEditable checks;
      // after that the change dialog is the way to alter it.
      TextField rotationNumber = new TextField();
      editor = new CellEditor(rotationNumber);
      editor.setClickCountToStart(Params.editTableCellClickCount);
      editor.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), totalAmountColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(),
                     casesReceivedColumn);
               }
               lastKeyEvent = null;
            }
         }
      });
      purchaseOrderItemTable.getColumnModel().getColumn(rotationNumberColumn)
         .setCellEditor(editor);

      // column 11 - cases received - align right
      highlightRenderer = new HighlightTableCellRenderer();
      highlightRenderer.setToolTipText("Number of whole cases received");
      highlightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(casesReceivedColumn)
         .setCellRenderer(highlightRenderer);

      // Changing cases received, or loose bottles received below, makes setValueAt recompute total
      // bottles received from the product's bottles per case.
      NumberField casesReceived = new NumberField();
      editor = new CellEditor(casesReceived);
      editor.setClickCountToStart(Params.editTableCellClickCount);
      editor.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), numPalletsColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(),
                     looseBottlesReceivedColumn);
               }
               lastKeyEvent = null;
            }
         }
      });
      purchaseOrderItemTable.getColumnModel().getColumn(casesReceivedColumn)
         .setCellEditor(editor);

      // column 12 - loose bottles received - align right
      highlightRenderer = new HighlightTableCellRenderer();
      highlightRenderer.setToolTipText("Number of loose bottles received");
      highlightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(looseBottlesReceivedColumn)
         .setCellRenderer(highlightRenderer);

      NumberField looseBottlesReceived = new NumberField();
      editor = new CellEditor(looseBottlesReceived);
      editor.setClickCountToStart(Params.editTableCellClickCount);
      editor.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), casesReceivedColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(),
                     totalBottlesReceivedColumn);
               }
               lastKeyEvent = null;
            }
         }
      });
      purchaseOrderItemTable.getColumnModel().getColumn(looseBottlesReceivedColumn)
         .setCellEditor(editor);

      // column 13 - total bottles received - align right
      highlightRenderer = new HighlightTableCellRenderer();
      highlightRenderer.setToolTipText("Total number of bottles received");
      highlightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(totalBottlesReceivedColumn)
         .setCellRenderer(highlightRenderer);

      NumberField totalBottlesReceived = new NumberField();
      editor = new CellEditor(totalBottlesReceived);
      editor.setClickCountToStart(Params.editTableCellClickCount);
      editor.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(),
                     looseBottlesReceivedColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), rhdCostColumn);
               }
               lastKeyEvent = null;
            }
         }
      });
      purchaseOrderItemTable.getColumnModel().getColumn(totalBottlesReceivedColumn)
         .setCellEditor(editor);

      // column 14 - rhd cost - align right
      renderer = new MyDefaultCellRenderer();
      renderer.setToolTipText("RH&D cost");
      renderer.setHorizontalAlignment(SwingConstants.RIGHT);
      purchaseOrderItemTable.getColumnModel().getColumn(rhdCostColumn)
         .setCellRenderer(renderer);

      // RH&D cost uses its own format with a fixed currency symbol rather than the owner's;
      // leaving it empty or zero lets save calculate a cost from the warehouse rate.
      AmountField rhandDCost = new AmountField();
      rhandDCost.setAmountFormat(rhandDCostFormat);
      rhandDCost.getAmountFormat().setCurrencySymbol("\u00a3");
      editor = new CellEditor(rhandDCost);
      editor.setClickCountToStart(Params.editTableCellClickCount);
      editor.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(),
                     totalBottlesReceivedColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), bestBeforeDateColumn);
               }
               lastKeyEvent = null;
            }
         }
      });
      purchaseOrderItemTable.getColumnModel().getColumn(rhdCostColumn)
         .setCellEditor(editor);

      // column 15 - best before date - align centre
      DateTableCellRenderer dateRenderer = new DateTableCellRenderer();
      dateRenderer.setToolTipText("Best before date");
      dateRenderer.setHorizontalAlignment(SwingConstants.CENTER);
      purchaseOrderItemTable.getColumnModel().getColumn(bestBeforeDateColumn)
         .setCellRenderer(dateRenderer);

      // The date editor is not a DefaultCellEditor, which is why editCell, add, save, delete and
      // changeRotationNumber test for it separately; Tab from here wraps round to case price.
      DateTableCellEditor bestBeforeDateEditor = new DateTableCellEditor();
      bestBeforeDateEditor.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent ke)
         {
            lastKeyEvent = ke;
            if (ke != null && ke.getKeyChar() == '\t')
            {
               ke.consume();
               if (lastKeyEvent.isShiftDown())
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), rhdCostColumn);
               }
               else
               {
                  editCell(purchaseOrderItemTable.getSelectedRow(), casePriceColumn);
               }
               lastKeyEvent = null;
            }
         }
      });
      purchaseOrderItemTable.getColumnModel().getColumn(bestBeforeDateColumn)
         .setCellEditor(bestBeforeDateEditor);
   }

   // scroll to ensure the given row is visible
   private void scrollRowToVisible(int row)
   {
      // Moves the viewport so the row sits at the top of the visible area, even if it was already
      // in view, then repaints the frame held in Params.
      JViewport viewport = purchaseOrderItemTableScrollPane.getViewport();
      Rectangle rect = purchaseOrderItemTable.getCellRect(row, 0, true);
      viewport.setViewPosition(rect.getLocation());
      Params.frame.repaint();
   }

   // edit row
   private void editCell(int row, int column)
   {

      // Runs later on the event queue so the key event that asked for it finishes first; then it
      // selects only the target row, starts editing the cell and gives the editor component focus.
      // The casts need the date column's editor to be a DateTableCellEditor and every other
      // target's editor to be a DefaultCellEditor, otherwise a ClassCastException is thrown inside
      // the queued task.
      EventQueue.invokeLater(new Runnable()
      {
         public void run()
         {
            purchaseOrderItemTable.clearSelection();
            purchaseOrderItemTable.addRowSelectionInterval(row, row);
            purchaseOrderItemTable.editCellAt(row, column);
            purchaseOrderItemTable.requestFocus();
            if (column == bestBeforeDateColumn)
            {
               ((DateTableCellEditor) purchaseOrderItemTable.getCellEditor(row, column))
                  .getComponent().requestFocus();
            }
            else
            {
               ((DefaultCellEditor) purchaseOrderItemTable.getCellEditor(row, column))
                  .getComponent().requestFocus();
            }
         }
      });
   }

   // call the actionSave method in the parent.
   private void actionSave() throws Exception
   {
      // Looks up a public no-argument actionSave on the owner's class and invokes it. An exception
      // thrown inside that method arrives wrapped in InvocationTargetException and is unwrapped so
      // the caller sees the original; lookup and access failures pass through unchanged.
      try
      {
         Class[] parameterTypes = null;
         Object[] arguments = null;
         Method actionSaveMethod =
            parent.getClass().getMethod("actionSave", parameterTypes);
         actionSaveMethod.invoke(parent, arguments);
         return;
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
         throw (Exception) e.getCause();
      }
   }

   // call the getWarehouseID method in the parent.
   private int getWarehouseID() throws Exception
   {
      // Same reflective pattern as actionSave; the owner must return an Integer, which is unboxed.
      // A result of 0 is read throughout as no warehouse chosen, which makes save skip all stock
      // lookup and creation and makes setSupplier skip loading rates.
      try
      {
         Class[] parameterTypes = null;
         Object[] arguments = null;
         Method getWarehouseIDMethod =
            parent.getClass().getMethod("getWarehouseID", parameterTypes);
         return ((Integer) getWarehouseIDMethod.invoke(parent, arguments)).intValue();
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
         throw (Exception) e.getCause();
      }
   }

   // call the getSupplierID method in the parent.
   private int getSupplierID() throws Exception
   {
      // add treats 0, or a failure here, as no supplier and refuses to open the product chooser;
      // getWarehouseRHD splices the value into its rate query.
      try
      {
         Class[] parameterTypes = null;
         Object[] arguments = null;
         Method getSupplierIDMethod =
            parent.getClass().getMethod("getSupplierID", parameterTypes);
         return ((Integer) getSupplierIDMethod.invoke(parent, arguments)).intValue();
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
         throw (Exception) e.getCause();
      }
   }

   // call the getItemCostCcySymbol method in the parent.
   private String getItemCostCcySymbol() throws Exception
   {
      // Supplies the currency symbol for case price and total amount formats; every caller ignores
      // its failures, so an owner without this method still works with the format's existing
      // symbol.
      try
      {
         Class[] parameterTypes = null;
         Object[] arguments = null;
         Method getItemCostCcySymbolMethod =
            parent.getClass().getMethod("getItemCostCcySymbol", parameterTypes);
         return (String) getItemCostCcySymbolMethod.invoke(parent, arguments);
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
         throw (Exception) e.getCause();
      }
   }

   // call the getPalletCostCcySymbol method in the parent.
   private String getPalletCostCcySymbol() throws Exception
   {
      // Same reflective pattern, returning the owner's pallet cost currency symbol as a String.
      try
      {
         Class[] parameterTypes = null;
         Object[] arguments = null;
         Method getPalletCostCcySymbolMethod =
            parent.getClass().getMethod("getPalletCostCcySymbol", parameterTypes);
         return (String) getPalletCostCcySymbolMethod.invoke(parent, arguments);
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
         throw (Exception) e.getCause();
      }
   }

   // call the getTransportCostCcySymbol method in the parent.
   private String getTransportCostCcySymbol() throws Exception
   {
      // Same reflective pattern, returning the owner's transport cost currency symbol as a String.
      try
      {
         Class[] parameterTypes = null;
         Object[] arguments = null;
         Method getTransportCostCcySymbolMethod =
            parent.getClass().getMethod("getTransportCostCcySymbol", parameterTypes);
         return (String) getTransportCostCcySymbolMethod.invoke(parent, arguments);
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
         throw (Exception) e.getCause();
      }
   }

   // call the getDutyPaid method in the parent.
   private boolean getDutyPaid() throws Exception
   {
      // The model's save stores 'T' or 'F' as DutyPaid on each new stock item from this result;
      // the owner must return a Boolean.
      try
      {
         Class[] parameterTypes = null;
         Object[] arguments = null;
         Method getDutyPaidMethod = parent.getClass().getMethod("getDutyPaid", parameterTypes);
         return ((Boolean) getDutyPaidMethod.invoke(parent, arguments)).booleanValue();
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
         throw (Exception) e.getCause();
      }
   }

   public void init()
   {
   }

   public void clear()
   {
      // The order id is reset and the model emptied; the model's clear fires a full table change,
      // so column settings are reapplied and the paging controls hidden.
      purchaseOrderID = 0;
      purchaseOrderItemModel.clear();
      setColumnSizes();
      setColumnCells();
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
   }

   /**
    * Public entry for loading an order: stores the id, then reloads from the first page in the
    * current sort.
    */
   public void find(long purchaseOrderID)
   {
      this.purchaseOrderID = purchaseOrderID;
      find();
   }

   // find records related to the parent records
   private void find()
   {
      // Loads the first page and pushes weight, case and pallet totals to the owner. A failure is
      // shown in a dialog and the method carries on with whatever the model now holds.
      try
      {
         purchaseOrderItemModel.executeQuery();
         purchaseOrderItemModel.calculateTotalWeight();
         purchaseOrderItemModel.calculateTotalNumCases();
         purchaseOrderItemModel.calculateTotalNumPallets();
      }
      catch (Exception e)
      {
         JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error",
            JOptionPane.ERROR_MESSAGE);
      }
      setColumnSizes();
      setColumnCells();
      // With no rows the paging controls are hidden; otherwise the first row is selected, back is
      // disabled because this is the first page, and forward is enabled only when more records
      // remain.
      if (purchaseOrderItemModel.getRowCount() < 1)
      {
         purchaseOrderItemModel.clear();
         purchaseOrderItemModel.clear();
         setColumnSizes();
         setColumnCells();
         navigateBack.setVisible(false);
         navigateForward.setVisible(false);
         navigateLabel.setVisible(false);
      }
      else
      {
         purchaseOrderItemTable.addRowSelectionInterval(0, 0);
         purchaseOrderItemTable.requestFocus();
         navigateBack.setVisible(true);
         navigateForward.setVisible(true);
         navigateLabel.setVisible(true);
         navigateBack.setEnabled(false);
         navigateForward.setEnabled(!purchaseOrderItemModel.getEndOfRecords());
      }
   }

   // add a new row
   public void add()
   {
      // Stops any active edit first so the typed value reaches the model before the chooser opens,
      // then closes an existing chooser so only one is open at a time.
      if (purchaseOrderItemTable.isEditing())
      {
         if (purchaseOrderItemTable.getCellEditor() instanceof DefaultCellEditor)
         {
            ((DefaultCellEditor) purchaseOrderItemTable.getCellEditor())
               .stopCellEditing();
         }
         if (purchaseOrderItemTable.getCellEditor() instanceof DateTableCellEditor)
         {
            ((DateTableCellEditor) purchaseOrderItemTable.getCellEditor())
               .stopCellEditing();
         }
      }
      if (chooseProduct != null)
      {
         chooseProduct.close();
      }
      // The chooser is given the supplier id; failure to read it leaves 0, which shows the error
      // instead of opening the chooser.
      int supplierID = 0;
      try
      {
         supplierID = getSupplierID();
      }
      catch (Exception e)
      {
      }
      if (supplierID == 0)
      {
         JOptionPane.showMessageDialog(parentFrame, "Please select a supplier", "Error",
            JOptionPane.ERROR_MESSAGE);
      }
      else
      {
         // The chooser receives this panel, the frame, purchase-order mode and the supplier id;
         // the remaining zero arguments are passed as given.
         chooseProduct =
            new ChooseProduct(this, parentFrame, ChooseProduct.mode_PURCHASE_ORDER,
               supplierID, 0, 0L, 0);
      }
   }

   // find the details of the chosen products
   // and add a row for each
   public void showProduct(Vector<Long> productIDs) throws Exception
   {
      // Adds one row per product id in list order, each placed just below the selected row; the
      // new row ends up as the only selection, so the next product goes below it. Each product's
      // code, name, bottle weight and case price come from tblProduct and its stock id from
      // tblStock for the current warehouse. A product with no tblProduct row is still added, with
      // empty code and name and zero weight and price.
      long productID;
      String productCode;
      String productName;
      LightAmountField weight = new LightAmountField();
      LightAmountField casePrice = new LightAmountField();
      casePrice.setAmountFormat(costPriceFormat);
      try
      {
         casePrice.getAmountFormat().setCurrencySymbol(getItemCostCcySymbol());
      }
      catch (Exception e)
      {
      }
      for (int i = 0; i < productIDs.size(); i++)
      {
         productID = productIDs.elementAt(i).longValue();
         productCode = null;
         productName = null;
         // Weight and price are reset per product so a missing tblProduct row does not inherit the
         // previous product's figures.
         weight.setAmount(0);
         casePrice.setAmount(0);
         String query =
            " select ProductCode, "
               + "        ProductName, "
               + "        TotalFullWeightBottle, "
               + "        BottlesPerCase, "
               + "        CasePurchasePrice "
               + "from   tblProduct "
               + "where  ID = "
               + productID;
         try
         {
            // Columns are read by position: 1 code, 2 name, 3 bottle weight and 5 case price.
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next())
            {
               productCode = resultSet.getString(1);
               productName = resultSet.getString(2);
               weight.setAmount(resultSet.getFloat(3));
               resultSet.getInt(4);
               casePrice.setAmount(resultSet.getFloat(5));
            }
            resultSet.close();
            // Code and name are trimmed the same way loadRecordSet trims them.
            if (productCode != null)
            {
               productCode = productCode.trim();
            }
            if (productName != null)
            {
               productName = productName.trim();
            }
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }

         // add a row
         int rowId = 0;
         // New rows go after the lowest selected row, or at the top when nothing is selected.
         if (purchaseOrderItemTable.getSelectedRowCount() > 0)
         {
            rowId = purchaseOrderItemTable.getSelectedRow();
            rowId++;
         }

         // stockID stays 0 when the product has no tblStock row for the warehouse; save then looks
         // it up again or creates one. A failure reading the warehouse id propagates.
         long stockID = 0;
         query =
            " select ID "
               + "from   tblStock "
               + "where  ProductID = "
               + productID
               + " and    WarehouseID = "
               + getWarehouseID();
         try
         {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next())
            {
               stockID = resultSet.getLong(1);
            }
            resultSet.close();
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }

         // addRow inserts null-filled vectors and marks the row modified; key 0 (item id) and key
         // 3 (stock item id) stay null until save, which is how checkDBRow and the selection
         // listener recognise an unsaved row.
         purchaseOrderItemModel.addRow(rowId);
         purchaseOrderItemModel.setKeyValueAt(new Long(productID), rowId, 1);
         purchaseOrderItemModel.setKeyValueAt(new Long(stockID), rowId, 2);
         // The bottle weight is kept as formatted text in key 4, where getTotalWeight parses it
         // back.
         purchaseOrderItemModel.setKeyValueAt(weight.getText(), rowId, 4);
         purchaseOrderItemModel.setValueAt(productCode, rowId, productCodeColumn);
         purchaseOrderItemModel.setValueAt(productName, rowId, productNameColumn);
         // Setting the case price through setValueAt also runs its recalculation of the row total
         // from the ordered quantities and refreshes the order's total amount.
         purchaseOrderItemModel.setValueAt(casePrice.getText(), rowId, casePriceColumn);

         // addRow fired a full table change, so the rebuilt columns need their sizes and cells
         // again.
         setColumnSizes();
         setColumnCells();
         purchaseOrderItemTable.addRowSelectionInterval(rowId, rowId);
         scrollRowToVisible(rowId);
      }
   }

   // set warehouse RH&D costs and half rate volume
   // when supplier changed
   public void setSupplier() throws Exception
   {
      // Rates are reloaded only when a warehouse is chosen; with warehouse 0 the previous rate
      // fields remain.
      if (getWarehouseID() != 0)
      {
         getWarehouseRHD();
      }
   }

   // set warehouse RH&D costs and half rate volume
   // when warehouse changed
   public void setWarehouse() throws Exception
   {
      getWarehouseRHD();
   }

   // get warehouse RH&D costs and half rate volume
   private void getWarehouseRHD() throws Exception
   {
      // Reads the RH&D rate in force on the order's placed-with-supplier date, or today's date
      // when that is empty. Rates for this warehouse with no supplier, supplier 0 or the current
      // supplier qualify; the order by puts a positive supplier id ahead of 0 and the latest
      // effective date first within a supplier, and only the first row is used. Where rows with a
      // NULL supplier sort depends on the database.
      LightDateField effectiveDate = new LightDateField();
      effectiveDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter,
         Params.dateDBFormat);
      effectiveDate.setDate(getPlacedWithSupplierDate());
      if (effectiveDate.getText().equals(""))
      {
         effectiveDate.setDate(Params.getCurrentDate());
      }

      String query =
         " select tblWarehouseRHD.Cost, "
            + "\t tblWarehouseRHD.CostPer, "
            + "       tblWarehouse.HalfRateVolume "
            + "from\t tblWarehouseRHD "
            + "left join tblWarehouse on "
            + "    tblWarehouse.ID = tblWarehouseRHD.WarehouseID "
            + "where\t tblWarehouseRHD.WarehouseID = "
            + getWarehouseID()
            + " and "
            + "   (tblWarehouseRHD.SupplierID is null or tblWarehouseRHD.SupplierID = 0 or tblWarehouseRHD.SupplierID = "
            + getSupplierID()
            + ") and "
            + "    tblWarehouseRHD.EffectiveDate <= "
            + effectiveDate.getDBQueryDate()
            + " order by tblWarehouseRHD.SupplierID desc, tblWarehouseRHD.EffectiveDate desc";
      try
      {
         ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);
         // Only the first row is used; when none qualify the three fields keep their earlier
         // values.
         while (resultSet.next())
         {
            warehouseRHDCost = resultSet.getFloat(1);
            warehouseRHDCostPer = resultSet.getInt(2);
            warehouseHalfRateVolume = resultSet.getFloat(3);
            break;
         }
         resultSet.close();
      }
      catch (SQLException ex)
      {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
            + "] Database error code:" + ex.getErrorCode());
      }
   }

   // save records related to the parent records
   public void save(long purchaseOrderID, LightDateField landedAtWarehouseDate)
      throws Exception
   {
      // Public save: records the order id, which may be newly assigned, and the landed date that
      // new stock items need, then writes the modified rows.
      this.purchaseOrderID = purchaseOrderID;
      this.landedAtWarehouseDate = landedAtWarehouseDate;
      save();
   }

   // save records related to the parent records
   private void save() throws Exception
   {
      // Ends any edit in progress so the editor's value is stored and its row marked modified
      // before the model saves.
      if (purchaseOrderItemTable.isEditing())
      {
         if (purchaseOrderItemTable.getCellEditor() instanceof DefaultCellEditor)
         {
            ((DefaultCellEditor) purchaseOrderItemTable.getCellEditor())
               .stopCellEditing();
         }
         if (purchaseOrderItemTable.getCellEditor() instanceof DateTableCellEditor)
         {
            ((DateTableCellEditor) purchaseOrderItemTable.getCellEditor())
               .stopCellEditing();
         }
      }
      try
      {
         purchaseOrderItemModel.save();
      }
      catch (Exception e)
      {
         throw e;
      }
      setColumnSizes();
      setColumnCells();
   }

   /**
    * Passes the supplier invoice through to the model, which writes or removes one product
    * transaction per item row on the page.
    */
   public void updateProductTransactions(String supplierInvoiceNumber,
      LightDateField supplierInvoiceDate) throws Exception
   {
      purchaseOrderItemModel.updateProductTransactions(supplierInvoiceNumber,
         supplierInvoiceDate);
   }

   // delete record & update the database
   public void delete() throws Exception
   {
      if (purchaseOrderItemTable.isEditing())
      {
         if (purchaseOrderItemTable.getCellEditor() instanceof DefaultCellEditor)
         {
            ((DefaultCellEditor) purchaseOrderItemTable.getCellEditor())
               .stopCellEditing();
         }
         if (purchaseOrderItemTable.getCellEditor() instanceof DateTableCellEditor)
         {
            ((DateTableCellEditor) purchaseOrderItemTable.getCellEditor())
               .stopCellEditing();
         }
      }
      // Editing was stopped above so the confirm dialog and the deletion see the committed cell
      // values.
      int option = JOptionPane.showConfirmDialog(parentFrame,
         "Delete the selected record(s)", "Delete", JOptionPane.YES_NO_OPTION,
         JOptionPane.QUESTION_MESSAGE);
      if (option != JOptionPane.YES_OPTION)
      {
         return;
      }
      // delete selected rows
      int rowId = 0;
      if (purchaseOrderItemTable.getSelectedRowCount() > 0)
      {
         rowId = purchaseOrderItemTable.getSelectedRow();
         int[] selectRows = purchaseOrderItemTable.getSelectedRows();
         // Rows are deleted from the highest selected index down, so indexes still waiting are not
         // shifted by earlier removals; selected rows 1 and 4 delete 4 first, then 1.
         for (int i = purchaseOrderItemTable.getSelectedRowCount() - 1; i >= 0; i--)
         {
            // get the selected row in the table
            rowId = selectRows[i];
            try
            {
               // deleteRow throws for a saved item that a stock item references; the exception
               // leaves the loop before the commit below, and rows already removed stay out of the
               // model.
               purchaseOrderItemModel.deleteRow(rowId);
            }
            catch (Exception e)
            {
               throw e;
            }

            // make sure there is at least one row left
            if (purchaseOrderItemModel.getRowCount() > 0)
            {
               // The row above each deleted one is selected, or row 0 when the first row went.
               purchaseOrderItemTable.clearSelection();
               if (rowId == 0)
               {
                  purchaseOrderItemTable.addRowSelectionInterval(0, 0);
               }
               else
               {
                  purchaseOrderItemTable.addRowSelectionInterval(rowId - 1, rowId - 1);
               }
            }
         }
         try
         {
            // One commit covers every database delete from the loop. If it fails a rollback is
            // attempted, its own failure ignored, and the error shown rather than thrown; rows
            // already removed from the model are not restored.
            DatabaseManager.commit("db");
         }
         catch (Exception ce)
         {
            try
            {
               DatabaseManager.rollback("db");
            }
            catch (Exception e1)
            {
            }
            JOptionPane.showMessageDialog(parentFrame, "Could not commit the transaction\n"
               + ce.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
         }
      }
      else
      {
         // With no selection this throws after the confirm dialog has been answered Yes.
         throw new Exception("No Row Selected");
      }
   }

   // return true if changes have been made
   public boolean modified()
   {
      // True while any row index sits in modifiedRows; rows loaded from the database start
      // unmodified, and a completed save or any reload empties the list.
      return purchaseOrderItemModel.modified();
   }

   //get the date placed with supplier
   private Calendar getPlacedWithSupplierDate() throws Exception
   {
      // Parses the owner's date string with the application date format and returns it as a
      // Calendar; getWarehouseRHD then checks the resulting text for an empty date. Unlike the
      // other getters, an InvocationTargetException is rethrown as it is rather than unwrapped.
      LightDateField placedWithSupplierDate = new LightDateField();
      placedWithSupplierDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter,
         Params.dateDBFormat);

      try
      {
         Class[] parameterTypes = null;
         Object[] arguments = null;
         Method getPlacedWithSupplierDateMethod =
            parent.getClass().getMethod("getPlacedWithSupplierDate", parameterTypes);
         placedWithSupplierDate.setDate((String) getPlacedWithSupplierDateMethod
            .invoke(parent, arguments));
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
         throw e;
      }
      return placedWithSupplierDate.getDate();
   }

   // set the total amount in the purchase order header
   private void setTotalAmount(float amount)
   {
      // Pushes the order total to the owner's setTotalAmount(Float); the lookup names Float.class,
      // so a method taking a primitive float is not found. Failures only print a stack trace, so
      // the table keeps working without the header update.
      try
      {
         Class[] parameterTypes =
         {
            Float.class
         };
         Object[] arguments =
         {
            new Float(amount)
         };
         Method setTotalAmountMethod =
            parent.getClass().getMethod("setTotalAmount", parameterTypes);
         setTotalAmountMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException e)
      {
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

   // set the total weight in the purchase order header
   private void setTotalWeight(float weight)
   {
      // Same pattern as setTotalAmount for the total weight, again looking for a Float parameter.
      try
      {
         Class[] parameterTypes =
         {
            Float.class
         };
         Object[] arguments =
         {
            new Float(weight)
         };
         Method setTotalWeightMethod =
            parent.getClass().getMethod("setTotalWeight", parameterTypes);
         setTotalWeightMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException e)
      {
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

   // set the total number of cases in the purchase order header
   private void setTotalNumCases(int numCases)
   {
      // Same pattern for the total case count; the owner's method must take an Integer, not an
      // int.
      try
      {
         Class[] parameterTypes =
         {
            Integer.class
         };
         Object[] arguments =
         {
            new Integer(numCases)
         };
         Method setTotalNumCasesMethod =
            parent.getClass().getMethod("setTotalNumCases", parameterTypes);
         setTotalNumCasesMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException e)
      {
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

   // set the total number of pallets in the purchase order header
   private void setTotalNumPallets(int numPallets)
   {
      // Same pattern for the total pallet count, also with an Integer parameter.
      try
      {
         Class[] parameterTypes =
         {
            Integer.class
         };
         Object[] arguments =
         {
            new Integer(numPallets)
         };
         Method setTotalNumPalletsMethod =
            parent.getClass().getMethod("setTotalNumPallets", parameterTypes);
         setTotalNumPalletsMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException e)
      {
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

   // enable/disable change rotation number button in the parent.
   private void setChangeRotationButtonEnabled(boolean enabled)
   {
      // Called from the selection listener on every selection change; the owner's method must take
      // a Boolean, and a missing method only prints a stack trace each time.
      try
      {
         Class[] parameterTypes =
         {
            Boolean.class
         };
         Object[] arguments =
         {
            new Boolean(enabled)
         };
         Method setChangeRotationButtonEnabledMethod =
            parent.getClass().getMethod("setChangeRotationButtonEnabled",
               parameterTypes);
         setChangeRotationButtonEnabledMethod.invoke(parent, arguments);
      }
      catch (NoSuchMethodException e)
      {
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

   // get the number of purchase order items
   public int getNumberOfItems()
   {
      // Counts rows on the current page, including unsaved new rows, not all records of the order.
      return purchaseOrderItemModel.getRowCount();
   }

   // change rotation number of selected quantity
   public void changeRotationNumber() throws Exception
   {
      // Ends editing, then opens the dialog only for a selected row that has a saved stock item
      // and a non-blank rotation number; otherwise it returns quietly.
      if (purchaseOrderItemTable.isEditing())
      {
         if (purchaseOrderItemTable.getCellEditor() instanceof DefaultCellEditor)
         {
            ((DefaultCellEditor) purchaseOrderItemTable.getCellEditor())
               .stopCellEditing();
         }
         if (purchaseOrderItemTable.getCellEditor() instanceof DateTableCellEditor)
         {
            ((DateTableCellEditor) purchaseOrderItemTable.getCellEditor())
               .stopCellEditing();
         }
      }
      if (purchaseOrderItemTable.getSelectedRowCount() <= 0)
      {
         return;
      }
      // selectedRow comes from the listener's minimum selection index, so with several rows
      // selected the lowest one is changed.
      if (purchaseOrderItemModel.getKeyValueAt(selectedRow, 3) != null)
      {
         // Key 0 holds the item id as an Integer; it is set whenever key 3 is, since both come
         // from loadRecordSet or save.
         int itemID = ((Integer) purchaseOrderItemModel.getKeyValueAt(selectedRow, 0)).intValue();
         long stockItemID = ((Long) purchaseOrderItemModel.getKeyValueAt(selectedRow,
            3)).longValue();
         String rotationNumber =
            (String) purchaseOrderItemModel.getValueAt(selectedRow, rotationNumberColumn);
         if (stockItemID > 0 && (rotationNumber != null) && !rotationNumber.trim().equals(""))
         {
            try
            {
               changeRotationNumber(itemID, stockItemID, rotationNumber);
            }
            catch (Exception ex)
            {
               throw ex;
            }
         }
      }
   }

   /**
    * Shows a dialog with the old number read-only and a field for the new one. Okay checks the new
    * value is non-empty, asks for confirmation when any stock item already uses it, then updates
    * that stock item and commits at once, outside the normal save; the model cell is updated
    * without marking the row modified. Errors roll back and leave the dialog open.
    */
   private void changeRotationNumber(long itemID, long stockItemID,
      String rotationNumber) throws Exception
   {
      EscapeDialog dialog =
         new EscapeDialog(parentFrame, "Change Rotation Number", true);
      TextField oldRotationNumber = new TextField(8);
      TextField newRotationNumber = new TextField(8);
      JButton okay = new JButton("Okay");

      // The old number is shown read-only in the no-edit colour from Params.
      oldRotationNumber.setEditable(false);
      oldRotationNumber.setBackground(Params.noEditColour);

      oldRotationNumber.setText(rotationNumber);

      okay.setMnemonic('O');
      okay.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // check that a rotation number has been entered
            if (newRotationNumber.getText().equals(""))
            {
               // An empty field keeps the dialog open with focus back on it; the test does not
               // trim, so a value of only spaces passes.
               newRotationNumber.requestFocus();
               JOptionPane.showMessageDialog(parentFrame,
                  "Please enter a new rotation number", "Error", JOptionPane.ERROR_MESSAGE);
               return;
            }

            // check if rotation number exists for another stock item
            boolean exists = false;
            // The duplicate check trims the typed value and matches every stock item, including
            // the one being changed, so re-entering its current number also asks for confirmation.
            String query =
               " select 0 "
                  + "from   tblStockItem "
                  + "where  RotationNumber = '"
                  + StringManager.SQLStringFormat(newRotationNumber.getText().trim()) + "'";
            try
            {
               ResultSet resultSet =
                  DatabaseManager.executeQuery("db_statement", query);
               while (resultSet.next())
               {
                  exists = true;
                  break;
               }
               resultSet.close();
            }
            catch (SQLException ex)
            {
               newRotationNumber.requestFocus();
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " ["
                  + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
                  "Error", JOptionPane.ERROR_MESSAGE);
               return;
            }
            catch (Exception ex)
            {
               newRotationNumber.requestFocus();
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
                  JOptionPane.ERROR_MESSAGE);
               return;
            }
            // if rotation number exists allow user to cancel
            if (exists)
            {
               newRotationNumber.requestFocus();
               int option =
                  JOptionPane.showConfirmDialog(parentFrame, "Rotation number "
                     + newRotationNumber.getText()
                     + " already exists, do you want to continue?",
                     "Duplicate Rotation Number", JOptionPane.YES_NO_OPTION,
                     JOptionPane.QUESTION_MESSAGE);
               // Only an explicit No stops here; Yes or closing the confirm goes on to the update.
               if (option == JOptionPane.NO_OPTION)
               {
                  return;
               }
            }

            // update the rotation number for this stock item
            try
            {
               String update =
                  " update tblStockItem "
                     + "set    RotationNumber = '"
                     + StringManager.SQLStringFormat(newRotationNumber.getText())
                     + "' "
                     + "where  ID = "
                     + stockItemID;
               // The update and commit run at once, so the new number is stored even if the order
               // is never saved; changingRotationNumber is raised around setValueAt so the row is
               // not queued for save, and the dialog closes only after all this succeeds.
               DatabaseManager.executeUpdate("db_statement", update);
               DatabaseManager.commit("db");
               changingRotationNumber = true;
               purchaseOrderItemModel.setValueAt(newRotationNumber.getText(),
                  selectedRow, rotationNumberColumn);
               changingRotationNumber = false;
               dialog.dispose();
            }
            catch (SQLException ex)
            {
               // On failure a rollback is attempted, its own error ignored, and the dialog stays
               // open for another try.
               try
               {
                  DatabaseManager.rollback("db");
               }
               catch (Exception e1)
               {
               }
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " ["
                  + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
                  "Error", JOptionPane.ERROR_MESSAGE);
            }
            catch (Exception ex)
            {
               try
               {
                  DatabaseManager.rollback("db");
               }
               catch (Exception e1)
               {
               }
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
                  JOptionPane.ERROR_MESSAGE);
            }
         }
      });

      // Focus goes to the new number field when the dialog first appears.
      dialog.addWindowListener(new WindowAdapter()
      {
         public void windowOpened(WindowEvent e)
         {
            newRotationNumber.requestFocus();
         }
      });

      // Labels and fields sit in two parallel two-row grids so each label lines up with its field;
      // the Okay button sits to their right, anchored to the top with a 10-pixel gap.
      JPanel labelsPanel = new JPanel();
      labelsPanel.setLayout(new GridLayout(2, 0, 0, 7));
      labelsPanel.add(new JLabel("Old rotation number: "));
      labelsPanel.add(new JLabel("New rotation number: "));
      JPanel fieldsPanel = new JPanel();
      fieldsPanel.setLayout(new GridLayout(2, 0, 0, 3));
      JPanel oldRotationNumberPanel = new JPanel();
      oldRotationNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      oldRotationNumberPanel.add(oldRotationNumber);
      fieldsPanel.add(oldRotationNumberPanel);
      JPanel newRotationNumberPanel = new JPanel();
      newRotationNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      newRotationNumberPanel.add(newRotationNumber);
      fieldsPanel.add(newRotationNumberPanel);
      JPanel detailsPanel = new JPanel();
      detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      detailsPanel.add(labelsPanel);
      detailsPanel.add(fieldsPanel);

      JPanel dialogPanel = new JPanel();
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      dialogPanel.setLayout(layout);
      constraints.anchor = GridBagConstraints.NORTH;
      layout.setConstraints(detailsPanel, constraints);
      dialogPanel.add(detailsPanel);
      constraints.insets = new Insets(0, 10, 0, 0);
      layout.setConstraints(okay, constraints);
      dialogPanel.add(okay);
      dialogPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
      dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
      dialog.getContentPane().add(dialogPanel);
      dialog.pack();

      // centre on screen
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = dialog.getSize();
      // Sizes larger than the screen are reduced first so the centring offsets below are never
      // negative.
      if (dialogSize.height > screenSize.height)
      {
         dialogSize.height = screenSize.height / 2;
      }
      if (dialogSize.width > screenSize.width)
      {
         dialogSize.width = screenSize.width;
      }
      dialog.setLocation((screenSize.width - dialogSize.width) / 2,
         (screenSize.height - dialogSize.height) / 2);
      dialog.setVisible(true);
   }

   // get total weight
   public float getTotalWeight()
   {
      // Weight comes from the bottle weight keys and total bottles ordered of the rows currently
      // loaded.
      return purchaseOrderItemModel.getTotalWeight();
   }

   //purchase order item table model
   class PurchaseOrderItemModel extends AbstractTableModel
   {
      /**
       * query and countQuery are rebuilt by executeQuery and reused by the paging methods;
       * resultSet is shared by paging, counting, checkDBRow and getItemID, each of which closes it
       * before returning normally.
       */
      String query;
      String countQuery;
      ResultSet resultSet;
      /**
       * HTML header titles, split onto two lines where a <br> appears; their count sets
       * getColumnCount and must equal the number of elements in every row vector.
       */
      String columnNames[] =
      {
         "<html><div align=center><small>Product<br>Code</small></div></html>",
         "<html><div align=center><small>Name</small></div></html>",
         "<html><div align=center><small>Case<br>Price</small></div></html>",
         "<html><div align=center><small>Whole Cases<br>Ordered</small></div></html>",
         "<html><div align=center><small>Loose Bottles<br>Ordered</small></div></html>",
         "<html><div align=center><small>Total Bottles<br>Ordered</small></div></html>",
         "<html><div align=center><small>Total</small></div></html>",
         "<html><div align=center><small>Weight<br>(Kg)</small></div></html>",
         "<html><div align=center><small>No.<br>Pallets</small></div></html>",
         "<html><div align=center><small>Rotation<br>Number</small></div></html>",
         "<html><div align=center><small>Whole Cases<br>Received</small></div></html>",
         "<html><div align=center><small>Loose Bottles<br>Received</small></div></html>",
         "<html><div align=center><small>Total Bottles<br>Received</small></div></html>",
         "<html><div align=center><small>RH&D<br>Cost</small></div></html>",
         "<html><div align=center><small>Best Before<br>Date</small></div></html>"
      };

      //vector of rows
      Vector<Vector<Object>> rows = new Vector<Vector<Object>>();

      //vector of keys: item id, product id, stock id, stock item id, bottle weight
      Vector<Vector<Object>> keys = new Vector<Vector<Object>>();

      //vector of modified rows
      Vector<Integer> modifiedRows = new Vector<Integer>();

      // set if the last set of records have just been displayed
      boolean endOfRecords = false;

      // position of first row of last set of records displayed
      int firstRecordSetRow = 1;

      // position of last row of last set of records displayed
      int lastRecordSetRow = 0;

      // the actual number of records that match the query
      int numRecords = 0;

      // the number of rows currently displayed
      int numCurrentSetRows = 0;

      // the number of records/rows that can be displayed at any one time
      // before having to press >> 
      int numRecordSetRows = 5000;

      public PurchaseOrderItemModel()
      {
      }

      //set the query
      public void executeQuery() throws Exception
      {

         // Builds the page query joined to tblProduct for code, name, bottle weight and cases per
         // pallet, plus a matching count query, both for purchaseOrderID. loadRecordSet reads the
         // fifteen selected columns by position, so their order must not change. It then counts
         // the matches, resets paging to before the first record and loads the first page.
         query =
            " select tblPurchaseOrderItem.ItemID, "
               + "\t tblPurchaseOrderItem.ProductID, "
               + "\t tblPurchaseOrderItem.StockID, "
               + "\t tblProduct.ProductCode, "
               + "\t tblProduct.ProductName, "
               + "\t tblProduct.TotalFullWeightBottle, "
               + "\t tblProduct.CasesPerPallet, "
               + "\t tblPurchaseOrderItem.UnitCost, "
               + "\t tblPurchaseOrderItem.CasesOrdered, "
               + "\t tblPurchaseOrderItem.LooseBottlesOrdered, "
               + "\t tblPurchaseOrderItem.BottlesOrdered, "
               + "\t tblPurchaseOrderItem.TotalCost, "
               + "\t tblPurchaseOrderItem.WholeCasesReceived, "
               + "\t tblPurchaseOrderItem.LooseBottlesReceived, "
               + "\t tblPurchaseOrderItem.TotalBottlesReceived "
               + "from   tblPurchaseOrderItem "
               + "left join tblProduct on "
               + "\t tblProduct.ID = tblPurchaseOrderItem.ProductID "
               + "where\t tblPurchaseOrderItem.PurchaseOrderID = "
               + purchaseOrderID;
         countQuery =
            " select count(*) "
               + "from   tblPurchaseOrderItem "
               + "left join tblProduct on "
               + "    tblProduct.ID = tblPurchaseOrderItem.ProductID "
               + "where  tblPurchaseOrderItem.PurchaseOrderID = "
               + purchaseOrderID;

         // sort
         if (sortColumn == productCodeColumn)
         {
            // sortDirection only ever holds asc or desc, set by the header handler, and at most
            // one case matches since sortColumn holds a single index.
            query = query + " order by tblProduct.ProductCode " + sortDirection;
         }
         if (sortColumn == productNameColumn)
         {
            query = query + " order by tblProduct.ProductName " + sortDirection;
         }
         if (sortColumn == casePriceColumn)
         {
            query = query + " order by tblPurchaseOrderItem.UnitCost " + sortDirection;
         }
         if (sortColumn == casesOrderedColumn)
         {
            query = query + " order by tblPurchaseOrderItem.CasesOrdered " + sortDirection;
         }
         if (sortColumn == looseBottlesOrderedColumn)
         {
            query = query + " order by tblPurchaseOrderItem.LooseBottlesOrdered " + sortDirection;
         }
         if (sortColumn == totalBottlesOrderedColumn)
         {
            query = query + " order by tblPurchaseOrderItem.BottlesOrdered " + sortDirection;
         }
         if (sortColumn == totalAmountColumn)
         {
            query = query + " order by tblPurchaseOrderItem.TotalCost " + sortDirection;
         }
         if (sortColumn == casesReceivedColumn)
         {
            query = query + " order by tblPurchaseOrderItem.WholeCasesReceived " + sortDirection;
         }
         if (sortColumn == looseBottlesReceivedColumn)
         {
            query = query + " order by tblPurchaseOrderItem.LooseBottlesReceived " + sortDirection;
         }
         if (sortColumn == totalBottlesReceivedColumn)
         {
            query = query + " order by tblPurchaseOrderItem.TotalBottlesReceived " + sortDirection;
         }

         // get number of records which match the queries in the table
         try
         {
            // A counting failure is shown but not thrown, so the page still loads and the label
            // reports the previous count.
            getNumRecords();
         }
         catch (Exception ex)
         {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
               JOptionPane.ERROR_MESSAGE);
         }

         // First 1 and last 0 make nextRecordSet start at the first record instead of skipping
         // rows.
         firstRecordSetRow = 1;
         lastRecordSetRow = 0;
         endOfRecords = false;

         // execute next record set
         try
         {
            // Errors from loading the page propagate to find, which shows them.
            nextRecordSet();
         }
         catch (Exception e)
         {
            throw e;
         }
      }

      //get number of records
      public void getNumRecords() throws Exception
      {
         // Reads the single count(*) value into numRecords, which feeds only the total shown in
         // the navigation label; deleteRow lowers it for each database delete.
         try
         {
            resultSet = DatabaseManager.executeQuery("db_statement", countQuery);
            while (resultSet.next())
            {
               numRecords = resultSet.getInt(1);
               break;
            }
            resultSet.close();
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }
      }

      // iterate through groups of records
      public void nextRecordSet() throws Exception
      {
         // Loads the page after the one shown by rerunning the query and stepping past
         // lastRecordSetRow rows. With 5000-row pages, after the first page last is 5000, so the
         // loop reads 5000 rows and leaves firstRecordSetRow at 5001; loading 3000 more makes last
         // 8000 and the label reads 5001 to 8000.
         if (endOfRecords)
         {
            return;
         }

         // Fresh vectors drop the previous page's rows together with any unsaved edits listed in
         // modifiedRows.
         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();
         modifiedRows = new Vector<Integer>();
         try
         {
            // The query is rerun for every page move, so each page shows the database as it is at
            // that moment.
            resultSet = DatabaseManager.executeQuery("db_statement", query);
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }

         // iterate to the start of the next set of records
         if (lastRecordSetRow > 0)
         {
            // Stepping one row at a time leaves firstRecordSetRow one past the last row shown
            // before, which is the first row of the new page.
            firstRecordSetRow = 1;
            while (firstRecordSetRow <= lastRecordSetRow)
            {
               resultSet.next();
               firstRecordSetRow++;
            }
         }
         try
         {
            loadRecordSet();
         }
         catch (Exception e)
         {
            throw e;
         }
         resultSet.close();
      }

      //  iterate through groups of records
      public void previousRecordSet() throws Exception
      {
         // Steps back one page by rerunning the query and skipping lastRecordSetRow - (rows on
         // this page + page size) rows. After pages of 5000 and 3000, last is 8000, so 8000 -
         // (3000 + 5000) = 0 rows are skipped, last becomes 0, and reloading sets last back to
         // 5000 with first at 1. A negative skip is clamped to 0.
         if (firstRecordSetRow == 1)
         {
            return;
         }

         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();
         modifiedRows = new Vector<Integer>();
         try
         {
            resultSet = DatabaseManager.executeQuery("db_statement", query);
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }

         // iterate to the start of the previous set of records
         if (firstRecordSetRow > 1)
         {
            // endOfRecords is cleared before loading; loadRecordSet sets it again only if the
            // cursor runs out.
            endOfRecords = false;
            firstRecordSetRow = 1;
            while (firstRecordSetRow <= lastRecordSetRow
               - (numCurrentSetRows + numRecordSetRows))
            {
               resultSet.next();
               firstRecordSetRow++;
            }
            lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
            if (lastRecordSetRow < 0) lastRecordSetRow = 0;
         }
         try
         {
            loadRecordSet();
         }
         catch (Exception e)
         {
            throw e;
         }
         resultSet.close();
      }

      // load a set of records into the table model
      private void loadRecordSet() throws Exception
      {
         // Reads up to numRecordSetRows rows from the open cursor into rows and keys, turning
         // every value into display text through the Light field helpers. For each item a second
         // query, on db_statement2 while the page cursor came from db_statement, takes the first
         // stock item by landed date for its id, rotation number, RH&D cost and best before date.
         // Weight and pallets are derived here, not read from the item.
         long productID;
         long stockID;
         int itemID;
         String productCode;
         String productName;
         LightAmountField productBottleWeight = new LightAmountField();
         int casesPerPallet;
         LightAmountField casePrice = new LightAmountField();
         casePrice.setAmountFormat(costPriceFormat);
         try
         {
            casePrice.getAmountFormat().setCurrencySymbol(getItemCostCcySymbol());
         }
         catch (Exception e)
         {
         }
         String rotationNumber;
         LightNumberField wholeCasesOrdered = new LightNumberField();
         LightNumberField looseBottlesOrdered = new LightNumberField();
         LightNumberField totalBottlesOrdered = new LightNumberField();
         LightAmountField totalCost = new LightAmountField();
         totalCost.setAmountFormat(totalAmountFormat);
         try
         {
            totalCost.getAmountFormat().setCurrencySymbol(getItemCostCcySymbol());
         }
         catch (Exception e)
         {
         }
         LightAmountField totalWeight = new LightAmountField();
         LightNumberField numPallets = new LightNumberField();
         LightNumberField wholeCasesReceived = new LightNumberField();
         LightNumberField looseBottlesReceived = new LightNumberField();
         LightNumberField totalBottlesReceived = new LightNumberField();
         LightAmountField RHAndDCost = new LightAmountField();
         RHAndDCost.setAmountFormat(rhandDCostFormat);
         // RH&D values always display with the fixed symbol of rhandDCostFormat, matching the
         // column's editor.
         RHAndDCost.getAmountFormat().setCurrencySymbol("\u00a3");
         LightDateField bestBeforeDate = new LightDateField();
         bestBeforeDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter,
            Params.dateDBFormat);

         // numCurrentSetRows counts this page from zero while lastRecordSetRow keeps growing from
         // where the skip left it, so last ends at the absolute position of the page's final
         // record.
         numCurrentSetRows = 0;
         for (int row = 0; row < numRecordSetRows; row++)
         {
            if (resultSet.next())
            {
               itemID = resultSet.getInt(1);
               productID = resultSet.getLong(2);
               stockID = resultSet.getLong(3);
               productCode = resultSet.getString(4);
               productName = resultSet.getString(5);
               productBottleWeight.setAmount(resultSet.getFloat(6));
               casesPerPallet = resultSet.getInt(7);
               casePrice.setAmount(resultSet.getFloat(8));
               wholeCasesOrdered.setNumber(resultSet.getInt(9));
               looseBottlesOrdered.setNumber(resultSet.getInt(10));
               totalBottlesOrdered.setNumber(resultSet.getInt(11));
               totalCost.setAmount(resultSet.getFloat(12));
               wholeCasesReceived.setNumber(resultSet.getInt(13));
               looseBottlesReceived.setNumber(resultSet.getInt(14));
               totalBottlesReceived.setNumber(resultSet.getInt(15));

               // Defaults for items with no stock item yet: id 0, empty rotation number, zero cost
               // and no best before date; setDate("") may throw, which is ignored.
               long stockItemID = 0;
               rotationNumber = "";
               RHAndDCost.setAmount(0);
               try
               {
                  bestBeforeDate.setDate("");
               }
               catch (Exception e)
               {
               }

               String query2 =
                  " select ID, "
                     + "     RotationNumber, "
                     + "     RHAndDCost, "
                     + "       BestBeforeDate "
                     + "from   tblStockItem "
                     + "where  PurchaseOrderID = "
                     + purchaseOrderID
                     + " and "
                     + "    PurchaseOrderItemID = "
                     + itemID
                     + " order by LandedAtWarehouseDate";
               ResultSet resultSet2 =
                  DatabaseManager.executeQuery("db_statement2", query2);
               // Only the first stock item by LandedAtWarehouseDate is shown, even when an item
               // has several.
               while (resultSet2.next())
               {
                  stockItemID = resultSet2.getLong(1);
                  rotationNumber = resultSet2.getString(2);
                  RHAndDCost.setAmount(resultSet2.getDouble(3));
                  bestBeforeDate.setDate(resultSet2.getDate(4));
                  break;
               }
               resultSet2.close();

               if (productCode != null)
               {
                  productCode = productCode.trim();
               }
               if (productName != null)
               {
                  productName = productName.trim();
               }
               if (rotationNumber != null)
               {
                  rotationNumber = rotationNumber.trim();
               }
               // Bottle weight is divided by 1000 before multiplying: a 1300 g bottle with 126
               // bottles ordered gives 1.3 × 126 = 163.8 kg.
               totalWeight
                  .setAmount((productBottleWeight.getAmount() / 1000)
                     * (float) totalBottlesOrdered.getNumber());
               // if casesPerPallet returns 0 set to 1
               if (casesPerPallet == 0)
               {
                  casesPerPallet = 1;
               }
               // Only whole cases count here: 10 cases at 4 per pallet give ceil(2.5) = 3 pallets.
               numPallets.setNumber((int) Math.ceil((float) wholeCasesOrdered
                  .getNumber() / casesPerPallet));

               // add the record to the vector of rows
               Vector<Object> newRow = new Vector<Object>();
               newRow.addElement(productCode);
               newRow.addElement(productName);
               newRow.addElement(casePrice.getText());
               newRow.addElement(wholeCasesOrdered.getText());
               newRow.addElement(looseBottlesOrdered.getText());
               newRow.addElement(totalBottlesOrdered.getText());
               newRow.addElement(totalCost.getText());
               newRow.addElement(totalWeight.getText());
               newRow.addElement(numPallets.getText());
               newRow.addElement(rotationNumber);
               newRow.addElement(wholeCasesReceived.getText());
               newRow.addElement(looseBottlesReceived.getText());
               newRow.addElement(totalBottlesReceived.getText());
               newRow.addElement(RHAndDCost.getText());
               // An empty date is stored as null and a set one as a java.util.Date, matching the
               // Date class that getColumnClass reports for this column.
               if (bestBeforeDate.getText().equals(""))
               {
                  newRow.addElement(null);
               }
               else
               {
                  newRow.addElement(bestBeforeDate.getDate().getTime());
               }
               rows.addElement(newRow);

               // add the key to the vector of keys
               Vector<Object> newKey = new Vector<Object>();
               // Key order is item id (Integer), product id, stock id and stock item id (Longs),
               // then bottle weight text; the rest of the code casts key values to exactly these
               // types.
               newKey.addElement(new Integer(itemID));
               newKey.addElement(new Long(productID));
               newKey.addElement(new Long(stockID));
               newKey.addElement(new Long(stockItemID));
               newKey.addElement(productBottleWeight.getText());
               keys.addElement(newKey);
               numCurrentSetRows++;
               lastRecordSetRow++;
            }
            else
            {
               // endOfRecords is set when the cursor runs out before the page is full, or by the
               // one read after a full page below.
               endOfRecords = true;
               break;
            }
         }
         if (!endOfRecords && !resultSet.next()) endOfRecords = true;
         try
         {
            // fireTableChanged(null) tells the JTable everything changed, which clears its
            // selection and rebuilds its columns; callers reapply column settings and select a row
            // afterwards.
            fireTableChanged(null);
         }
         catch (Exception e)
         {
         }

         // display records information
         navigateLabel.setText("Records " + getFirstRecordSetRow() + " to "
            + getLastRecordSetRow() + " [" + "of " + getNumRecordSetRows() + "]");
      }

      // clear the table
      public void clear()
      {
         // create a new vectors for rows, keys and modified rows
         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();
         modifiedRows = new Vector<Integer>();
         // Paging counters are left as they are; executeQuery resets them before the next load.
         try
         {
            fireTableChanged(null);
         }
         catch (Exception e)
         {
         }
      }

      // add a new row
      public void addRow(int rowId)
      {
         // modifiedRows vector is held in order
         // check if rows below the inserted row have to have
         // their row position increased in the vector.
         for (int i = 0; i < modifiedRows.size(); i++)
         {
            // Each modified index at or past the insertion point moves down by one so it still
            // names the same row: modified rows 2 and 5 with a row inserted at 3 become 2 and 6,
            // and 3 is then added for the new row.
            int row = modifiedRows.elementAt(i).intValue();
            if (row >= rowId)
            {
               modifiedRows.setElementAt(new Integer(row + 1), i);
            }
         }

         // Fifteen nulls, one per column, and five null keys; showProduct fills the product keys
         // and cells straight after.
         Vector<Object> newRow = new Vector<Object>();
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         // insertElementAt shifts later rows down, matching the shift just applied to
         // modifiedRows.
         rows.insertElementAt(newRow, rowId);

         Vector<Object> newKey = new Vector<Object>();
         newKey.addElement(null);
         newKey.addElement(null);
         newKey.addElement(null);
         newKey.addElement(null);
         newKey.addElement(null);
         keys.insertElementAt(newKey, rowId);

         // mark the new row as modified
         if (modifiedRows.indexOf(new Integer(rowId)) < 0)
         {
            modifiedRows.addElement(new Integer(rowId));
         }
         try
         {
            fireTableChanged(null);
         }
         catch (Exception e)
         {
         }
      }

      // delete the row - both in the table model
      // and the database.
      public void deleteRow(int rowId) throws Exception
      {
         try
         {
            // Only rows already in tblPurchaseOrderItem touch the database; an unsaved row is just
            // removed from the model. A saved item is refused when any stock item references it,
            // and otherwise deleted, with each database delete lowering lastRecordSetRow,
            // numCurrentSetRows and numRecords by one.
            if (checkDBRow(rowId))
            {
               int itemID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
               ((Long) getKeyValueAt(rowId, 1)).longValue();

               // prevent deletion if assigned to a stock item
               // in the purchase order
               boolean assigned = false;
               // Any tblStockItem row for this order item blocks deletion with an exception.
               String query =
                  " select 0 "
                     + "from   tblStockItem "
                     + "where  PurchaseOrderID = "
                     + purchaseOrderID
                     + " and "
                     + "    PurchaseOrderItemID = "
                     + itemID;
               try
               {
                  ResultSet resultSet =
                     DatabaseManager.executeQuery("db_statement", query);
                  while (resultSet.next())
                  {
                     assigned = true;
                     break;
                  }
                  resultSet.close();
               }
               catch (SQLException ex)
               {
                  throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                     + "] Database error code:" + ex.getErrorCode());
               }
               if (assigned)
               {
                  throw new Exception("Purchase order item has been assigned to a stock item");
               }

               // get the cases ordered
               LightNumberField casesOrdered = new LightNumberField();
               query =
                  " select CasesOrdered "
                     + "from   tblPurchaseOrderItem "
                     + "where  PurchaseOrderID = "
                     + purchaseOrderID
                     + " and "
                     + "    ItemID = "
                     + itemID;
               ResultSet resultSet =
                  DatabaseManager.executeQuery("db_statement", query);
               while (resultSet.next())
               {
                  casesOrdered.setNumber(resultSet.getInt(1));
                  break;
               }
               resultSet.close();

               // remove the record from the database
               String delete =
                  " delete "
                     + "from tblPurchaseOrderItem "
                     + "where  PurchaseOrderID = "
                     + purchaseOrderID
                     + " and "
                     + "    ItemID = "
                     + itemID;
               // The delete runs without a commit; delete() commits once after all selected rows.
               DatabaseManager.executeUpdate("db_statement", delete);
               lastRecordSetRow--;
               numCurrentSetRows--;
               numRecords--;
            }
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }
         catch (Exception e)
         {
            throw e;
         }

         // modifiedRows vector is held in order
         // check if rows below the deleted row have to have
         // their row position decrease in the vector.
         if (modifiedRows.indexOf(new Integer(rowId)) >= 0)
         {
            // Passing an Integer object selects Vector.remove(Object), removing the entry equal to
            // rowId rather than the element at that index. With the shift below, modified rows 2,
            // 5 and 7 become 2 and 6 when row 5 is deleted.
            modifiedRows.remove(new Integer(rowId));
         }
         for (int i = 0; i < modifiedRows.size(); i++)
         {
            int row = modifiedRows.elementAt(i).intValue();
            if (row > rowId)
            {
               modifiedRows.setElementAt(new Integer(row - 1), i);
            }
         }
         // remove the row from the table
         rows.removeElementAt(rowId);
         keys.removeElementAt(rowId);
         // A row-range event keeps the columns and the remaining selection, unlike a full change;
         // the owner's totals are then recomputed from the rows left.
         fireTableRowsDeleted(rowId, rowId);
         calculateTotalAmount();
         calculateTotalWeight();
         calculateTotalNumCases();
         calculateTotalNumPallets();
      }

      // save records related to the parent records
      public void save() throws Exception
      {
         // Writes each row listed in modifiedRows: it validates the row, makes sure a tblStock row
         // exists for the product in the current warehouse, inserts or updates the purchase order
         // item, and when a rotation number is present creates or updates the stock item with its
         // RH&D cost and stock quantities. Nothing is committed here. modifiedRows is emptied only
         // after the loop finishes; a thrown error or a No to the duplicate-rotation question
         // leaves it as it is, while rows handled earlier are already written.
         LightAmountField casePrice = new LightAmountField();
         casePrice.setAmountFormat(costPriceFormat);
         try
         {
            casePrice.getAmountFormat().setCurrencySymbol(getItemCostCcySymbol());
         }
         catch (Exception e)
         {
         }
         LightNumberField wholeCasesOrdered = new LightNumberField();
         LightNumberField looseBottlesOrdered = new LightNumberField();
         LightNumberField totalBottlesOrdered = new LightNumberField();
         LightAmountField totalCost = new LightAmountField();
         totalCost.setAmountFormat(totalAmountFormat);
         try
         {
            totalCost.getAmountFormat().setCurrencySymbol(getItemCostCcySymbol());
         }
         catch (Exception e)
         {
         }
         LightNumberField wholeCasesReceived = new LightNumberField();
         LightNumberField looseBottlesReceived = new LightNumberField();
         LightNumberField totalBottlesReceived = new LightNumberField();
         LightDateField bestBeforeDate = new LightDateField();
         bestBeforeDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter,
            Params.dateDBFormat);

         int row;
         int rowId;
         long productID;
         long stockID;
         int itemID;
         int origCasesOrdered = 0;
         String rotationNumber;
         int currWholeCasesReceived = 0;
         int currLooseBottlesReceived = 0;
         int currTotalBottlesReceived = 0;
         String saveStatement = "";

         // loop through modified rows and update
         for (row = 0; row < modifiedRows.size(); row++)
         {
            // rowId is a model row index on the current page.
            rowId = modifiedRows.elementAt(row).intValue();

            // check if data exists for any modified row
            // a missing product
            if ((getValueAt(rowId, productCodeColumn) == null)
               || (((String) getValueAt(rowId, productCodeColumn)).equals("")))
            {
               // Validation stops at the first failing row with a message naming the missing
               // value; rows earlier in the loop have already been written by then.
               throw new Exception("Please select a product");
            }
            // a missing price
            else if ((getValueAt(rowId, casePriceColumn) == null)
               || (((String) getValueAt(rowId, casePriceColumn)).equals("")))
            {
               throw new Exception("Please enter a case price");
            }
            // a missing number of cases &/or bottles ordered
            else if (((getValueAt(rowId, casesOrderedColumn) == null) || (((String) getValueAt(
               rowId, casesOrderedColumn)).equals("")))
               && ((getValueAt(rowId, looseBottlesOrderedColumn) == null) || (((String) getValueAt(
                  rowId, looseBottlesOrderedColumn)).equals(""))))
            {
               throw new Exception("Please enter a number of cases and/or bottles ordered");
            }
            // a missing total amount
            else if ((getValueAt(rowId, totalAmountColumn) == null)
               || (((String) getValueAt(rowId, totalAmountColumn)).equals("")))
            {
               throw new Exception("Please enter a total item amount");
            }

            // Key 1 holds the product id as a Long, set by showProduct or loadRecordSet for every
            // row.
            productID = ((Long) getKeyValueAt(rowId, 1)).longValue();
            stockID = 0;
            if (getKeyValueAt(rowId, 2) != null)
            {
               stockID = ((Long) getKeyValueAt(rowId, 2)).longValue();
            }

            // convert from strings to LightFields for correct
            // format & storage into the database
            wholeCasesReceived.setNumber(0);
            // Received counts are reset for every row, so a blank received cell saves as 0 rather
            // than the previous row's figure.
            looseBottlesReceived.setNumber(0);
            totalBottlesReceived.setNumber(0);
            try
            {
               // Parsing failures are ignored; each field then keeps the value it held before.
               casePrice.setAmount((String) getValueAt(rowId, casePriceColumn));
            }
            catch (Exception e)
            {
            }
            try
            {
               wholeCasesOrdered.setNumber((String) getValueAt(rowId,
                  casesOrderedColumn));
            }
            catch (Exception e)
            {
            }
            try
            {
               looseBottlesOrdered.setNumber((String) getValueAt(rowId,
                  looseBottlesOrderedColumn));
            }
            catch (Exception e)
            {
            }
            try
            {
               totalBottlesOrdered.setNumber((String) getValueAt(rowId,
                  totalBottlesOrderedColumn));
            }
            catch (Exception e)
            {
            }
            try
            {
               totalCost.setAmount((String) getValueAt(rowId, totalAmountColumn));
            }
            catch (Exception e)
            {
            }
            rotationNumber = (String) getValueAt(rowId, rotationNumberColumn);
            try
            {
               wholeCasesReceived.setNumber((String) getValueAt(rowId,
                  casesReceivedColumn));
            }
            catch (Exception e)
            {
            }
            try
            {
               looseBottlesReceived.setNumber((String) getValueAt(rowId,
                  looseBottlesReceivedColumn));
            }
            catch (Exception e)
            {
            }
            try
            {
               totalBottlesReceived.setNumber((String) getValueAt(rowId,
                  totalBottlesReceivedColumn));
            }
            catch (Exception e)
            {
            }
            try
            {
               bestBeforeDate.setDate((Date) getValueAt(rowId, bestBeforeDateColumn));
            }
            catch (Exception e)
            {
            }

            // With no warehouse chosen all stock handling below is skipped and the item is saved
            // with whatever stock id its key holds.
            int warehouseID = getWarehouseID();
            itemID = 0;

            if (warehouseID != 0)
            {
               // if no stock id exists
               // check if one exists for the product
               if (stockID == 0)
               {
                  query =
                     " select ID "
                        + "from   tblStock "
                        + "where  ProductID = "
                        + productID
                        + " and    WarehouseID = "
                        + warehouseID;
                  try
                  {
                     ResultSet resultSet =
                        DatabaseManager.executeQuery("db_statement", query);
                     while (resultSet.next())
                     {
                        long productStockID = resultSet.getLong(1);
                        if (productStockID != 0)
                        {
                           stockID = productStockID;
                           setKeyValueAt(new Long(stockID), rowId, 2);
                        }
                        break;
                     }
                     resultSet.close();
                  }
                  catch (SQLException ex)
                  {
                     throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
                  }
               }
               // check if a stock id exists for the warehouse id
               else
               {
                  boolean stockFound = false;
                  // A stock id already on the row is checked against the current warehouse. When
                  // the id found differs, the row takes it and its stock item key is reset to 0,
                  // so a new stock item will be created; when none is found both keys are set to
                  // 0.
                  query =
                     " select ID "
                        + "from   tblStock "
                        + "where  ProductID = "
                        + productID
                        + " and    WarehouseID = "
                        + warehouseID;
                  try
                  {
                     ResultSet resultSet =
                        DatabaseManager.executeQuery("db_statement", query);
                     while (resultSet.next())
                     {
                        long productStockID = resultSet.getLong(1);
                        if (productStockID != stockID)
                        {
                           stockID = productStockID;
                           setKeyValueAt(new Long(stockID), rowId, 2);

                           // if stock id is changed set the stock item id to 0
                           long stockItemID = 0;
                           setKeyValueAt(new Long(stockItemID), rowId, 3);
                        }
                        stockFound = true;
                        break;
                     }
                     resultSet.close();
                  }
                  catch (SQLException ex)
                  {
                     throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
                  }
                  // if no stock record found for product set stock id to 0
                  if (!stockFound)
                  {
                     stockID = 0;
                     setKeyValueAt(new Long(stockID), rowId, 2);

                     // if stock id is changed set the stock item id to 0
                     long stockItemID = 0;
                     setKeyValueAt(new Long(stockItemID), rowId, 3);
                  }
               }
            }

            // if no stock record exists for the product
            // create a new stock record
            if (stockID == 0 && warehouseID != 0)
            {
               // A product new to this warehouse gets a tblStock row with all quantities zero, and
               // its id is stored in key 2 before the insert.
               try
               {
                  stockID = (int) IDGenerator.getID("tblStock", "ID");
                  setKeyValueAt(new Long(stockID), rowId, 2);

                  saveStatement =
                     " insert into tblStock "
                        + "   (ID, "
                        + "   ProductID, "
                        + "   WarehouseID, "
                        + "   WholeCases, "
                        + "   LooseBottles, "
                        + "   TotalBottles, "
                        + "   WholeCasesFrozen, "
                        + "   LooseBottlesFrozen, "
                        + "   TotalBottlesFrozen) "
                        + "values (" + stockID + "," + productID + "," + warehouseID
                        + "," + 0 + "," + 0 + "," + 0 + "," + 0 + "," + 0 + "," + 0 + ")";
                  DatabaseManager.executeUpdate("db_statement", saveStatement);
               }
               catch (SQLException ex)
               {
                  throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                     + "] Database error code:" + ex.getErrorCode());
               }
               catch (Exception e)
               {
                  throw e;
               }
            }
            // update or insert a record in the table.
            try
            {
               // if record is found
               if (checkDBRow(rowId))
               {
                  // An existing item is updated in place, matched by purchase order id and item
                  // id, with every saved column overwritten from the row.
                  itemID = ((Integer) getKeyValueAt(rowId, 0)).intValue();

                  // get total cases ordered
                  // and cases received for update to stock item
                  String query =
                     " select CasesOrdered, "
                        + "       WholeCasesReceived, "
                        + "\t LooseBottlesReceived, "
                        + "\t TotalBottlesReceived "
                        + "from\t tblPurchaseOrderItem "
                        + "where\t PurchaseOrderID = "
                        + purchaseOrderID
                        + " and "
                        + "\t ItemID = "
                        + itemID;
                  try
                  {
                     ResultSet resultSet =
                        DatabaseManager.executeQuery("db_statement", query);
                     while (resultSet.next())
                     {
                        origCasesOrdered = resultSet.getInt(1);
                        currWholeCasesReceived = resultSet.getInt(2);
                        currLooseBottlesReceived = resultSet.getInt(3);
                        currTotalBottlesReceived = resultSet.getInt(4);
                        break;
                     }
                     resultSet.close();
                  }
                  catch (SQLException ex)
                  {
                     throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
                  }

                  saveStatement =
                     " update tblPurchaseOrderItem "
                        + "set    StockID = "
                        + stockID
                        + ",\t UnitCost = "
                        + casePrice.getAmount()
                        + ","
                        + "\t CasesOrdered = "
                        + wholeCasesOrdered.getNumber()
                        + ","
                        + "\t LooseBottlesOrdered = "
                        + looseBottlesOrdered.getNumber()
                        + ","
                        + "\t BottlesOrdered = "
                        + totalBottlesOrdered.getNumber()
                        + ","
                        + "\t TotalCost = "
                        + totalCost.getAmount()
                        + ","
                        + "\t WholeCasesReceived = "
                        + wholeCasesReceived.getNumber()
                        + ","
                        + "\t LooseBottlesReceived = "
                        + looseBottlesReceived.getNumber()
                        + ","
                        + "\t TotalBottlesReceived = "
                        + totalBottlesReceived.getNumber()
                        + " "
                        + "where\t PurchaseOrderID = "
                        + purchaseOrderID
                        + " and "
                        + "\t ItemID = "
                        + itemID;
                  try
                  {
                     DatabaseManager.executeUpdate("db_statement", saveStatement);
                  }
                  catch (SQLException ex)
                  {
                     throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
                  }
               }
               // record not found - add a new record
               else
               {
                  // A new item gets the next ItemID for this order from getItemID, stored in key 0
                  // so a later save updates it instead of inserting again.
                  itemID = getItemID();
                  setKeyValueAt(new Integer(itemID), rowId, 0);

                  saveStatement =
                     " insert into tblPurchaseOrderItem "
                        + "   (PurchaseOrderID, "
                        + "   ItemID, "
                        + "   ProductID, "
                        + "   StockID, "
                        + "   UnitCost, "
                        + "   CasesOrdered, "
                        + "   LooseBottlesOrdered, "
                        + "   BottlesOrdered, "
                        + "   TotalCost, "
                        + "   WholeCasesReceived, "
                        + "   LooseBottlesReceived, "
                        + "   TotalBottlesReceived) "
                        + "values (" + purchaseOrderID + "," + itemID + "," + productID
                        + "," + stockID + "," + casePrice.getAmount() + ","
                        + wholeCasesOrdered.getNumber() + ","
                        + looseBottlesOrdered.getNumber() + ","
                        + totalBottlesOrdered.getNumber() + "," + totalCost.getAmount()
                        + "," + wholeCasesReceived.getNumber() + ","
                        + looseBottlesReceived.getNumber() + ","
                        + totalBottlesReceived.getNumber() + ")";
                  try
                  {
                     DatabaseManager.executeUpdate("db_statement", saveStatement);
                  }
                  catch (SQLException ex)
                  {
                     throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
                  }
               }
            }
            catch (Exception e)
            {
               throw e;
            }

            // update or insert a record in the stock item table
            // if a rotation number has been entered
            if ((rotationNumber != null) && !rotationNumber.trim().equals(""))
            {
               // Bottles per case, cases per pallet and liquid volume come from tblProduct and
               // feed the RH&D calculation; all stay 0 if the product row is missing.
               int casesPerPallet = 0;
               int bottlesPerCase = 0;
               float volumeOfLiquid = 0;
               String query =
                  " select CasesPerPallet, "
                     + "\t     BottlesPerCase, "
                     + "       VolumeOfLiquid "
                     + "from   tblProduct "
                     + "where  ID = "
                     + productID;
               try
               {
                  ResultSet resultSet =
                     DatabaseManager.executeQuery("db_statement", query);
                  while (resultSet.next())
                  {
                     casesPerPallet = resultSet.getInt(1);
                     bottlesPerCase = resultSet.getInt(2);
                     volumeOfLiquid = resultSet.getFloat(3);
                     break;
                  }
                  resultSet.close();
               }
               catch (SQLException ex)
               {
                  throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                     + "] Database error code:" + ex.getErrorCode());
               }
               // Any loose bottles count as one more case for RH&D: 10 whole cases and 3 loose
               // bottles give 11.
               int casesReceived = wholeCasesReceived.getNumber();
               if (looseBottlesReceived.getNumber() > 0)
               {
                  casesReceived++;
               }
               LightAmountField RHAndDCost = new LightAmountField();
               RHAndDCost.setAmountFormat(rhandDCostFormat);
               RHAndDCost.getAmountFormat().setCurrencySymbol("\u00a3");
               // A typed RH&D cost is parsed first; a blank or unparsable entry leaves 0, and the
               // calculation below fills it in.
               if ((getValueAt(rowId, rhdCostColumn) != null)
                  && !((String) getValueAt(rowId, rhdCostColumn)).equals(""))
               {
                  try
                  {
                     RHAndDCost.setAmount((String) getValueAt(rowId, rhdCostColumn));
                  }
                  catch (Exception e)
                  {
                  }
               }
               // if no rhandDCost has been entered calculate one
               if (RHAndDCost.getAmount() == 0)
               {
                  // With no cost entered the warehouse rate applies, halved when a half-rate
                  // volume is set and a case holds no more than it. A rate of 2.00 per case with
                  // 12 bottles of 0.75 against a volume of 9.0 gives 1.00 a case, so 11 cases cost
                  // 11.00; charged per pallet at 50 cases a pallet it is 1.00 × 11 / 50 = 0.22.
                  float rhdCost = warehouseRHDCost;
                  if (warehouseHalfRateVolume != 0
                     && (bottlesPerCase * volumeOfLiquid) <= warehouseHalfRateVolume)
                  {
                     rhdCost = rhdCost * 0.5f;
                  }
                  // if r h & d cost is per case
                  if (warehouseRHDCostPer == 1)
                  {
                     RHAndDCost.setAmount(rhdCost * casesReceived);
                  }
                  // else if r h & d cost is per pallet
                  else if (warehouseRHDCostPer == 2)
                  {
                     RHAndDCost.setAmount(rhdCost
                        * ((float) casesReceived / casesPerPallet));
                  }
               }

               // if the stock item id exists
               if ((getKeyValueAt(rowId, 3) != null)
                  && (((Long) getKeyValueAt(rowId, 3)).longValue() != 0))
               {
                  // An existing stock item gets the new cost and best before date, then
                  // updateStock rewrites its quantities and everything derived from them.
                  long stockItemID = ((Long) getKeyValueAt(rowId, 3)).longValue();

                  saveStatement =
                     " update tblStockItem "
                        + "set\t RHAndDCost = "
                        + RHAndDCost.getAmount()
                        + ",        BestBeforeDate = "
                        + bestBeforeDate.getDBDate()
                        + " where\t ID = "
                        + stockItemID;
                  try
                  {
                     DatabaseManager.executeUpdate("db_statement", saveStatement);
                  }
                  catch (SQLException ex)
                  {
                     throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
                  }

                  // update the quantity in the stock item and stock records
                  updateStock(productID, bottlesPerCase, stockID, stockItemID,
                     wholeCasesReceived.getNumber(), looseBottlesReceived.getNumber(),
                     totalBottlesReceived.getNumber());
               }
               // if the stock item id does not exist
               else
               {
                  // check for emtpy landed at warehouse date
                  if (landedAtWarehouseDate.getText().equals(""))
                  {
                     // A new stock item needs the landed date passed to the public save and some
                     // received quantity; either check failing throws before the stock item is
                     // written.
                     throw new Exception("Please enter a landed at warehouse date");
                  }

                  // check for empty received cases
                  if (wholeCasesReceived.getNumber() == 0
                     && totalBottlesReceived.getNumber() == 0)
                  {
                     throw new Exception("Please enter a total number of cases &/or bottles received");
                  }

                  // The value is escaped and quoted once here and reused in both the duplicate
                  // query and the insert, so the confirm message shows it with its quotes.
                  rotationNumber = "'" + StringManager.SQLStringFormat(rotationNumber) + "'";

                  // check if the rotation number already exists
                  // if it does ask user if they want to continue
                  boolean exists = false;
                  query =
                     " select 0 "
                        + "from   tblStockItem "
                        + "where  RotationNumber = "
                        + rotationNumber;
                  try
                  {
                     ResultSet resultSet =
                        DatabaseManager.executeQuery("db_statement", query);
                     while (resultSet.next())
                     {
                        exists = true;
                        break;
                     }
                     resultSet.close();
                  }
                  catch (SQLException ex)
                  {
                     throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
                  }
                  if (exists)
                  {
                     int option =
                        JOptionPane.showConfirmDialog(parentFrame,
                           "Rotation number " + rotationNumber
                              + " already exists, do you want to continue?",
                           "Duplicate Rotation Number", JOptionPane.YES_NO_OPTION,
                           JOptionPane.QUESTION_MESSAGE);
                     // No clears the rotation number cell, which keeps the row marked modified,
                     // and returns at once, so later modified rows are not saved in this pass.
                     if (option == JOptionPane.NO_OPTION)
                     {
                        setValueAt("", rowId, rotationNumberColumn);
                        return;
                     }
                  }

                  // insert a new stock item and update the stock quantity
                  long stockItemID = 0;
                  try
                  {
                     // Key 3 is set before the insert, so the row counts as having a stock item
                     // from now on and its rotation number cell becomes read-only.
                     stockItemID = IDGenerator.getID("tblStockItem", "ID");
                     setKeyValueAt(new Long(stockItemID), rowId, 3);
                  }
                  catch (Exception e)
                  {
                     throw e;
                  }

                  // DutyPaid is taken from the owner's flag; the new item is always stored with
                  // Frozen 'F'.
                  String dutyPaid = "'F'";
                  if (getDutyPaid())
                  {
                     dutyPaid = "'T'";
                  }
                  saveStatement =
                     " insert into tblStockItem "
                        + "   (ID, "
                        + "   StockID, "
                        + "   PurchaseOrderID, "
                        + "   PurchaseOrderItemID, "
                        + "   RotationNumber, "
                        + "   LandedAtWarehouseDate, "
                        + "   TotalBottlesLanded, "
                        + "   WholeCases, "
                        + "   LooseBottles, "
                        + "   TotalBottles, "
                        + "   RHAndDCost, "
                        + "   DutyPaid, "
                        + "   Frozen, "
                        + "   BestBeforeDate) "
                        + "values ("
                        + stockItemID
                        + ","
                        + stockID
                        + ","
                        + purchaseOrderID
                        + ","
                        + itemID
                        + ","
                        + rotationNumber
                        + ","
                        + landedAtWarehouseDate.getDBDate()
                        + ","
                        + totalBottlesReceived.getNumber()
                        + ","
                        + wholeCasesReceived.getNumber()
                        + ","
                        + looseBottlesReceived.getNumber()
                        + ","
                        + totalBottlesReceived.getNumber()
                        + ","
                        + RHAndDCost.getAmount()
                        + ","
                        + dutyPaid + "," + "'F'," + bestBeforeDate.getDBDate()
                        + ")";
                  try
                  {
                     DatabaseManager.executeUpdate("db_statement", saveStatement);
                  }
                  catch (SQLException ex)
                  {
                     throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
                  }

                  // Stock totals are read before the increment so the audit row can record old and
                  // new figures.
                  int stockCases = 0;
                  int stockLooseBottles = 0;
                  int stockTotalBottles = 0;
                  query =
                     " select WholeCases, "
                        + "\t LooseBottles, "
                        + "\t TotalBottles "
                        + "from   tblStock "
                        + "where\t ID = "
                        + stockID;
                  ResultSet resultSet =
                     DatabaseManager.executeQuery("db_statement", query);
                  while (resultSet.next())
                  {
                     stockCases = resultSet.getInt(1);
                     stockLooseBottles = resultSet.getInt(2);
                     stockTotalBottles = resultSet.getInt(3);
                     break;
                  }
                  resultSet.close();

                  // Received quantities are added to the stock row, not written over it, so a new
                  // stock item adds to what the warehouse already holds.
                  saveStatement =
                     " update tblStock "
                        + "set\t WholeCases = WholeCases + "
                        + wholeCasesReceived.getNumber()
                        + ", "
                        + "\t LooseBottles = LooseBottles + "
                        + looseBottlesReceived.getNumber()
                        + ", "
                        + "\t TotalBottles = TotalBottles + "
                        + totalBottlesReceived.getNumber()
                        + " "
                        + "where\t ID = "
                        + stockID;
                  try
                  {
                     DatabaseManager.executeUpdate("db_statement", saveStatement);
                  }
                  catch (SQLException ex)
                  {
                     throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
                  }
                  int stockItemCasesNew = 0;
                  int stockItemLooseBottlesNew = 0;
                  int stockItemTotalBottlesNew = 0;
                  int stockCasesNew = 0;
                  int stockLooseBottlesNew = 0;
                  int stockTotalBottlesNew = 0;
                  // New figures are read back after the update, joining stock item and stock, so
                  // the audit row records what the database now holds.
                  query =
                     " select tblStockItem.WholeCases, "
                        + "\t tblStockItem.LooseBottles, "
                        + "\t tblStockItem.TotalBottles, "
                        + "\t tblStock.WholeCases, "
                        + "\t tblStock.LooseBottles, "
                        + "\t tblStock.TotalBottles "
                        + "from   tblStockItem, "
                        + "\t tblStock "
                        + "where  tblStock.ID = tblStockItem.StockID and "
                        + "    tblStockItem.ID = "
                        + stockItemID;
                  resultSet = DatabaseManager.executeQuery("db_statement", query);
                  while (resultSet.next())
                  {
                     stockItemCasesNew = resultSet.getInt(1);
                     stockItemLooseBottlesNew = resultSet.getInt(2);
                     stockItemTotalBottlesNew = resultSet.getInt(3);
                     stockCasesNew = resultSet.getInt(4);
                     stockLooseBottlesNew = resultSet.getInt(5);
                     stockTotalBottlesNew = resultSet.getInt(6);
                     break;
                  }
                  resultSet.close();

                  // Audit id and time come from IDGenerator and the clock in Params, formatted for
                  // the database.
                  long stockAuditTrailID = IDGenerator.getID("tblStockAuditTrail", "ID");
                  LightDateTimeField entryDateTime = new LightDateTimeField();
                  entryDateTime.setDisplayFormat(Params.dateTimeFormat,
                     Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
                  entryDateTime.setDateTime(Params.getCurrentTime());
                  // The audit row records zero old stock item figures because the item did not
                  // exist before, and zero sales order ids because no sales order is involved.
                  saveStatement =
                     " insert into tblStockAuditTrail "
                        + "   (ID, "
                        + "   EntryDateTime, "
                        + "   Description, "
                        + "   StockItemID, "
                        + "   SalesOrderID, "
                        + "   SalesOrderItemID, "
                        + "   StockItemCasesOld, "
                        + "   StockItemLooseBottlesOld, "
                        + "   StockItemTotalBottlesOld, "
                        + "   StockCasesOld, "
                        + "   StockLooseBottlesOld, "
                        + "   StockTotalBottlesOld, "
                        + "   StockItemCasesNew, "
                        + "   StockItemLooseBottlesNew, "
                        + "   StockItemTotalBottlesNew, "
                        + "   StockCasesNew, "
                        + "   StockLooseBottlesNew, "
                        + "   StockTotalBottlesNew) "
                        + "values ("
                        + stockAuditTrailID
                        + ","
                        + entryDateTime.getDBDateTime()
                        + ","
                        + "'Purchase order item added',"
                        + stockItemID
                        + ","
                        + 0
                        + ","
                        + 0
                        + ","
                        + 0
                        + ","
                        + 0
                        + ","
                        + 0
                        + ","
                        + stockCases
                        + ","
                        + stockLooseBottles
                        + ","
                        + stockTotalBottles
                        + ","
                        + stockItemCasesNew
                        + ","
                        + stockItemLooseBottlesNew
                        + ","
                        + stockItemTotalBottlesNew
                        + ","
                        + stockCasesNew
                        + ","
                        + stockLooseBottlesNew
                        + ","
                        + stockTotalBottlesNew + ")";
                  try
                  {
                     DatabaseManager.executeUpdate("db_statement", saveStatement);
                  }
                  catch (SQLException ex)
                  {
                     throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                        + "] Database error code:" + ex.getErrorCode());
                  }
               }
               // The cost used, typed or calculated, is written back to the cell; the row is
               // already in modifiedRows, so this does not lengthen the loop.
               setValueAt(RHAndDCost.getText(), rowId, rhdCostColumn);
            }
         }
         // Replaced only after every row is written, so modified() reports false once save
         // completes.
         modifiedRows = new Vector<Integer>();
      }

      // update stock records
      private void updateStock(long productID, int bottlesPerCase, long stockID,
         long stockItemID, int wholeCasesReceived, int looseBottlesReceived,
         int totalBottlesReceived) throws Exception
      {
         // Brings every quantity tied to one stock item into line with new received figures. It
         // sets the stock item's landed and current quantities, replays each sales order item and
         // transfer order item drawing on it through their own updateStock methods, and finally
         // rebuilds the product's tblStock totals as the sum of its stock items. The rebuild comes
         // last so it sums the stock items as they stand after those replays.
         String query = "";
         String saveStatement = "";

         // update stock item with new quantity
         saveStatement =
            " update tblStockItem "
               + "set\t TotalBottlesLanded = "
               + totalBottlesReceived
               + ", "
               + "\t WholeCases = "
               + wholeCasesReceived
               + ", "
               + "\t LooseBottles = "
               + looseBottlesReceived
               + ", "
               + "\t TotalBottles = "
               + totalBottlesReceived
               + " "
               + "where\t ID = "
               + stockItemID;
         try
         {
            DatabaseManager.executeUpdate("db_statement", saveStatement);
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }

         // update the stock for the sales order items using this stock item
         query =
            " select CasesOrdered, "
               + "\t     BottlesOrdered, "
               + "       TotalBottlesReLanded "
               + "from   tblSalesOrderItem "
               + "where  StockItemID = "
               + stockItemID;
         // This cursor comes from db_statement2, separate from db_statement used for the updates
         // in this method.
         try
         {
            ResultSet resultSet =
               DatabaseManager.executeQuery("db_statement2", query);
            while (resultSet.next())
            {
               int casesOrdered = resultSet.getInt(1);
               int bottlesOrdered = resultSet.getInt(2);
               int totalBottlesReLanded = resultSet.getInt(3);

               // if stock has been re-landed and removing re-landed stock
               // from the sales order quantities set to true
               // adjust the number of cases and bottles ordered to allow
               // for re-landed goods.
               if (totalBottlesReLanded != 0 && Params.removeReLandedStockFromSalesOrder)
               {
                  int casesReLanded = 0;
                  int bottlesReLanded = 0;
                  // Re-landed bottles are split into cases and loose bottles only once they reach
                  // a full case: with 12 bottles per case, 27 re-landed add 2 cases and 3 bottles,
                  // while 7 add nothing. Integer division truncates toward zero, so -27 gives -2
                  // cases and -3 bottles.
                  if (Math.abs(totalBottlesReLanded) >= bottlesPerCase)
                  {
                     casesReLanded = (int) Math.floor(totalBottlesReLanded
                        / bottlesPerCase);
                     bottlesReLanded = totalBottlesReLanded
                        - (casesReLanded * bottlesPerCase);
                  }
                  casesOrdered = casesOrdered + casesReLanded;
                  bottlesOrdered = bottlesOrdered + bottlesReLanded;
               }
               // Called once per sales order item using this stock item, with its ordered cases
               // and bottles after the adjustment above.
               SalesOrderItems.updateStock(parentFrame, stockItemID, productID, 0L, 0L,
                  // new quantity
                  casesOrdered, bottlesOrdered, "Purchase order item updated");
            }
            resultSet.close();
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }

         // update the stock for the transfer order items using this stock item
         query =
            " select TransferOrderID, "
               + "       ItemID, "
               + "       CasesRequested, "
               + "\t     BottlesRequested "
               + "from   tblTransferOrderItem "
               + "where  OldStockItemID = "
               + stockItemID;
         try
         {
            ResultSet resultSet =
               DatabaseManager.executeQuery("db_statement2", query);
            while (resultSet.next())
            {
               long transferOrderID = resultSet.getLong(1);
               int itemID = resultSet.getInt(2);
               int casesRequested = resultSet.getInt(3);
               int bottlesRequested = resultSet.getInt(4);
               // Called once per transfer order item whose old stock item is this one, with its
               // requested cases and bottles.
               TransferOrderItems.updateStock(stockItemID, productID, transferOrderID,
                  itemID, casesRequested, bottlesRequested, "Purchase order item updated");
            }
            resultSet.close();
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }

         // reset stock quantity to 0
         saveStatement =
            " update tblStock "
               + "set\t WholeCases = 0, "
               + "\t LooseBottles = 0, "
               + "\t TotalBottles = 0 "
               + "where\t ID = "
               + stockID;
         // Zeroing first and then adding each stock item's quantities makes the stock row equal
         // the sum of its stock items: items holding 5 and 3 cases leave it at 8, whatever it held
         // before.
         try
         {
            DatabaseManager.executeUpdate("db_statement", saveStatement);
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }
         // update stock quantity with total quantity in stock items

         query =
            " select WholeCases, "
               + "\t     LooseBottles, "
               + "\t     TotalBottles "
               + "from   tblStockItem "
               + "where  StockID = "
               + stockID;
         try
         {
            ResultSet resultSet =
               DatabaseManager.executeQuery("db_statement2", query);
            // Each stock item adds its figures with a separate update while this cursor from
            // db_statement2 stays open.
            while (resultSet.next())
            {
               int wholeCases = resultSet.getInt(1);
               int looseBottles = resultSet.getInt(2);
               int totalBottles = resultSet.getInt(3);
               saveStatement =
                  " update tblStock "
                     + "set    WholeCases = WholeCases + "
                     + wholeCases
                     + ",\t     LooseBottles = LooseBottles + "
                     + looseBottles
                     + ",\t     TotalBottles = TotalBottles + "
                     + totalBottles
                     + " "
                     + "where  ID = "
                     + stockID;
               DatabaseManager.executeUpdate("db_statement", saveStatement);
            }
            resultSet.close();
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }
      }

      // check if a row exists in the database
      private boolean checkDBRow(int rowId) throws Exception
      {
         // An unsaved row has no item id in key 0 and reports false without a query; otherwise
         // tblPurchaseOrderItem is checked for this order and item id.
         boolean DBrecord = false;
         if ((getKeyValueAt(rowId, 0)) != null)
         {
            int itemID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
            try
            {
               // retrieve the ID from the database
               // by executing a query
               String query =
                  " select 0 "
                     + "from   tblPurchaseOrderItem "
                     + "where  PurchaseOrderID = "
                     + purchaseOrderID
                     + " and "
                     + "    ItemID = "
                     + itemID;
               resultSet = DatabaseManager.executeQuery("db_statement", query);

               while (resultSet.next())
               {
                  DBrecord = true;
                  break;
               }
               resultSet.close();
            }
            catch (SQLException ex)
            {
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                  + "] Database error code:" + ex.getErrorCode());
            }
         }
         return DBrecord;
      }

      // get the item id for a new record:
      // the highest item id used in the purchase order plus one
      private int getItemID() throws Exception
      {
         // retrieve the ID from the database
         // by executing a query
         int itemID = 0;
         // Item ids are numbered per order as the largest existing ItemID plus one. When the order
         // has no items max returns SQL NULL, which getInt reads as 0, so the first item gets 1.
         String query =
            " select max(ItemID) "
               + "from   tblPurchaseOrderItem "
               + "where  PurchaseOrderID = "
               + purchaseOrderID;
         try
         {
            resultSet = DatabaseManager.executeQuery("db_statement", query);
            while (resultSet.next())
            {
               // get the id from the result set
               itemID = resultSet.getInt(1);
               break;
            }
            resultSet.close();
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }
         itemID++;
         return itemID;
      }

      // return the position in the recordset of the first row displayed
      public int getFirstRecordSetRow()
      {
         return firstRecordSetRow;
      }

      // return the position in the recordset of the last row displayed
      public int getLastRecordSetRow()
      {
         return lastRecordSetRow;
      }

      // return the number of rows currently displayed
      public int getNumCurrentSetRows()
      {
         return numCurrentSetRows;
      }

      // return the number of rows in the complete recordset
      public int getNumRecordSetRows()
      {
         // Returns numRecords, the count of all items for the order from the count query, shown as
         // the total in the navigation label.
         return numRecords;
      }

      // return endOfRecords
      public boolean getEndOfRecords()
      {
         return endOfRecords;
      }

      public int getColumnCount()
      {
         // The column count comes from columnNames, so adding a column means extending it, the row
         // vectors, the constants and the width and cell setup together.
         return columnNames.length;
      }

      public int getRowCount()
      {
         // Counts rows on the current page only.
         return rows.size();
      }

      public String getColumnName(int column)
      {
         if (columnNames[column] != null)
         {
            return (columnNames[column]);
         }
         else
         {
            return "";
         }
      }

      public Class getColumnClass(int column)
      {
         // Every column reports String except best before, which reports Date, matching the values
         // stored in the row vectors.
         if (column == productCodeColumn)
         {
            return String.class;
         }
         if (column == productNameColumn)
         {
            return String.class;
         }
         if (column == casePriceColumn)
         {
            return String.class;
         }
         if (column == casesOrderedColumn)
         {
            return String.class;
         }
         if (column == looseBottlesOrderedColumn)
         {
            return String.class;
         }
         if (column == totalBottlesOrderedColumn)
         {
            return String.class;
         }
         if (column == totalAmountColumn)
         {
            return String.class;
         }
         if (column == weightColumn)
         {
            return String.class;
         }
         if (column == numPalletsColumn)
         {
            return String.class;
         }
         if (column == rotationNumberColumn)
         {
            return String.class;
         }
         if (column == casesReceivedColumn)
         {
            return String.class;
         }
         if (column == looseBottlesReceivedColumn)
         {
            return String.class;
         }
         if (column == totalBottlesReceivedColumn)
         {
            return String.class;
         }
         if (column == rhdCostColumn)
         {
            return String.class;
         }
         if (column == bestBeforeDateColumn)
         {
            return Date.class;
         }
         return Object.class;
      }

      /**
       * Product code, weight and pallet cells are never editable. The rotation number is locked
       * once the row has a stock item id other than 0, after which only the change dialog alters
       * it. Best before is editable only with a rotation number present, because save writes the
       * date only to a stock item, which it handles only for rows that have one.
       */
      public boolean isCellEditable(int row, int column)
      {
         // product code - not editable
         // weight - not editable
         // no. pallets - not editable
         if (column == productCodeColumn || column == weightColumn
            || column == numPalletsColumn)
         {
            return false;
         }
         else if (column == rotationNumberColumn)
         {
            // not editable once a stock item exists
            if ((getKeyValueAt(row, 3) != null)
               && (((Long) getKeyValueAt(row, 3)).longValue() != 0))
            {
               return false;
            }
            else
            {
               return true;
            }
         }
         else if (column == bestBeforeDateColumn)
         {
            // only if rotation number entered
            String rotationNumber = (String) getValueAt(row, rotationNumberColumn);
            if (rotationNumber == null || rotationNumber.equals(""))
            {
               return false;
            }
         }
         return true;
      }

      /**
       * No range checks: a row or column outside the current page throws
       * ArrayIndexOutOfBoundsException from the Vector.
       */
      public Object getValueAt(int aRow, int aColumn)
      {
         Vector<Object> row = rows.elementAt(aRow);
         return row.elementAt(aColumn);
      }

      /**
       * Same row index as getValueAt, but into the keys vector laid out where it is declared.
       */
      public Object getKeyValueAt(int aRow, int aColumn)
      {
         Vector<Object> key = keys.elementAt(aRow);
         return key.elementAt(aColumn);
      }

      /**
       * Stores an edited or computed cell value and recalculates cells that depend on it. Amount
       * and count cells are parsed and reformatted first; a value that fails to parse is reported
       * and not stored. Unless refresh is set, a case price change recomputes the row total, an
       * ordered-quantity change recomputes total bottles, total, weight and pallets, and a
       * received-quantity change recomputes total bottles received, each through nested setValueAt
       * calls made with refresh raised.
       */
      public void setValueAt(Object value, int row, int column)
      {
         // mark the row as modified, except when the rotation number
         // is being changed through the change rotation number dialog
         if (column != rotationNumberColumn || !changingRotationNumber)
         {
            // The row is marked before parsing, so a rejected value still leaves it marked
            // modified.
            if (modifiedRows.indexOf(new Integer(row)) < 0)
            {
               modifiedRows.addElement(new Integer(row));
            }
         }

         // convert amounts and numbers from strings to LightFields
         // for correct format
         if (column == casePriceColumn || column == totalAmountColumn
            || column == rhdCostColumn)
         {
            LightAmountField amnt = new LightAmountField();
            if (column == casePriceColumn || column == totalAmountColumn)
            {
               amnt.setAmountFormat(costPriceFormat);
               try
               {
                  amnt.getAmountFormat().setCurrencySymbol(getItemCostCcySymbol());
               }
               catch (Exception e)
               {
               }
            }
            else
            {
               amnt.setAmountFormat(rhandDCostFormat);
               amnt.getAmountFormat().setCurrencySymbol("\u00a3");
            }
            try
            {
               amnt.setAmount((String) value);
               value = amnt.getText();
            }
            catch (Exception ex)
            {
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
                  JOptionPane.ERROR_MESSAGE);
               return;
            }
         }
         else if (column == casesOrderedColumn || column == looseBottlesOrderedColumn
            || column == totalBottlesOrderedColumn || column == casesReceivedColumn
            || column == looseBottlesReceivedColumn || column == totalBottlesReceivedColumn)
         {
            LightNumberField num = new LightNumberField();
            try
            {
               num.setNumber((String) value);
               value = num.getText();
            }
            catch (Exception ex)
            {
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
                  JOptionPane.ERROR_MESSAGE);
               return;
            }
            // Receiving more bottles than ordered only warns, and the value is still stored. The
            // check runs before the refresh test, so it also fires when the received total is set
            // by the recalculation below.
            if (column == totalBottlesReceivedColumn)
            {
               LightNumberField totalBottlesOrdered = new LightNumberField();
               try
               {
                  totalBottlesOrdered.setNumber((String) getValueAt(row,
                     totalBottlesOrderedColumn));
               }
               catch (Exception e)
               {
               }
               if (num.getNumber() > totalBottlesOrdered.getNumber())
               {
                  JOptionPane
                     .showMessageDialog(
                        parentFrame,
                        "The total bottles received is greater than the total number ordered",
                        "Error", JOptionPane.ERROR_MESSAGE);
               }
            }
         }

         // set the value at the row & column position
         Vector<Object> dataRow = rows.elementAt(row);
         // Only this cell's update is fired, so columns and selection stay as they are.
         dataRow.setElementAt(value, column);
         fireTableCellUpdated(row, column);

         // return if currently refreshing to prevent re-looping
         if (refresh)
         {
            return;
         }

         // allow for numerical updates to arise in response
         // to changes made in another cell

         // if the case price changed recalculate the
         // total amount
         if (column == casePriceColumn)
         {
            // Key 1 must already hold a Long product id; rows made by addRow get it from
            // showProduct straight after insertion.
            long productID = ((Long) getKeyValueAt(row, 1)).longValue();
            if (productID > 0)
            {
               String query =
                  " select BottlesPerCase "
                     + "from   tblProduct "
                     + "where  ID = "
                     + productID;
               try
               {
                  ResultSet resultSet =
                     DatabaseManager.executeQuery("db_statement", query);
                  while (resultSet.next())
                  {
                     int bottlesPerCase = resultSet.getInt(1);
                     // A bottles per case of 0 or less skips the recalculation, so the total stays
                     // as it was.
                     if (bottlesPerCase > 0)
                     {
                        LightNumberField wholeCasesOrdered = new LightNumberField();
                        LightNumberField looseBottlesOrdered = new LightNumberField();
                        LightAmountField casePrice = new LightAmountField();
                        casePrice.setAmountFormat(costPriceFormat);
                        try
                        {
                           casePrice.getAmountFormat().setCurrencySymbol(
                              getItemCostCcySymbol());
                        }
                        catch (Exception e)
                        {
                        }
                        LightAmountField totalCost = new LightAmountField();
                        totalCost.setAmountFormat(totalAmountFormat);
                        try
                        {
                           totalCost.getAmountFormat().setCurrencySymbol(
                              getItemCostCcySymbol());
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                           casePrice.setAmount((String) getValueAt(row, casePriceColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                           wholeCasesOrdered.setNumber((String) getValueAt(row,
                              casesOrderedColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                           looseBottlesOrdered.setNumber((String) getValueAt(row,
                              looseBottlesOrderedColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        // 10 cases and 6 loose bottles at 60.00 a case with 12 bottles per case
                        // give 10 × 60.00 + 6/12 × 60.00 = 630.00.
                        totalCost.setAmount((wholeCasesOrdered.getNumber() * casePrice
                           .getAmount())
                           + (((float) looseBottlesOrdered.getNumber() / bottlesPerCase) * casePrice
                              .getAmount()));
                        refresh = true;
                        setValueAt(totalCost.getText(), row, totalAmountColumn);
                        refresh = false;

                        // recalculate and set total to order
                        calculateTotalAmount();
                     }
                     break;
                  }
                  resultSet.close();
               }
               catch (SQLException ex)
               {
                  JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " ["
                     + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
                     "Error", JOptionPane.ERROR_MESSAGE);
               }
               catch (Exception ex)
               {
                  JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
                     JOptionPane.ERROR_MESSAGE);
               }
            }
         }

         // if the number of cases ordered or the
         // number of loose bottles ordered changed then
         // recalculate the total bottles ordered and total amount
         if (column == casesOrderedColumn || column == looseBottlesOrderedColumn)
         {
            long productID = ((Long) getKeyValueAt(row, 1)).longValue();
            if (productID > 0)
            {
               String query =
                  " select BottlesPerCase, "
                     + "       CasesPerPallet, "
                     + "       TotalFullWeightBottle "
                     + "from   tblProduct "
                     + "where  ID = "
                     + productID;
               try
               {
                  ResultSet resultSet =
                     DatabaseManager.executeQuery("db_statement", query);
                  while (resultSet.next())
                  {
                     int bottlesPerCase = resultSet.getInt(1);
                     int casesPerPallet = resultSet.getInt(2);
                     float bottleWeight = resultSet.getFloat(3);
                     if (bottlesPerCase > 0)
                     {
                        LightNumberField wholeCasesOrdered = new LightNumberField();
                        LightNumberField looseBottlesOrdered = new LightNumberField();
                        LightNumberField totalBottlesOrdered = new LightNumberField();
                        LightAmountField casePrice = new LightAmountField();
                        casePrice.setAmountFormat(costPriceFormat);
                        try
                        {
                           casePrice.getAmountFormat().setCurrencySymbol(
                              getItemCostCcySymbol());
                        }
                        catch (Exception e)
                        {
                        }
                        LightAmountField totalCost = new LightAmountField();
                        totalCost.setAmountFormat(totalAmountFormat);
                        try
                        {
                           totalCost.getAmountFormat().setCurrencySymbol(
                              getItemCostCcySymbol());
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                           casePrice.setAmount((String) getValueAt(row, casePriceColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                           wholeCasesOrdered.setNumber((String) getValueAt(row,
                              casesOrderedColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                           looseBottlesOrdered.setNumber((String) getValueAt(row,
                              looseBottlesOrderedColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        // 10 cases and 6 loose bottles at 12 per case give 126 bottles, and at
                        // 60.00 a case a total of 630.00.
                        totalBottlesOrdered.setNumber((wholeCasesOrdered.getNumber() * bottlesPerCase)
                           + looseBottlesOrdered.getNumber());
                        totalCost.setAmount((wholeCasesOrdered.getNumber() * casePrice
                           .getAmount())
                           + (((float) looseBottlesOrdered.getNumber() / bottlesPerCase) * casePrice
                              .getAmount()));
                        refresh = true;
                        setValueAt(totalBottlesOrdered.getText(), row,
                           totalBottlesOrderedColumn);
                        setValueAt(totalCost.getText(), row, totalAmountColumn);
                        refresh = false;

                        // recalculate and set total to order
                        calculateTotalAmount();
                     }
                     // Weight uses the total bottles cell as just rewritten, so a 1300 g bottle
                     // with 126 bottles gives 163.8 kg; a bottle weight of 0 leaves the weight
                     // cell unchanged.
                     if (bottleWeight > 0)
                     {
                        LightAmountField totalWeight = new LightAmountField();
                        LightNumberField totalBottlesOrdered = new LightNumberField();
                        try
                        {
                           totalBottlesOrdered.setNumber((String) getValueAt(row,
                              totalBottlesOrderedColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        // convert bottle weight from grams to kilograms
                        totalWeight.setAmount(totalBottlesOrdered.getNumber()
                           * (bottleWeight / 1000));
                        refresh = true;
                        setValueAt(totalWeight.getText(), row, weightColumn);
                        refresh = false;

                        // recalculate total weight
                        calculateTotalWeight();
                     }
                     // Without cases per pallet the pallet cell is left unchanged.
                     if (casesPerPallet > 0)
                     {
                        LightNumberField numPallets = new LightNumberField();
                        LightNumberField wholeCasesOrdered = new LightNumberField();
                        LightNumberField looseBottlesOrdered = new LightNumberField();
                        try
                        {
                           wholeCasesOrdered.setNumber((String) getValueAt(row,
                              casesOrderedColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                           looseBottlesOrdered.setNumber((String) getValueAt(row,
                              looseBottlesOrderedColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        // Loose bottles count as a fraction of a case before rounding up: (6/12 +
                        // 10) / 4 = 2.625 gives 3 pallets.
                        float totalCasesOrdered =
                           ((float) looseBottlesOrdered.getNumber() / bottlesPerCase)
                              + wholeCasesOrdered.getNumber();
                        numPallets.setNumber((int) Math.ceil(totalCasesOrdered
                           / casesPerPallet));
                        refresh = true;
                        setValueAt(numPallets.getText(), row, numPalletsColumn);
                        refresh = false;

                        // recalculate total number of pallets
                        calculateTotalNumPallets();
                     }
                     break;
                  }
                  resultSet.close();
               }
               catch (SQLException ex)
               {
                  JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " ["
                     + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
                     "Error", JOptionPane.ERROR_MESSAGE);
               }
               catch (Exception ex)
               {
                  JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
                     JOptionPane.ERROR_MESSAGE);
               }
            }
            // recalculate and set total number of cases to be ordered
            calculateTotalNumCases();
         }

         // if the number of cases received or the
         // number of loose bottles received changed then
         // recalculate the total bottles received
         if (column == casesReceivedColumn || column == looseBottlesReceivedColumn)
         {
            long productID = ((Long) getKeyValueAt(row, 1)).longValue();
            if (productID > 0)
            {
               String query =
                  " select BottlesPerCase "
                     + "from   tblProduct "
                     + "where  ID = "
                     + productID;
               try
               {
                  ResultSet resultSet =
                     DatabaseManager.executeQuery("db_statement", query);
                  while (resultSet.next())
                  {
                     int bottlesPerCase = resultSet.getInt(1);
                     if (bottlesPerCase > 0)
                     {
                        LightNumberField casesReceived = new LightNumberField();
                        LightNumberField looseBottlesReceived = new LightNumberField();
                        LightNumberField totalBottlesReceived = new LightNumberField();
                        try
                        {
                           casesReceived.setNumber((String) getValueAt(row,
                              casesReceivedColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                           looseBottlesReceived.setNumber((String) getValueAt(row,
                              looseBottlesReceivedColumn));
                        }
                        catch (Exception e)
                        {
                        }
                        // 10 cases received and 4 loose at 12 per case give 124 bottles received;
                        // the nested call also runs the check against total bottles ordered.
                        totalBottlesReceived.setNumber((casesReceived.getNumber() * bottlesPerCase)
                           + looseBottlesReceived.getNumber());
                        refresh = true;
                        setValueAt(totalBottlesReceived.getText(), row,
                           totalBottlesReceivedColumn);
                        refresh = false;
                     }
                     break;
                  }
                  resultSet.close();
               }
               catch (SQLException ex)
               {
                  JOptionPane.showMessageDialog(parentFrame, ex.getMessage() + " ["
                     + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
                     "Error", JOptionPane.ERROR_MESSAGE);
               }
               catch (Exception ex)
               {
                  JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
                     JOptionPane.ERROR_MESSAGE);
               }
            }
         }
      }

      /**
       * Sums the total amount cells of the rows on the current page and pushes the sum to the
       * owner's setTotalAmount; the parsing field uses the item-cost currency symbol so totals
       * formatted with it read back.
       */
      public void calculateTotalAmount()
      {
         float totalAmount = 0;
         LightAmountField total = new LightAmountField();
         total.setAmountFormat(totalAmountFormat);
         try
         {
            total.getAmountFormat().setCurrencySymbol(getItemCostCcySymbol());
         }
         catch (Exception e)
         {
         }
         for (int row = 0; row < getRowCount(); row++)
         {
            try
            {
               total.setAmount((String) getValueAt(row, totalAmountColumn));
               totalAmount += total.getAmount();
            }
            catch (Exception e)
            {
            }
         }
         setTotalAmount(totalAmount);
      }

      /**
       * Pushes the weight from getTotalWeight, computed from the loaded rows, to the owner.
       */
      public void calculateTotalWeight()
      {
         float totalWeight = getTotalWeight();
         setTotalWeight(totalWeight);
      }

      /**
       * Adds up whole cases ordered across the page, leaving loose bottles out, and pushes the
       * count to the owner.
       */
      public void calculateTotalNumCases()
      {
         int totalNumCases = 0;
         LightNumberField casesOrdered = new LightNumberField();
         for (int row = 0; row < getRowCount(); row++)
         {
            try
            {
               try
               {
                  casesOrdered.setNumber((String) getValueAt(row, casesOrderedColumn));
               }
               catch (Exception e)
               {
               }
               totalNumCases += casesOrdered.getNumber();
            }
            catch (Exception e)
            {
            }
         }
         setTotalNumCases(totalNumCases);
      }

      /**
       * Adds up the pallet cells as shown, each already rounded up per row, so two rows of 2.1
       * pallets count as 6.
       */
      public void calculateTotalNumPallets()
      {
         int totalNumPallets = 0;
         LightNumberField numPallets = new LightNumberField();
         for (int row = 0; row < getRowCount(); row++)
         {
            try
            {
               numPallets.setNumber((String) getValueAt(row, numPalletsColumn));
               totalNumPallets += numPallets.getNumber();
            }
            catch (Exception e)
            {
            }
         }
         setTotalNumPallets(totalNumPallets);
      }

      /**
       * Changes a key without marking the row modified or firing a table event; save uses it to
       * record ids as they are assigned.
       */
      public void setKeyValueAt(Object value, int row, int column)
      {
         Vector<Object> keyRow = keys.elementAt(row);
         keyRow.setElementAt(value, column);
      }

      // return true if changes have been made
      public boolean modified()
      {
         if (modifiedRows.isEmpty())
         {
            return false;
         }
         else
         {
            return true;
         }
      }

      /**
       * Parses each row's bottle weight from key 4 with a format that has no currency symbol,
       * multiplies by total bottles ordered and converts grams to kilograms. Rows of 126 bottles
       * at 1300 g and 24 bottles at 750 g give 163.8 + 18.0 = 181.8 kg.
       */
      public float getTotalWeight()
      {
         float totalWeight = 0;
         // format for bottle weight
         AmountFieldFormat amountFieldFormat =
            new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);

         LightAmountField weight = new LightAmountField();
         weight.setAmountFormat(amountFieldFormat);
         LightNumberField bottlesOrdered = new LightNumberField();
         for (int rowId = 0; rowId < rows.size(); rowId++)
         {
            try
            {
               weight.setAmount((String) getKeyValueAt(rowId, 4));
            }
            catch (Exception e)
            {
            }
            try
            {
               bottlesOrdered.setNumber((String) getValueAt(rowId,
                  totalBottlesOrderedColumn));
            }
            catch (Exception e)
            {
            }
            totalWeight += (weight.getAmount() / 1000) * (float) bottlesOrdered.getNumber();
         }
         return totalWeight;
      }

      /**
       * Keeps one tblProductTransaction per purchase order item on the page in step with the
       * supplier invoice. Without an invoice number or date the item's transactions are deleted;
       * otherwise the existing one is updated, or a new one inserted, with the invoice date and
       * total bottles received. Every row needs an item id in key 0, so new rows must be saved
       * first.
       */
      public void updateProductTransactions(String invoiceNumber,
         LightDateField invoiceDate) throws Exception
      {
         LightNumberField totalBottlesReceived = new LightNumberField();
         try
         {
            for (int rowId = 0; rowId < rows.size(); rowId++)
            {
               int purchaseOrderItemID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
               long productID = ((Long) getKeyValueAt(rowId, 1)).longValue();
               try
               {
                  totalBottlesReceived.setNumber((String) getValueAt(rowId,
                     totalBottlesReceivedColumn));
               }
               catch (Exception e)
               {
               }
               if ((invoiceNumber == null) || invoiceNumber.equals("")
                  || invoiceDate.getText().equals(""))
               {
                  String delete =
                     " delete "
                        + "from   tblProductTransaction "
                        + "where  PurchaseOrderID = "
                        + purchaseOrderID
                        + " and "
                        + "       PurchaseOrderItemID = "
                        + purchaseOrderItemID;
                  DatabaseManager.executeUpdate("db_statement", delete);
               }
               else
               {
                  long transactionID = 0;
                  boolean exists = false;
                  String query =
                     " select ID "
                        + "from   tblProductTransaction "
                        + "where  PurchaseOrderID = "
                        + purchaseOrderID
                        + " and "
                        + "       PurchaseOrderItemID = "
                        + purchaseOrderItemID;

                  ResultSet resultSet =
                     DatabaseManager.executeQuery("db_statement", query);
                  while (resultSet.next())
                  {
                     transactionID = resultSet.getLong(1);
                     exists = true;
                     break;
                  }
                  resultSet.close();
                  // The sign is fixed at '+' for purchase order transactions.
                  String numBottlesSign = "'+'";
                  if (exists)
                  {
                     String saveStatement =
                        " update tblProductTransaction "
                           + "set    TransactionDate = "
                           + invoiceDate.getDBDate()
                           + ", "
                           + "       NumBottles = "
                           + totalBottlesReceived.getNumber()
                           + ", "
                           + "       NumBottlesSign = "
                           + numBottlesSign
                           + " "
                           + "where  ID = "
                           + transactionID;
                     DatabaseManager.executeUpdate("db_statement", saveStatement);
                  }
                  else
                  {
                     // A new transaction gets an id from IDGenerator and zero sales and transfer
                     // references.
                     transactionID =
                        IDGenerator.getID("tblProductTransaction", "ID");
                     String saveStatement =
                        " insert into tblProductTransaction "
                           + "   (ID, "
                           + "   ProductID, "
                           + "   TransactionDate, "
                           + "   NumBottles, "
                           + "   NumBottlesSign, "
                           + "   PurchaseOrderID, "
                           + "   PurchaseOrderItemID, "
                           + "   SalesOrderID, "
                           + "   SalesOrderItemID, "
                           + "   TransferOrderID, "
                           + "   TransferOrderItemID) "
                           + "values (" + transactionID + "," + productID + ","
                           + invoiceDate.getDBDate() + ","
                           + totalBottlesReceived.getNumber() + "," + numBottlesSign
                           + "," + purchaseOrderID + "," + purchaseOrderItemID + ","
                           + 0 + "," + 0 + "," + 0 + "," + 0 + ")";
                     DatabaseManager.executeUpdate("db_statement", saveStatement);
                  }
               }
            }
         }
         catch (SQLException ex)
         {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
               + "] Database error code:" + ex.getErrorCode());
         }
         catch (Exception ex)
         {
            throw ex;
         }
      }
   }

   /**
    * Table cell renderer that shows a date in the default locale's medium date format with text
    * aligned to the top; the formatter is made on first use and a null value shows nothing.
    */
   class DateRenderer extends DefaultTableCellRenderer
   {
      DateFormat formatter;

      public DateRenderer()
      {
         setVerticalAlignment(JLabel.TOP);
      }

      public void setValue(Object value)
      {
         if (formatter == null)
         {
            formatter = DateFormat.getDateInstance();
         }
         setText((value == null) ? "" : formatter.format(value));
      }
   }

   /**
    * Renderer for the quantity columns that colours text red when a row's received figures
    * disagree with its ordered ones and black otherwise, reading the whole row from the model
    * rather than just the cell drawn. It draws through the label and labelPanel it inherits and
    * returns labelPanel; setColumnCells makes a separate instance for each column.
    */
   class HighlightTableCellRenderer extends MyDefaultCellRenderer
   {
      private LightNumberField casesOrdered = new LightNumberField();
      private LightNumberField bottlesOrdered = new LightNumberField();
      private LightNumberField wholeCasesReceived = new LightNumberField();
      private LightNumberField looseBottlesReceived = new LightNumberField();

      /**
       * The row index is used on the model directly; no row sorter is set on the table, since
       * sorting reloads from the database, so view and model rows match.
       */
      public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column)
      {
         Color col = Color.BLACK;
         try
         {
            casesOrdered.setNumber((String) purchaseOrderItemModel.getValueAt(row,
               casesOrderedColumn));
         }
         catch (Exception e)
         {
         }
         try
         {
            bottlesOrdered.setNumber((String) purchaseOrderItemModel.getValueAt(row,
               totalBottlesOrderedColumn));
         }
         catch (Exception e)
         {
         }

         try
         {
            wholeCasesReceived.setNumber((String) purchaseOrderItemModel.getValueAt(row,
               casesReceivedColumn));
         }
         catch (Exception e)
         {
         }

         try
         {
            looseBottlesReceived.setNumber((String) purchaseOrderItemModel.getValueAt(
               row, looseBottlesReceivedColumn));
         }
         catch (Exception e)
         {
         }
         // Red when whole cases received is non-zero and differs from whole cases ordered, or when
         // loose bottles received is non-zero and differs from total bottles ordered; a zero on
         // either side means no highlight. 10 cases ordered and 9 received turn every quantity
         // cell of the row red.
         if (((casesOrdered.getNumber() != 0 && wholeCasesReceived.getNumber() != 0) && (wholeCasesReceived
            .getNumber() != casesOrdered.getNumber()))
            || ((bottlesOrdered.getNumber() != 0 && looseBottlesReceived.getNumber() != 0) && (looseBottlesReceived
               .getNumber() != bottlesOrdered.getNumber())))
         {
            col = Color.RED;
         }

         label.setForeground(col);

         // The background is set for the selection state, then the block below sets it again
         // including the focused case, so a focused but unselected cell also gets the selection
         // colours.
         if (!isSelected)
         {
            label.setBackground(Color.WHITE);
         }
         else
         {
            label.setBackground(table.getSelectionBackground());
         }

         if (isSelected || hasFocus)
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
         // A null value shows as an empty cell.
         label.setText((value == null) ? "" : value.toString());
         return labelPanel;
      }
   }
}
