/*
 * Shows the rows of tblReserveAccountRent in an editable three-column table (effective date, rent
 * per case, rent per large case), with paging, header-click sorting, and add, delete and save
 * actions. The inner model runs the SQL and keeps one page of rows, with their IDs in a parallel
 * vector. It also records which row indexes changed, so that save() updates rows whose ID is still
 * found in the table and inserts the rest under a generated ID. The panel's handlers call the
 * model and then reapply column widths, renderers and editors and reselect a row, because the
 * model signals full table changes. The sort column and direction live in the panel and are read
 * by the model when it builds its query; a header click changes them and then calls find().
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel with the table in the centre, an add/delete toolbar above it and a paging bar below. Its
 * public methods drive the model and keep the table's columns and paging buttons in step with what
 * the model holds.
 */
class ReserveAccountRent extends JPanel {

  private ReserveAccountRentModel rentPerCaseModel;
  private JTable rentPerCaseTable;
  private JScrollPane rentPerCaseTableScrollPane;  
  private JButton navigateBack;
  private JButton navigateForward;
  private JLabel navigateLabel;
  /**
   * Model column index (0 date, 1 rent per case, 2 rent per large case) that executeQuery turns
   * into an ORDER BY clause; starting at 0 makes the first query sort by effective date.
   */
  private int sortColumn;
  /**
   * Either "asc" or "desc", appended as it stands to the ORDER BY clause; starting with "desc"
   * puts the latest effective dates first on the first query.
   */
  private String sortDirection;
  /**
   * Most recent key press seen by one of the cell editors' Tab handlers; set to null again once a
   * Tab has been handled.
   */
  private java.awt.event.KeyEvent lastKeyEvent;

  ReserveAccountRent ( ) {
    
    rentPerCaseModel = new ReserveAccountRentModel();
    rentPerCaseTable = new JTable ( rentPerCaseModel );
    rentPerCaseTableScrollPane = new JScrollPane ( rentPerCaseTable ); 
    navigateLabel = new JLabel();
    sortColumn = 0;
    sortDirection = "desc";

    // resultsTable needs the table and scroll pane created above, because it sizes the viewport
    // and installs renderers and editors on the table's existing columns.
    resultsTable();
    setupNavigationPanel();
    setLayout ( new BorderLayout (0,5));
    add ( setupControlPanel(), BorderLayout.NORTH );
    add ( rentPerCaseTableScrollPane, BorderLayout.CENTER );
    add ( setupNavigationPanel(), BorderLayout.SOUTH );
  
  }

  /**
   * Builds the left-aligned toolbar. Each button's handler calls add or delete and turns any
   * exception, including "No Row Selected", into an error dialog instead of letting it leave the
   * listener.
   */
  private JPanel setupControlPanel ( ) {

    JButton addButton = new JButton ( Images.addIcon );
    addButton.setMaximumSize ( new Dimension(22,22) );
    addButton.setPreferredSize (new Dimension(22,22));
    addButton.setToolTipText ( "Add record" );
    addButton.addActionListener ( new ActionListener () {
      public void actionPerformed ( ActionEvent e ) {
        try {      
          add();
        } catch ( Exception ex ) {
          JOptionPane.showMessageDialog ( Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
        }
      }
    });
    
    JButton deleteButton = new JButton ( Images.deleteIcon );
    deleteButton.setMaximumSize ( new Dimension ( 22,22 ));
    deleteButton.setPreferredSize (new Dimension ( 22,22 ));
    deleteButton.setToolTipText ( "Delete record" );
    deleteButton.addActionListener ( new ActionListener () {
      public void actionPerformed ( ActionEvent e ) {
        try {
          delete();
        } catch ( Exception ex ) {
          JOptionPane.showMessageDialog ( Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
        }
      }
    });

    JPanel controlPanel = new JPanel();
    controlPanel.setLayout ( new FlowLayout ( FlowLayout.LEFT, 3, 0 ));
    controlPanel.add ( addButton );
    controlPanel.add ( deleteButton );  

    return controlPanel;

  }

  /**
   * Sets the visible size, column layout and header sort handling at construction. Later column
   * resets happen in the handlers, because each full model reload rebuilds the columns.
   */
  private void resultsTable ( ) {

    rentPerCaseTable.setPreferredScrollableViewportSize ( new Dimension (290, 150 ));
    setColumnSizes();
    setColumnCells();
    rentPerCaseTable.setShowHorizontalLines ( false );
    
    // MouseListener on header for column selection and sorting
    JTableHeader th = rentPerCaseTable.getTableHeader ( );
    // A single click on a header cell sorts by that column. Clicking the current sort column flips
    // its direction, and clicking another column starts ascending. Example: from the initial
    // column 0 desc, a click on column 0 gives asc, then a click on column 2 gives column 2 asc.
    // The view index found from the X position is converted to a model index, so reordered columns
    // still sort the right field.
    th.addMouseListener ( new MouseAdapter ( ) {
      public void mouseClicked ( MouseEvent e ) {
        TableColumnModel columnModel = rentPerCaseTable.getColumnModel ( );
        int viewColumn = columnModel.getColumnIndexAtX ( e.getX ( ) );
        int column = rentPerCaseTable.convertColumnIndexToModel ( viewColumn );  
        // getColumnIndexAtX returns -1 when the click lies past the last column; the conversion
        // keeps the -1, and the click is ignored.
        if (e.getClickCount ( ) == 1 && column != -1) {  

          // Sort table on selected column
          if ( column == sortColumn ) {
            if ( sortDirection.equals( "asc" )) {
              sortDirection = "desc";
            } else {
              sortDirection = "asc";
            }
          } else {
              sortDirection = "asc";
          }
          sortColumn = column;
          find();
        }
      }
    });
    
  }
  
  /**
   * Creates the back and forward buttons, disabled until a query fills the table, and styles the
   * label that loadRecordSet fills with the record range.
   */
  private JPanel setupNavigationPanel ( ) {

    navigateBack = new JButton ( Images.backIcon );
    navigateForward = new JButton ( Images.forwardIcon );
    navigateBack.setToolTipText ( "Previous group of records" );
    navigateForward.setToolTipText ( "Next group of records" );
    navigateBack.setPreferredSize (new Dimension(22,22));
    navigateForward.setPreferredSize (new Dimension(22,22));
    navigateBack.setEnabled ( false );
    navigateForward.setEnabled ( false );

    navigateLabel.setFont ( navigateLabel.getFont().deriveFont(Font.PLAIN));
    navigateLabel.setForeground ( Color.black );

    // Loads the previous page and then recomputes both buttons. Back stays enabled only while the
    // page does not start at record 1, and forward only while more records remain after the page.
    // The catch also resets the cursor, so a failed load does not leave the wait cursor showing.
    navigateBack.addActionListener ( new ActionListener ( ) {
      public void actionPerformed ( ActionEvent ae ) {
        try {
          navigateBack.setCursor ( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
          rentPerCaseModel.previousRecordSet();
          navigateBack.setCursor ( Cursor.getDefaultCursor() );
          // The model's fireTableChanged(null) makes JTable rebuild its columns from the model,
          // which drops widths, renderers and editors; they are reapplied after every reload.
          setColumnSizes();
          setColumnCells();
          // The reload cleared the selection, so the first row is selected again and the table
          // takes focus for keyboard use.
          rentPerCaseTable.addRowSelectionInterval ( 0, 0 );
          rentPerCaseTable.requestFocus();
          if ( rentPerCaseModel.getFirstRecordSetRow() == 1 ) {
            navigateBack.setEnabled ( false );
          } else {
            navigateBack.setEnabled ( true );
          }
          if ( rentPerCaseModel.getEndOfRecords()) {
            navigateForward.setEnabled ( false );
          } else {
            navigateForward.setEnabled ( true );
          }        
        } catch ( Exception e ) {
          navigateBack.setCursor ( Cursor.getDefaultCursor() );
          JOptionPane.showMessageDialog ( Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
        }    
      }
    } );

    // Same steps as the back handler, for the next page. nextRecordSet does nothing once
    // endOfRecords is set, and the forward button is disabled at that point.
    navigateForward.addActionListener ( new ActionListener ( ) {
      public void actionPerformed ( ActionEvent ae ) {
        try {
          navigateForward.setCursor ( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
          rentPerCaseModel.nextRecordSet();
          navigateForward.setCursor ( Cursor.getDefaultCursor() );
          setColumnSizes();
          setColumnCells();
          rentPerCaseTable.addRowSelectionInterval ( 0, 0 );
          rentPerCaseTable.requestFocus();
          if ( rentPerCaseModel.getFirstRecordSetRow() == 1 ) {
            navigateBack.setEnabled ( false );
          } else {
            navigateBack.setEnabled ( true );
          }
          if ( rentPerCaseModel.getEndOfRecords()) {
            navigateForward.setEnabled ( false );
          } else {
            navigateForward.setEnabled ( true );
          }        
        } catch ( Exception e ) {
          navigateForward.setCursor ( Cursor.getDefaultCursor() );
          JOptionPane.showMessageDialog ( Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
        }    
      }
    } );
    
    JPanel navLabelPanel = new JPanel();
    navLabelPanel.setLayout ( new FlowLayout ( FlowLayout.LEFT, 0, 0 ));
    navLabelPanel.add ( navigateLabel );
        
    JPanel navButtonPanel = new JPanel();
    navButtonPanel.setLayout ( new FlowLayout ( FlowLayout.RIGHT, 0, 0 ));
    navButtonPanel.add ( navigateBack );
    navButtonPanel.add ( navigateForward );
        
    JPanel navPanel = new JPanel();
    // Two grid columns split the bar evenly: the record label is left-aligned in one half and the
    // buttons are right-aligned in the other.
    navPanel.setLayout ( new GridLayout ( 0, 2, 0, 0 ));
    navPanel.add ( navLabelPanel );
    navPanel.add ( navButtonPanel );
  
    return navPanel;
 
  }

  /**
   * Preferred widths in pixels for the date column and the two amount columns; they must be set
   * again whenever the columns are recreated.
   */
  private void setColumnSizes ( ) {

    TableColumn column = null;
    column = rentPerCaseTable.getColumnModel ( ).getColumn ( 0 );
    column.setPreferredWidth ( 90 );
    column = rentPerCaseTable.getColumnModel ( ).getColumn ( 1 );
    column.setPreferredWidth ( 100 );
    column = rentPerCaseTable.getColumnModel ( ).getColumn ( 2 );
    column.setPreferredWidth ( 100 );
    
  }

  /**
   * Installs the header renderer and, for each of the three columns, a renderer and an editor. The
   * editors' Tab handlers move editing around the same row in a cycle: Tab goes 0 to 1 to 2 and
   * back to 0, and Shift+Tab goes 0 to 2 to 1 and back to 0.
   */
  private void setColumnCells ( ) {

    TableCellRenderer headerRenderer = rentPerCaseTable.getTableHeader ( ).getDefaultRenderer();
    // The shared header renderer is changed only when it is a DefaultTableCellRenderer, the usual
    // Swing default; any other renderer keeps its own look.
    if ( headerRenderer instanceof DefaultTableCellRenderer ) {
      ((DefaultTableCellRenderer)headerRenderer).setToolTipText ( "Reserve Account Rent" );
      ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment ( SwingConstants.CENTER );
    }

    MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
      
    // Effective Date column
    DateTableCellRenderer dateRenderer = new DateTableCellRenderer();
    dateRenderer.setToolTipText ( "Effective date" );
    dateRenderer.setHorizontalAlignment ( SwingConstants.CENTER );
    rentPerCaseTable.getColumnModel ( ).getColumn ( 0 ).setCellRenderer ( dateRenderer );
    DateTableCellEditor effectiveDateEditor = new DateTableCellEditor ( );
    // Tab is consumed so the focus system does not move focus out of the table; editCell then
    // opens the target cell, deferred on the event queue.
    effectiveDateEditor.addKeyListener ( new KeyAdapter ( ) {
      public void keyPressed ( KeyEvent ke ) {
        lastKeyEvent = ke;
        if ( ke != null && ke.getKeyChar() == '\t' ) {
          ke.consume();
          if ( lastKeyEvent.isShiftDown() ) {
            editCell(rentPerCaseTable.getSelectedRow(), 2 );
          } else {
            editCell(rentPerCaseTable.getSelectedRow(), 1 );
          }
          lastKeyEvent = null;
        }
      }
    } );
    rentPerCaseTable.getColumnModel ( ).getColumn ( 0 ).setCellEditor ( effectiveDateEditor );      

    // Rent per case column
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText ( "Rent per case per quarter" );
    renderer.setHorizontalAlignment ( SwingConstants.RIGHT );
    rentPerCaseTable.getColumnModel ( ).getColumn ( 1 ).setCellRenderer ( renderer ); 
    // The editor's field uses the same GBP amount format that the model applies when loading and
    // in setValueAt, so edited text and loaded text look alike.
    AmountField rentPerCase = new AmountField();
    rentPerCase.setAmountFormat ( Params.GBPAmountFormat );
    CellEditor editor = new CellEditor ( rentPerCase );
    // A click count of 1 lets a single click start editing an amount.
    editor.setClickCountToStart ( 1 );
    editor.addKeyListener ( new KeyAdapter ( ) {
      public void keyPressed ( KeyEvent ke ) {
        lastKeyEvent = ke;
        if ( ke != null && ke.getKeyChar() == '\t' ) {
          ke.consume();
          if ( lastKeyEvent.isShiftDown() ) {
            editCell(rentPerCaseTable.getSelectedRow(), 0 );
          } else {
            editCell(rentPerCaseTable.getSelectedRow(), 2 );
          }
          lastKeyEvent = null;
        }
      }
    } );
    rentPerCaseTable.getColumnModel ( ).getColumn ( 1 ).setCellEditor ( editor ); 

    // Rent per large case column
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText ( "Rent per large case per quarter" );
    renderer.setHorizontalAlignment ( SwingConstants.RIGHT );
    rentPerCaseTable.getColumnModel ( ).getColumn ( 2 ).setCellRenderer ( renderer ); 
    AmountField rentPerLargeCase = new AmountField();
    rentPerLargeCase.setAmountFormat ( Params.GBPAmountFormat );
    editor = new CellEditor ( rentPerLargeCase );
    editor.setClickCountToStart ( 1 );
    editor.addKeyListener ( new KeyAdapter ( ) {
      public void keyPressed ( KeyEvent ke ) {
        lastKeyEvent = ke;
        if ( ke != null && ke.getKeyChar() == '\t' ) {
          ke.consume();
          if ( lastKeyEvent.isShiftDown() ) {
            editCell(rentPerCaseTable.getSelectedRow(), 1 );
          } else {
            editCell(rentPerCaseTable.getSelectedRow(), 0 );
          }
          lastKeyEvent = null;
        }
      }
    } );
    rentPerCaseTable.getColumnModel ( ).getColumn ( 2 ).setCellEditor ( editor ); 
    
  }

  /**
   * Moves the viewport so the top-left corner of the row's first cell is at its origin. This puts
   * the row at the top of the visible area instead of just scrolling it into view.
   */
  private void scrollRowToVisible ( int row ) {

    JViewport viewport = rentPerCaseTableScrollPane.getViewport ( );
    Rectangle rect = rentPerCaseTable.getCellRect ( row, 0, true );
    viewport.setViewPosition ( rect.getLocation ( ));
    Params.frame.repaint ( );

  }

  /**
   * Deferred with invokeLater so it runs after the current event has been fully processed, such as
   * the key press that triggered it or the model change in add. It selects only the target row,
   * starts editing it, and then gives focus to the editor's own component so typing goes into the
   * field.
   */
  private void editCell ( final int row, final int column ) {

    EventQueue.invokeLater ( new Runnable ( ) {
      public void run ( ) {
        rentPerCaseTable.clearSelection ( );
        rentPerCaseTable.addRowSelectionInterval ( row, row );
        rentPerCaseTable.editCellAt ( row, column );
        rentPerCaseTable.requestFocus ( );
        // Column 0 holds the date editor and the amount columns hold the editors cast here to
        // DefaultCellEditor, so the column decides which cast reaches the editor component.
        if ( column == 0 ) {
          ((DateTableCellEditor)rentPerCaseTable.getCellEditor ( row, column )).getComponent ( ).requestFocus ( );
        } else {
          ((DefaultCellEditor)rentPerCaseTable.getCellEditor ( row, column )).getComponent ( ).requestFocus ( );
        }
      }
    }); 

  }
  
  public void init ( ) {

  }

  public void clearFilter ( ) {

  }
  
  /**
   * Empties the model and hides the paging controls. The columns are reset because the model's
   * clear also fires a full table change.
   */
  public void clear ( ) {
    
    rentPerCaseModel.clear();
    setColumnSizes();
    setColumnCells();
    navigateBack.setVisible ( false );
    navigateForward.setVisible ( false );
    navigateLabel.setVisible ( false );
    
  }

  /**
   * Runs the model query with the current sort settings and refreshes the paging controls. Wait
   * cursors are set on the frame, the panel and the header. An exception from executeQuery is
   * shown in a dialog, and the method then carries on with whatever rows the model holds.
   */
  public void find() {
    
    Params.frame.setCursor ( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
    setCursor ( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
    rentPerCaseTable.getTableHeader().setCursor ( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );

    try {
      rentPerCaseModel.executeQuery();          
    } catch ( Exception e ) {
      JOptionPane.showMessageDialog ( Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
    }
    setColumnSizes();
    setColumnCells();
    // An empty result hides the paging controls and reports this in the status line. Otherwise the
    // first row is selected and back is enabled only past the first page.
    if ( rentPerCaseModel.getRowCount() < 1 ) {  
      rentPerCaseModel.clear();
      rentPerCaseModel.clear();
      setColumnSizes();
      setColumnCells();
      navigateBack.setVisible ( false );
      navigateForward.setVisible ( false );
      navigateLabel.setVisible ( false );
      Params.navigation.setStatus( "No matching entries found" );    
    } else {
      rentPerCaseTable.addRowSelectionInterval ( 0, 0 );
      rentPerCaseTable.requestFocus();
      navigateBack.setVisible ( true );
      navigateForward.setVisible ( true );
      navigateLabel.setVisible ( true );
      navigateBack.setEnabled ( rentPerCaseModel.getFirstRecordSetRow() != 1 );
      navigateForward.setEnabled ( !rentPerCaseModel.getEndOfRecords() );
    }

    // Cursors are restored on every path, because errors from the query are caught above instead
    // of leaving the method.
    Params.frame.setCursor ( Cursor.getDefaultCursor() );
    setCursor ( Cursor.getDefaultCursor() );
    rentPerCaseTable.getTableHeader().setCursor ( Cursor.getDefaultCursor() );

  }
  
  /**
   * Inserts an empty row below the selected one, or at the top when nothing is selected, and opens
   * its date cell for editing. Example: with row 3 selected, the new row becomes row 4.
   */
  public void add ( ) {

    // An open edit is stopped first, so its value is stored through setValueAt into the row it
    // belongs to before addRow shifts the rows and the modified indexes.
    if ( rentPerCaseTable.isEditing() ) {
      if ( rentPerCaseTable.getCellEditor() instanceof DefaultCellEditor ) {
        ((DefaultCellEditor)rentPerCaseTable.getCellEditor()).stopCellEditing();
      } 
      if ( rentPerCaseTable.getCellEditor() instanceof DateTableCellEditor ) {
        ((DateTableCellEditor)rentPerCaseTable.getCellEditor()).stopCellEditing();
      } 
    }
    int rowId = 0;   
    if ( rentPerCaseTable.getSelectedRowCount() > 0 ) {
      rowId = rentPerCaseTable.getSelectedRow();
      rowId ++;  
    }
    rentPerCaseModel.addRow(rowId);
    setColumnSizes();
    setColumnCells(); 
    // The full table change from addRow cleared the selection, so the new row is selected here
    // before it is scrolled to and edited.
    rentPerCaseTable.addRowSelectionInterval( rowId, rowId );
    scrollRowToVisible(rowId);
    editCell(rowId,0);

  }

  /**
   * Commits any open edit and asks the model to write all modified rows. An exception, such as a
   * missing effective date, reaches the caller, and the model's modified set is then not cleared.
   */
  public void save ( ) throws Exception {

    if ( rentPerCaseTable.isEditing() ) {
      if ( rentPerCaseTable.getCellEditor() instanceof DefaultCellEditor ) {
        ((DefaultCellEditor)rentPerCaseTable.getCellEditor()).stopCellEditing();
      } 
      if ( rentPerCaseTable.getCellEditor() instanceof DateTableCellEditor ) {
        ((DateTableCellEditor)rentPerCaseTable.getCellEditor()).stopCellEditing();
      } 
    }
    try {
      rentPerCaseModel.save();
    } catch ( Exception e ) {
      throw e;
    }
    setColumnSizes();  
    setColumnCells();

  }

  /**
   * Deletes every selected row, working from the highest index down so that each deletion leaves
   * the indexes of the rows still to be deleted unchanged. Example: with rows 1 and 4 selected,
   * row 4 goes first, then row 1. After each deletion the row above the deleted one is selected,
   * or row 0 when row 0 was deleted.
   */
  public void delete ( ) throws Exception {

    if ( rentPerCaseTable.isEditing() ) {
      if ( rentPerCaseTable.getCellEditor() instanceof DefaultCellEditor ) {
        ((DefaultCellEditor)rentPerCaseTable.getCellEditor()).stopCellEditing();
      } 
      if ( rentPerCaseTable.getCellEditor() instanceof DateTableCellEditor ) {
        ((DateTableCellEditor)rentPerCaseTable.getCellEditor()).stopCellEditing();
      } 
    }
    int rowId = 0;
    if ( rentPerCaseTable.getSelectedRowCount() > 0 ) {
      rowId = rentPerCaseTable.getSelectedRow();
      int[] selectRows = rentPerCaseTable.getSelectedRows();
      for ( int i = rentPerCaseTable.getSelectedRowCount() - 1; i >= 0 ; i-- ) {
        rowId = selectRows[i];
        try {
          // A failing database delete ends the loop: the higher selected rows are already gone and
          // the lower ones remain.
          rentPerCaseModel.deleteRow(rowId);
        } catch ( Exception e ) {
          throw e;
        }
        if ( rentPerCaseModel.getRowCount() > 0 ) {
          rentPerCaseTable.clearSelection();
          if ( rowId == 0 ) {
            rentPerCaseTable.addRowSelectionInterval( 0, 0 );
          } else {
            rentPerCaseTable.addRowSelectionInterval( rowId - 1, rowId - 1 );
          }
        }
      }
    } else {
      // The delete button's handler shows this message to the user in an error dialog.
      throw new Exception( "No Row Selected" );
    }

  }

  /**
   * True while any row has edits or insertions not yet saved. It relies on setValueAt and addRow
   * recording each row they touch.
   */
  public boolean modified() {

    return rentPerCaseModel.modified();

  }

/*
* Table model
*/
  class ReserveAccountRentModel extends AbstractTableModel {

    /**
     * SQL for the page query, rebuilt by executeQuery; every page move runs it again from the
     * start.
     */
    String query;
    /**
     * Total row count query; its result feeds the "of N" part of the navigation label.
     */
    String countQuery;
    /**
     * One field reused by every query in the model; each method closes it when done.
     */
    ResultSet resultSet;

    /**
     * HTML headers make each title small and centred.
     */
    String [] columnNames = {
      "<html><div align=center><small>Effective</small></div></html>",
      "<html><div align=center><small>Rent Per Case</small></div></html>",
      "<html><div align=center><small>Rent Per Large Case</small></div></html>" 
    };

    /**
     * One Vector per table row, holding the date value and the two formatted amount strings in
     * column order.
     */
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    /**
     * Parallel to rows: keys.elementAt(i) holds the database ID for rows.elementAt(i), or null for
     * a row added but not yet saved. Inserts and removals must change both vectors at the same
     * index.
     */
    Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
    /**
     * Row indexes, not IDs, changed since the last load or save. addRow and deleteRow shift these
     * indexes so they keep pointing at the same rows.
     */
    Vector<Integer> modifiedRows = new Vector<Integer>();
    /**
     * Set once a load finds no further row in the result; it stops nextRecordSet and leads the
     * panel to disable forward.
     */
    boolean endOfRecords = false;

    /**
     * 1-based position, in the full result, of the first row on the current page.
     */
    int firstRecordSetRow = 1;
    /**
     * 1-based position of the last row loaded so far, or 0 before any load; nextRecordSet skips
     * this many rows to reach the next page.
     */
    int lastRecordSetRow = 0;
    /**
     * Total row count from getNumRecords; deleteRow lowers it for each database row it removes.
     */
    int numRecords = 0;
    /**
     * Rows on the current page, which is fewer than the page size on the last page.
     */
    int numCurrentSetRows = 0;
    /**
     * Page size, read once from Params when the model is created.
     */
    int numRecordSetRows = Params.tableRecordSetSize;

    public ReserveAccountRentModel() {

    }

    /**
     * Builds the page and count queries for the current sort, refreshes the total count and loads
     * the first page. The previous query and paging state are kept so they can be restored when
     * nextRecordSet declines to reload.
     */
    public void executeQuery ( ) throws Exception {

      String oldQuery = query;
      query = " select ID," + 
       "        EffectiveDate," + 
       "        RentPerCase," + 
       "        RentPerLargeCase" + 
       " from   tblReserveAccountRent";

      countQuery = " select count(*)" + 
       " from   tblReserveAccountRent";

      // A sortColumn other than 0, 1 or 2 leaves the query without an ORDER BY.
      if ( sortColumn == 0 ) {
       query += " order by EffectiveDate " + sortDirection;
      }

      if ( sortColumn == 1 ) {
       query += " order by RentPerCase " + sortDirection;
      }

      if ( sortColumn == 2 ) {
       query += " order by RentPerLargeCase " + sortDirection;
      }

      // A count failure is reported but does not stop the page load; numRecords then keeps its
      // earlier value.
      try {
        getNumRecords();
      } catch (Exception ex ) {
        JOptionPane.showMessageDialog ( Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
      }
      Vector<Vector<Object>> oldRows = rows;
      int oldFirstRecordSetRow = firstRecordSetRow;
      int oldLastRecordSetRow = lastRecordSetRow;
      boolean oldEndOfRecords = endOfRecords;
      // Resetting to position 1 with nothing loaded makes nextRecordSet read the first page
      // without skipping any rows.
      firstRecordSetRow = 1;
      lastRecordSetRow = 0;
      endOfRecords = false;
      try {
        nextRecordSet();
      } catch ( Exception e ) {
        throw e;
      }
      // nextRecordSet assigns a new rows vector whenever it goes ahead. With endOfRecords just
      // reset, an unchanged reference means saveModifications returned false. The old query and
      // page position are then restored to match the rows still shown.
      if ( rows == oldRows ) {
        query = oldQuery;
        firstRecordSetRow = oldFirstRecordSetRow;
        lastRecordSetRow = oldLastRecordSetRow;
        endOfRecords = oldEndOfRecords;
      }

    }

    /**
     * Runs countQuery and stores its single value in numRecords; when no row comes back,
     * numRecords is left unchanged. SQL errors are rethrown as a plain Exception that carries the
     * message, the SQL state and the vendor code.
     */
    public void getNumRecords() throws Exception {
    
      try {
        resultSet = DatabaseManager.executeQuery ( "db_statement", countQuery );    
        if ( resultSet.next() ) {
          numRecords = resultSet.getInt(1);
        }
        resultSet.close();
      } catch ( SQLException ex ) { 
        throw new Exception ( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
      }

    }

    /**
     * Loads the page after the current one by running the whole query again and stepping past the
     * rows already seen. Example: with a page size of 20 and lastRecordSetRow 20, the loop calls
     * next() 20 times and leaves firstRecordSetRow at 21; loadRecordSet then reads rows 21 to 40
     * and raises lastRecordSetRow to 40.
     */
    public void nextRecordSet ( ) throws Exception {

      if ( endOfRecords ) {
        return;
      }
      // The navigation object's saveModifications decides first. When it returns false nothing is
      // reloaded, and the current page stays with its edits.
      if ( !Params.navigation.saveModifications ( )) {
        return;
      }
      // The page vectors are replaced, not cleared, which is what the reference check in
      // executeQuery relies on.
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
      try {
        resultSet = DatabaseManager.executeQuery ( "db_statement", query );    
      } catch ( SQLException ex ) {
        throw new Exception ( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
      }
      // The loop uses firstRecordSetRow as its counter, so it ends at lastRecordSetRow plus one,
      // the position of the new page's first row.
      if ( lastRecordSetRow > 0 ) {
        for ( firstRecordSetRow = 1; firstRecordSetRow <= lastRecordSetRow; firstRecordSetRow++ ) {
          resultSet.next();
        }
      }
      try {
        loadRecordSet();    
      } catch ( Exception e ) {
        throw e;
      }
      resultSet.close();

    }

    /**
     * Steps back one page. lastRecordSetRow minus the rows on this page gives the end of the
     * previous page, and minus one more page size gives the rows to skip before it. Example: with
     * page size 20, lastRecordSetRow 45 and 5 rows on this last page, 45 - (5 + 20) = 20 rows are
     * skipped and firstRecordSetRow becomes 21. lastRecordSetRow is then set to 20, and
     * loadRecordSet raises it to 40.
     */
    public void previousRecordSet ( ) throws Exception {

      if ( firstRecordSetRow == 1 ) {
        return;
      }
      if ( !Params.navigation.saveModifications ( )) {
        return;
      }
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
      try {
        resultSet = DatabaseManager.executeQuery ( "db_statement", query );    
      } catch ( SQLException ex ) {
        throw new Exception ( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
      }
      if ( firstRecordSetRow > 1 ) {
        // Moving back always leaves rows after the page, so endOfRecords is cleared before the
        // load checks again.
        endOfRecords = false;
        for ( firstRecordSetRow = 1; firstRecordSetRow <= lastRecordSetRow - ( numCurrentSetRows + numRecordSetRows ); firstRecordSetRow++ ) {
          resultSet.next();
        }
        lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows );
        // Clamped at 0, the value that stands for nothing loaded yet.
        if (lastRecordSetRow < 0) lastRecordSetRow = 0;
      }
      try {
        loadRecordSet();    
      } catch ( Exception e ) {
        throw e;
      }
      resultSet.close();

    }

    /**
     * Reads up to one page of rows from the open resultSet, converts each value through field
     * objects set to the application's date and GBP amount formats, and counts the rows into
     * numCurrentSetRows and lastRecordSetRow.
     */
    private void loadRecordSet() throws Exception {

      LightDateField effectiveDate = new LightDateField();
      effectiveDate.setDisplayFormat ( Params.dateFormat, Params.dateDelimiter,Params.dateDBFormat );      
      
      LightAmountField rentPerCase = new LightAmountField();
      rentPerCase.setAmountFormat ( Params.GBPAmountFormat );
      
      LightAmountField rentPerLargeCase = new LightAmountField();
      rentPerLargeCase.setAmountFormat ( Params.GBPAmountFormat );
      
      Vector <Object> newRow;
      Vector <Object> newKey;

      numCurrentSetRows = 0;
      for ( int row = 0; row < numRecordSetRows; row++ ) {
        // endOfRecords is set when the result runs out inside this page, or below when no row
        // follows a full page.
        if ( !resultSet.next() ) {
          endOfRecords = true;
          break;
        }
        // The ID goes into keys, not rows, so it is never shown or edited but stays available for
        // update and delete.
        int ID = resultSet.getInt(1);

        effectiveDate.setDate(resultSet.getDate(2));
        
        rentPerCase.setAmount (resultSet.getFloat(3));
        
        rentPerLargeCase.setAmount (resultSet.getFloat(4));
        
        newRow = new Vector<Object>();
        // An empty date text leaves the cell null, and save() treats a null date cell as missing
        // and refuses to write that row.
        if ( effectiveDate.getText().equals ( "" )) {
          newRow.addElement(null);
        } else {
          newRow.addElement(effectiveDate.getDate().getTime());
        }  
        // Amounts are stored as formatted text, matching the String column class and the text that
        // setValueAt stores after it reformats an edit.
        newRow.addElement(rentPerCase.getText());
        newRow.addElement(rentPerLargeCase.getText());

        rows.addElement(newRow);
        newKey = new  Vector<Object>();
        newKey.addElement(ID);
        keys.addElement(newKey);
        numCurrentSetRows++;
        lastRecordSetRow++;
      }
      // Reading one row past a full page tells whether another page exists. That extra row is
      // never kept, because each page move runs the query again.
      if ( !endOfRecords && !resultSet.next() ) {
        endOfRecords = true;
      }
      try {
        // A null event makes JTable treat the model as structurally changed, so it recreates its
        // columns and clears the selection.
        fireTableChanged(null);
      } catch ( Exception e ) {}

      // Example: with first 21, last 40 and 57 records in total, the label reads "Records 21 to 40
      // [of 57]"; getNumRecordSetRows returns the total count, not the page size.
      navigateLabel.setText ( "Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]" );

    }

    /**
     * Drops the page data and pending edits and leaves the paging counters as they are.
     */
    public void clear ( ) {

      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
      try {
        fireTableChanged(null);
      } catch ( Exception e ) {}

    }

    /**
     * Inserts an empty, unsaved row at rowId and marks it modified. Stored indexes at or after
     * rowId first move up by one so they still point at their rows. Example: modifiedRows {2, 5}
     * with an insert at 3 becomes {2, 6}, then {2, 6, 3}.
     */
    public void addRow ( int rowId ) {

      for ( int i = 0; i < modifiedRows.size(); i++ ) {
        int row = modifiedRows.elementAt( i ).intValue();
        if ( row >= rowId ) {
          modifiedRows.setElementAt( new Integer( row + 1 ), i );
        }
      }
      Vector <Object> newRow = new Vector<Object>();
      newRow.addElement(null);
      newRow.addElement(null);
      newRow.addElement(null);
      rows.insertElementAt(newRow,rowId);
      Vector <Object> newKey = new Vector<Object>();
      newKey.addElement(null);
      keys.insertElementAt(newKey,rowId);
      // Each index is listed at most once, so save() writes each row once.
      if ( modifiedRows.indexOf( new Integer( rowId ) ) < 0 ) {
        modifiedRows.addElement( new Integer ( rowId ));
      }    
      try {
        fireTableChanged(null);
      } catch ( Exception e ) {}

    }

    /**
     * Removes the row from the page and, when its ID is still found in the table, first deletes it
     * from the database. An unsaved row with a null key is only dropped from memory. If the
     * database delete fails, the exception leaves before any in-memory change.
     */
    public void deleteRow ( int rowId ) throws Exception {

      try {
        if ( checkDBRow (rowId)) {
          int ID = (((Integer)getKeyValueAt ( rowId,0 )).intValue());
          String delete = " delete from tblReserveAccountRent" + 
           " where  ID = " + ID ;
          try {
            DatabaseManager.executeUpdate ( "db_statement", delete );
          } catch ( SQLException ex ) {
            throw new Exception ( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
          }       
          lastRecordSetRow--;
          numCurrentSetRows--;
          numRecords--;
        }
      } catch ( Exception e ) {
        throw e;
      }
      // The deleted row's own index is removed and higher indexes shift down by one. Example: {1,
      // 3, 6} after deleting row 3 becomes {1, 5}.
      if ( modifiedRows.indexOf ( new Integer ( rowId )) >= 0 ) {
        modifiedRows.remove ( new Integer ( rowId ));
      }
      for ( int i = 0; i < modifiedRows.size() ; i++ ) {
        int row = modifiedRows.elementAt(i).intValue();
        if ( row > rowId ) {
          modifiedRows.setElementAt(new Integer(row - 1), i);
        }
      }
      rows.removeElementAt ( rowId );
      keys.removeElementAt ( rowId );
      // Only the deleted row is announced, so JTable keeps its columns instead of rebuilding them.
      fireTableRowsDeleted( rowId, rowId );

    }

    /**
     * Writes every modified row. Each row must have an effective date and a rent per case amount,
     * or the method throws with a message for the user; rent per large case is optional. A row
     * whose ID is found in the table is updated, and any other row gets an ID from IDGenerator and
     * is inserted. The three field objects are reused for each row to turn cell values into the
     * literals that getDBDate and getAmount produce.
     */
    public void save ( ) throws Exception {

      LightDateField effectiveDate = new LightDateField();
      effectiveDate.setDisplayFormat ( Params.dateFormat, Params.dateDelimiter,Params.dateDBFormat );      
      
      LightAmountField rentPerCase = new LightAmountField();
      rentPerCase.setAmountFormat ( Params.GBPAmountFormat );
      
      LightAmountField rentPerLargeCase = new LightAmountField();
      rentPerLargeCase.setAmountFormat ( Params.GBPAmountFormat );
      
      for ( int row = 0; row < modifiedRows.size(); row++ ) {
        int rowId = modifiedRows.elementAt ( row ).intValue();

        if (( Date ) getValueAt ( rowId, 0 ) == null ) {
          throw new Exception ( "Please enter an effective date" );
        } else {  
          try {
            effectiveDate.setDate (( Date ) getValueAt ( rowId, 0 ));
          } catch (Exception e) {}
        }

        if (( String ) getValueAt ( rowId, 1 ) == null || (( String ) getValueAt ( rowId, 1 )).equals ( "" )) {
          throw new Exception ( "Please enter a rent per case amount" );
        } else {  
          try {
            rentPerCase.setAmount (( String ) getValueAt ( rowId, 1 ));
          } catch (Exception e) {}
        }    

        try {
          rentPerLargeCase.setAmount (( String ) getValueAt ( rowId, 2 ));
        } catch (Exception e) {}

        String saveStatement = "";
        int ID = 0;
        try {
          // checkDBRow is true only when the key is non-null and that ID is found in the table, so
          // a loaded row whose ID is no longer there gets a new ID and is inserted.
          if ( checkDBRow(rowId)) {
            ID = (((Integer)getKeyValueAt ( rowId,0 )).intValue());
            saveStatement = " update tblReserveAccountRent set" + 
             "    EffectiveDate = " + effectiveDate.getDBDate() + "," +  
             "\t RentPerCase = " + rentPerCase.getAmount() + "," +  
             "\t RentPerLargeCase = " + rentPerLargeCase.getAmount() + "" + 
             " where\t ID = " + ID;
            try {
              DatabaseManager.executeUpdate ( "db_statement", saveStatement );
            } catch ( SQLException ex ) {
              throw new Exception ( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
            }       
          } else {
            try {
              ID = (int) IDGenerator.getID("tblReserveAccountRent", "ID");
              // The new ID is stored in keys before the insert runs, so once the insert succeeds a
              // later save or delete finds this row by its ID.
              setKeyValueAt ( new Integer ( ID ), rowId, 0 );
            } catch ( Exception e ) {
              throw e;
            }
            saveStatement = " insert into tblReserveAccountRent" + 
             "   (ID," +  
             "    EffectiveDate," + 
             "    RentPerCase," + 
             "    RentPerLargeCase)" + 
             " values (" +
             ID + "," +
             effectiveDate.getDBDate() + "," +  
             rentPerCase.getAmount() + "," +  
             rentPerLargeCase.getAmount() + ")";
            try {
              DatabaseManager.executeUpdate ( "db_statement", saveStatement );
            } catch ( SQLException ex ) {
              throw new Exception ( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
            }       
          }
        } catch ( Exception e ) {
          throw e;
        }
      }
      // Reached only when every row was written. An exception above leaves all indexes in place,
      // and on the next save checkDBRow finds the rows already written and updates them.
      modifiedRows = new Vector<Integer>();

    }

    /**
     * True when the row has a key and a row with that ID exists in tblReserveAccountRent. A null
     * key, as on a row from addRow not yet saved, gives false without running a query.
     */
    private boolean checkDBRow ( int rowId ) throws Exception {

      boolean DBrecord = false;

      if ( getKeyValueAt ( rowId, 0 ) != null ) {
        int ID = (((Integer)getKeyValueAt ( rowId,0 )).intValue());
      try {
        String query = " select 0" + 
         " from   tblReserveAccountRent" + 
         " where  ID = " + ID ;
        resultSet = DatabaseManager.executeQuery ( "db_statement", query );    
        if ( resultSet.next() ) {
          DBrecord = true;
        }
        resultSet.close();
      } catch ( SQLException ex ) { 
        throw new Exception ( ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
      }
    }
    return DBrecord;

  }

  public int getFirstRecordSetRow ( ) {

    return firstRecordSetRow;

  }

  public int getLastRecordSetRow ( ) {

    return lastRecordSetRow;

  }

  public int getNumCurrentSetRows ( ) {

    return numCurrentSetRows;

  }

  public int getNumRecordSetRows ( ) {

    return numRecords;

  }

  public boolean getEndOfRecords ( ) {

    return endOfRecords;

  }

  public int getColumnCount ( ) {
    return columnNames.length;
  }
  
  public int getRowCount ( ) {
    return rows.size ( );
  }
  
  public String getColumnName ( int column ) {
    if ( columnNames [column] != null ) {
      return columnNames [column];
    } else {
      return "";
    }
  }
  
  /**
   * Column 0 reports Date and the amount columns String; the renderers and editors installed in
   * setColumnCells replace the defaults JTable would pick from these classes.
   */
  public Class getColumnClass ( int column ) {
    if ( column == 0 ) {
      return Date.class;
    } else if ( column == 1 ) {
      return String.class;
    } else if ( column == 2 ) {
      return String.class;
    } else {
      return Object.class;
    }
  }

  public boolean isCellEditable ( int row, int column ) {
    return true;
  }
  
  /**
   * Vector.elementAt throws ArrayIndexOutOfBoundsException for a row or column outside the page,
   * so callers pass indexes taken from the table or from modifiedRows.
   */
  public Object getValueAt ( int aRow, int aColumn ) {
    Vector row = rows.elementAt(aRow);
    return row.elementAt(aColumn);
  }

  /**
   * The key vector has a single column, holding the ID or null.
   */
  public Object getKeyValueAt ( int aRow, int aColumn ) {
    Vector key = keys.elementAt(aRow);
    return key.elementAt(aColumn);
  }
  
  /**
   * Called when an editor stops. The row is recorded as modified before the value is checked, so
   * it stays marked even when the edit is rejected. Amount columns are parsed through a
   * GBP-formatted field and stored as its reformatted text. A parse error reopens the same cell
   * through editCell and shows the message, leaving the old value in place.
   */
  public void setValueAt ( Object value, int row, int column ) {

    if ( modifiedRows.indexOf ( new Integer ( row )) < 0 ) {
      modifiedRows.addElement ( new Integer ( row ));
    }
    if ( column == 1 || column == 2 ) {
      LightAmountField rentPerCase = new LightAmountField();
      rentPerCase.setAmountFormat ( Params.GBPAmountFormat );
      try {
        rentPerCase.setAmount (( String ) value );
        value = rentPerCase.getText();
      } catch ( Exception ex ) {
        editCell ( row, column );
        JOptionPane.showMessageDialog ( Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );  
        return;
      }  
    }
    Vector dataRow = rows.elementAt(row);
    dataRow.setElementAt(value, column);
    fireTableCellUpdated(row, column);

  }

  /**
   * Changes only the in-memory key and fires no table event, because keys are not displayed.
   */
  public void setKeyValueAt ( Object value, int row, int column ) {

    Vector keyRow = keys.elementAt(row);
    keyRow.setElementAt(value, column);
  
  }

    /**
     * True while modifiedRows holds any index, that is, after an edit or addRow and before a save
     * or reload.
     */
    public boolean modified() {

      if ( modifiedRows.isEmpty()) { 
        return false;
      } else {
        return true;
      }
           
    }

  }
/*
* Date renderer
*/
  class DateRenderer extends DefaultTableCellRenderer {

    /**
     * Created on first use with the default locale's date style and reused for later cells.
     */
    DateFormat formatter;

    /**
     * Top alignment keeps the date at the top of a cell taller than one line.
     */
    public DateRenderer() { 
      setVerticalAlignment(SwingConstants.TOP);
    }

    /**
     * Null shows as an empty cell. Any other value goes to DateFormat.format, which accepts a Date
     * or a Number of milliseconds.
     */
    public void setValue(Object value) {  
      if (formatter==null) {
        formatter = DateFormat.getDateInstance();
      }
      setText((value==null) ? "" : formatter.format(value));
    }

  }

}
