package com.welrira.axiom;

import ca.ansir.swing.list.TextFieldList;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.CheckBoxCellEditor;
import com.welrira.utils.CheckBoxRenderer;
import com.welrira.utils.ComboBoxCellEditor;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.MyDefaultCellRenderer;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

//==================================================================================================
// class TransferOrderItems extends JPanel
//==================================================================================================
class TransferOrderItems extends JPanel
{

    private JFrame parentFrame;

    /**
     * The table is bound to whatever transferOrderItemModel holds when this initializer runs, so
     * the model must exist by then.
     */
    private JTable transferOrderItemTable = new JTable(transferOrderItemModel);
    /**
     * scrollRowToVisible moves this scroll pane's viewport. The table only scrolls if it is shown
     * through this pane.
     */
    private JScrollPane transferOrderItemTableScrollPane = new JScrollPane(transferOrderItemTable);

    private KeyEvent lastKeyEvent;

    /**
     * These vectors are handed to the lists and combo boxes in setColumnCells. If a field is
     * assigned a new Vector after that call, the editors never see it; the existing vector has to
     * be filled in place.
     */
    private Vector<String> transferReasonNames = new Vector<>();
    private Vector<String> productNames = new Vector<>();

    //=================================================================================================
    // private void setColumnCells()
    //=================================================================================================
    private void setColumnCells()
    {
        TableCellRenderer tableCellRenderer = transferOrderItemTable.getTableHeader().
                getDefaultRenderer();
        // The header's default renderer depends on the look and feel. The tooltip and centring are
        // only applied when it is a DefaultTableCellRenderer, and otherwise the header keeps its
        // own settings.
        if (tableCellRenderer instanceof DefaultTableCellRenderer)
        {
            ((DefaultTableCellRenderer) tableCellRenderer).
			setToolTipText("Transfer Order Items");
            ((DefaultTableCellRenderer) tableCellRenderer).
            setHorizontalAlignment(JLabel.CENTER);
        }

        // A new renderer is created for every column because the tooltip and alignment are set on
        // the renderer instance. Reusing one instance would give every column the settings of the
        // last one configured.
        MyDefaultCellRenderer outerColumnRenderer;

        //---------------------------------------------------------------------------------------------
        // Product code
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Product code");
        outerColumnRenderer.setHorizontalAlignment(JLabel.CENTER);
        // getColumn takes a view index, so every index in this method assumes the columns are
        // still in their initial order when it runs.
        transferOrderItemTable.getColumnModel().getColumn(0).
        setCellRenderer(outerColumnRenderer);

        // The product name columns use a multi-line renderer, so long names wrap instead of being
        // cut off.
        MultiLineCellRenderer multiLineCellRenderer;

        //---------------------------------------------------------------------------------------------
        // Product name
        //---------------------------------------------------------------------------------------------
        multiLineCellRenderer = new MultiLineCellRenderer(false, false);
        multiLineCellRenderer.setToolTipText("Product name");
        transferOrderItemTable.getColumnModel().getColumn(1).
        setCellRenderer(multiLineCellRenderer);

        MultiLineCellEditor multiLineCellEditor;

        // parentFrame is read here, so it must be assigned before setColumnCells runs. Column 1
        // gets an editor, but it is not part of the Tab cycle: no listener targets column 1 and
        // none is added to this editor.
        multiLineCellEditor = new MultiLineCellEditor(parentFrame, "Product Name", false, false);
        // Every editor in this method uses an 11-point font so that text being edited matches the
        // size of the rendered cells.
        multiLineCellEditor.setFont(multiLineCellEditor.getFont().deriveFont(11f));

        transferOrderItemTable.getColumnModel().getColumn(1).
        setCellEditor(multiLineCellEditor);

        //---------------------------------------------------------------------------------------------
        // Old rotation number
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Old rotation number");
        outerColumnRenderer.setHorizontalAlignment(JLabel.CENTER);
        transferOrderItemTable.getColumnModel().getColumn(2).
        setCellRenderer(outerColumnRenderer);

        //---------------------------------------------------------------------------------------------
        // Best before date
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Best before date");
        outerColumnRenderer.setHorizontalAlignment(JLabel.CENTER);
        transferOrderItemTable.getColumnModel().getColumn(3).
        setCellRenderer(outerColumnRenderer);

        //---------------------------------------------------------------------------------------------
        // Cases requested
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Number of cases requested");
        // Counts are right-aligned so the digits line up down the column, while codes and dates
        // are centred.
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(4).
        setCellRenderer(outerColumnRenderer);
        
        NumberField casesRequestedNumberField;

        casesRequestedNumberField = new NumberField();
        casesRequestedNumberField.setFont(casesRequestedNumberField.getFont().deriveFont(11f));
        
        CellEditor casesRequestedCellEditor;
        
        casesRequestedCellEditor = new CellEditor(casesRequestedNumberField);
        // One click starts editing, and every editor in this method uses the same setting.
        casesRequestedCellEditor.setClickCountToStart(1);
        // Tab handling here and in every editor below forms one cycle over the editable columns:
        // 4, 5, 6, 8, 9, 10 through 17, then back to 4. Each listener hard-codes the column before
        // it (Shift-Tab) and the column after it (Tab), so adding, removing or reordering a column
        // means changing the targets in both neighbours as well.
        casesRequestedCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    // In keyPressed the Tab key reports the character '\t', which is how Tab is
                    // told apart from other keys here.
                    if (ke.getKeyChar() == '\t')
                    {
                        // The Tab is consumed so that the table's own Tab traversal does not move
                        // the selection as well as the editCell call below.
                        ke.consume();
                       // lastKeyEvent was set to ke just above, so this reads the Shift state of
                       // the Tab press that is being handled.
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab from the first column in the cycle wraps to column 17
                           // (0x11), the duty paid check box, on the same selected row.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x11);
                       }
                       else
                       {
                           // Tab moves on to column 5 (0x05), the bottles requested.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x05);
                       }
                       // Only a handled Tab clears lastKeyEvent. Any other key stays stored in the
                       // field until the next key press in one of these editors.
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(4).
        setCellEditor(casesRequestedCellEditor);

        //---------------------------------------------------------------------------------------------
        // Bottles requested
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Number of bottles requested");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(5).
        setCellRenderer(outerColumnRenderer);

        NumberField bottlesRequestedNumberField;

        bottlesRequestedNumberField = new NumberField();
        bottlesRequestedNumberField.setFont(bottlesRequestedNumberField.getFont().deriveFont(11f));
        
        CellEditor bottlesRequestedCellEditor;
        
        bottlesRequestedCellEditor = new CellEditor(bottlesRequestedNumberField);
        bottlesRequestedCellEditor.setClickCountToStart(1);
        bottlesRequestedCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab targets column 4 (0x04) and Tab targets column 6 (0x06),
                           // the transfer reason.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x04);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x06);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(5).
        setCellEditor(bottlesRequestedCellEditor);

        //---------------------------------------------------------------------------------------------
        // Transfer reason
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Transfer reason");
        outerColumnRenderer.setHorizontalAlignment(JLabel.LEFT);
        transferOrderItemTable.getColumnModel().getColumn(6).
        setCellRenderer(outerColumnRenderer);

        @SuppressWarnings("unchecked")
		TextFieldList<String> itemTransferReasonList = new TextFieldList(transferReasonNames);
        // The list and the combo box are built on the same transferReasonNames vector, so both
        // offer the same names.
        JComboBox itemTransferReasonComboBox = new JComboBox<>(transferReasonNames);
        AutoCompleteComboBoxEditor transferReasonAutoCompleteComboBoxEditor =
                new AutoCompleteComboBoxEditor(itemTransferReasonList, itemTransferReasonComboBox);

        transferReasonAutoCompleteComboBoxEditor.setFont(transferReasonAutoCompleteComboBoxEditor.
                getFont().deriveFont(11f));

        // The auto-complete editor is installed before the combo box is made editable, so typed
        // text goes through it and not through the default editor.
        itemTransferReasonComboBox.setEditor(transferReasonAutoCompleteComboBoxEditor);
        itemTransferReasonComboBox.setEditable(true);
        itemTransferReasonComboBox.setFont(itemTransferReasonComboBox.getFont().deriveFont(11f));

        ComboBoxCellEditor transferReasonComboBoxCellEditor =
                new ComboBoxCellEditor(itemTransferReasonComboBox);

        // This listener goes on the auto-complete editor, where the text is typed, not on the
        // ComboBoxCellEditor. The other columns attach theirs to the cell editor.
        transferReasonAutoCompleteComboBoxEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                        editCell(transferOrderItemTable.getSelectedRow(), 0x05);
                       }
                       else
                       {
                        // Tab jumps from column 6 straight to column 8 (0x08). Column 7, the new
                        // product code, gets a renderer in this method but no editor, so it is
                        // left out of the cycle.
                        editCell(transferOrderItemTable.getSelectedRow(), 0x08);
                       }
                       lastKeyEvent = null;
                    }
                }
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(6).setCellEditor(transferReasonComboBoxCellEditor);
        
        //---------------------------------------------------------------------------------------------
        // New product code
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();

        outerColumnRenderer.setToolTipText("New product code");

        outerColumnRenderer.setHorizontalAlignment(JLabel.CENTER);

        transferOrderItemTable.getColumnModel().getColumn(7).setCellRenderer(outerColumnRenderer);

        //---------------------------------------------------------------------------------------------
        // New product name
        //---------------------------------------------------------------------------------------------
        multiLineCellRenderer = new MultiLineCellRenderer(false, false);
        multiLineCellRenderer.setToolTipText("New product name");
        transferOrderItemTable.getColumnModel().getColumn(8).
        setCellRenderer(multiLineCellRenderer);

        @SuppressWarnings("unchecked")
		TextFieldList<String> itemNewProductNameList = new TextFieldList(productNames);
        JComboBox itemNewProductNameComboBox = new JComboBox<>(productNames);
        AutoCompleteComboBoxEditor productAutoCompleteComboBoxEditor =
                new AutoCompleteComboBoxEditor(itemNewProductNameList, itemNewProductNameComboBox);

        productAutoCompleteComboBoxEditor.setFont(productAutoCompleteComboBoxEditor.
                getFont().deriveFont(11f));

        itemNewProductNameComboBox.setEditor(productAutoCompleteComboBoxEditor);
        itemNewProductNameComboBox.setEditable(true);
        itemNewProductNameComboBox.setFont(itemNewProductNameComboBox.getFont().deriveFont(11f));

        ComboBoxCellEditor productNameComboBoxCellEditor = new ComboBoxCellEditor(itemNewProductNameComboBox);

        // As for the transfer reason, the listener goes on the auto-complete editor inside the
        // combo box.
        productAutoCompleteComboBoxEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab from the new product name goes back to column 6, again
                           // passing over column 7.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x06);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x09);
                       }
                       lastKeyEvent = null;
                    }
                }
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(8).setCellEditor(productNameComboBoxCellEditor);
        
        //---------------------------------------------------------------------------------------------
        // New rotation number
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();

        outerColumnRenderer.setToolTipText("New rotation number");

        outerColumnRenderer.setHorizontalAlignment(JLabel.CENTER);

        transferOrderItemTable.getColumnModel().getColumn(9).setCellRenderer(outerColumnRenderer);

        // The new rotation number uses a plain TextField, unlike the counts, which use
        // NumberField.
        TextField newRotationNumberField;

        newRotationNumberField = new TextField();
        newRotationNumberField.setFont(newRotationNumberField.getFont().deriveFont(11f));
        
        CellEditor newRotationNumberFieldCellEditor;
        
        // Shift-Tab from here targets column 8 (0x08) and Tab targets column 10 (0x0a).
        newRotationNumberFieldCellEditor = new CellEditor(newRotationNumberField);
        newRotationNumberFieldCellEditor.setClickCountToStart(1);
        newRotationNumberFieldCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x08);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0a);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(9).
        setCellEditor(newRotationNumberFieldCellEditor);

        //---------------------------------------------------------------------------------------------
        // Cases transferred
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Number of cases transferred");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(10).
        setCellRenderer(outerColumnRenderer);
        
        NumberField casesTransferredNumberField;

        casesTransferredNumberField = new NumberField();
        casesTransferredNumberField.setFont(casesTransferredNumberField.getFont().deriveFont(11f));
        
        CellEditor casesTransferredCellEditor;
        
        casesTransferredCellEditor = new CellEditor(casesTransferredNumberField);
        casesTransferredCellEditor.setClickCountToStart(1);
        casesTransferredCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab targets column 9 (0x09) and Tab targets column 11 (0x0b).
                           editCell(transferOrderItemTable.getSelectedRow(), 0x09);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0b);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(10).
        setCellEditor(casesTransferredCellEditor);
        
        //---------------------------------------------------------------------------------------------
        // Bottles transferred
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Number of bottles transferred");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(11).
        setCellRenderer(outerColumnRenderer);

        NumberField bottlesTransferredNumberField;

        bottlesTransferredNumberField = new NumberField();
        bottlesTransferredNumberField.setFont(bottlesTransferredNumberField.getFont().deriveFont(11f));
        
        CellEditor bottlesTransferredCellEditor;
        
        bottlesTransferredCellEditor = new CellEditor(bottlesTransferredNumberField);
        bottlesTransferredCellEditor.setClickCountToStart(1);
        bottlesTransferredCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab targets column 10 (0x0a) and Tab targets column 12 (0x0c).
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0a);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0c);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(11).
        setCellEditor(bottlesTransferredCellEditor);

        //---------------------------------------------------------------------------------------------
        // RH&D cost
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("RH&D cost");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(12).setCellRenderer(outerColumnRenderer);

        AmountField itemRHAndDCostAmountField;

        itemRHAndDCostAmountField = new AmountField();
        itemRHAndDCostAmountField.setFont(itemRHAndDCostAmountField.getFont().deriveFont(11f));
        // All four amount editors share the format held in Params.amountFormat, read at the time
        // this method runs. A later change to that field does not reach editors that are already
        // built.
        itemRHAndDCostAmountField.setAmountFormat(Params.amountFormat);
        
        CellEditor itemRHAndDCostCellEditor;
        
        itemRHAndDCostCellEditor = new CellEditor(itemRHAndDCostAmountField);
        itemRHAndDCostCellEditor.setClickCountToStart(1);
        itemRHAndDCostCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab targets column 11 (0x0b) and Tab targets column 13 (0x0d).
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0b);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0d);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(12).setCellEditor(itemRHAndDCostCellEditor);

        //---------------------------------------------------------------------------------------------
        // Under bond case price
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Under bond case price");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(13).setCellRenderer(outerColumnRenderer);

        AmountField ubCasePriceAmountField;

        ubCasePriceAmountField = new AmountField();
        ubCasePriceAmountField.setFont(ubCasePriceAmountField.getFont().deriveFont(11f));
        ubCasePriceAmountField.setAmountFormat(Params.amountFormat);
        
        CellEditor ubCasePriceCellEditor;
        
        ubCasePriceCellEditor = new CellEditor(ubCasePriceAmountField);
        ubCasePriceCellEditor.setClickCountToStart(1);
        ubCasePriceCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab targets column 12 (0x0c) and Tab targets column 14 (0x0e).
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0c);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0e);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(13).setCellEditor(ubCasePriceCellEditor);
        
        //---------------------------------------------------------------------------------------------
        // Case duty
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Case duty");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(14).setCellRenderer(outerColumnRenderer);

        AmountField caseDutyAmountField;

        caseDutyAmountField = new AmountField();
        caseDutyAmountField.setFont(caseDutyAmountField.getFont().deriveFont(11f));
        caseDutyAmountField.setAmountFormat(Params.amountFormat);
        
        CellEditor caseDutyCellEditor;
        
        caseDutyCellEditor = new CellEditor(caseDutyAmountField);
        caseDutyCellEditor.setClickCountToStart(1);
        caseDutyCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab targets column 13 (0x0d) and Tab targets column 15 (0x0f).
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0d);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0f);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(14).setCellEditor(caseDutyCellEditor);
        
        //---------------------------------------------------------------------------------------------
        // Duty element
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Duty element");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(15).setCellRenderer(outerColumnRenderer);

        AmountField dutyElementAmountField;

        dutyElementAmountField = new AmountField();
        dutyElementAmountField.setFont(dutyElementAmountField.getFont().deriveFont(11f));
        dutyElementAmountField.setAmountFormat(Params.amountFormat);
        
        CellEditor dutyElementCellEditor;
        
        dutyElementCellEditor = new CellEditor(dutyElementAmountField);
        dutyElementCellEditor.setClickCountToStart(1);
        dutyElementCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab targets column 14 (0x0e) and Tab targets column 16 (0x10).
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0e);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x10);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(15).setCellEditor(dutyElementCellEditor);

        //---------------------------------------------------------------------------------------------
        // Misc cost
        //---------------------------------------------------------------------------------------------
        outerColumnRenderer = new MyDefaultCellRenderer();
        outerColumnRenderer.setToolTipText("Misc cost");
        outerColumnRenderer.setHorizontalAlignment(JLabel.RIGHT);
        transferOrderItemTable.getColumnModel().getColumn(16).setCellRenderer(outerColumnRenderer);

        AmountField itemMiscCostAmountField;

        itemMiscCostAmountField = new AmountField();
        itemMiscCostAmountField.setFont(itemMiscCostAmountField.getFont().deriveFont(11f));
        itemMiscCostAmountField.setAmountFormat(Params.amountFormat);
        
        CellEditor itemMiscCostCellEditor;
        
        itemMiscCostCellEditor = new CellEditor(itemMiscCostAmountField);
        itemMiscCostCellEditor.setClickCountToStart(1);
        itemMiscCostCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab targets column 15 (0x0f) and Tab targets column 17 (0x11).
                           editCell(transferOrderItemTable.getSelectedRow(), 0x0f);
                       }
                       else
                       {
                           editCell(transferOrderItemTable.getSelectedRow(), 0x11);
                       }
                       lastKeyEvent = null;
                    } // End of 'if (ke.getKeyChar() == '\t')'
                } // End of 'if (ke != null)'
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(16).setCellEditor(itemMiscCostCellEditor);

        //---------------------------------------------------------------------------------------------
        // Duty paid
        //---------------------------------------------------------------------------------------------
        CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
        checkBoxRenderer.setToolTipText("Duty paid");
        transferOrderItemTable.getColumnModel().getColumn(17).setCellRenderer(checkBoxRenderer);

        JCheckBox dutyPaidCheckBox = new JCheckBox();
        // The editing check box is centred to match the check box renderer.
        dutyPaidCheckBox.setHorizontalAlignment(JLabel.CENTER);

        CheckBoxCellEditor dutyPaidCheckBoxCellEditor = new CheckBoxCellEditor(dutyPaidCheckBox);
        dutyPaidCheckBoxCellEditor.setClickCountToStart(1);

        dutyPaidCheckBoxCellEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent ke)
            {
                lastKeyEvent = ke;

                if (ke != null)
                {
                    if (ke.getKeyChar() == '\t')
                    {
                        ke.consume();
                       if (lastKeyEvent.isShiftDown())
                       {
                           // Shift-Tab goes back to column 16 (0x10), the misc cost.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x10);
                       }
                       else
                       {
                           // Tab from the last column wraps back to column 4 (cases requested),
                           // which closes the cycle that the column 4 listener opens with its
                           // Shift-Tab to 0x11.
                           editCell(transferOrderItemTable.getSelectedRow(), 0x04);
                       }
                       lastKeyEvent = null;
                    }
                }
            } // End of 'public void keyPressed(KeyEvent ke)'
        }); // End of 'addKeyListener(new KeyAdapter()'

        transferOrderItemTable.getColumnModel().getColumn(17).
                    setCellEditor(dutyPaidCheckBoxCellEditor);
    }

    //=================================================================================================
    // private void scrollRowToVisible(int row)
    //=================================================================================================
    private void scrollRowToVisible(int row)
    {
        JViewport viewport = this.transferOrderItemTableScrollPane.getViewport();
        // Column 0 is used so the rectangle starts at the left edge of the row, and true includes
        // the cell spacing in it.
        Rectangle rect = transferOrderItemTable.getCellRect(row, 0x0, true);
        // This puts the row's top-left corner at the top-left of the viewport. The row ends up at
        // the top of the view, and the view also scrolls back to the first column.
        // scrollRectToVisible would only move the view as far as needed.
        viewport.setViewPosition(rect.getLocation());
        // This repaints the whole frame held in Params, not just this panel.
        Params.frame.repaint();
    }

} // End of class TransferOrderItems extends JPanel
