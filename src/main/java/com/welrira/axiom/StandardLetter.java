package com.welrira.axiom;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Title:		StandardLetter
 * Description:	Setup > General > Standard letters: the letters of tblStandardLetter by name (see
 *				LookupTable). Add, or a double click on a letter, opens StandardLetterDetails, which
 *				saves the letter itself and reports back through standardLetterAdded and
 *				standardLetterSaved.
 */
class StandardLetter extends LookupTable {

    StandardLetter() {
        super("tblStandardLetter", "Standard letter", null);
        addColumn("Standard Letter", "Name", TEXT, 350).editable = false;
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0) {
                    open(row);
                }
            }
        });
        setupScreen(null, null);
    }

    void open(int row) {
        try {
            new StandardLetterDetails(this).find(row, model.getKeyValueAt(row).longValue());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void add() {
        new StandardLetterDetails(this).add();
    }

    /**
     * The letters added in the dialog, each [Long ID, String name], go after the selected row.
     */
    public void standardLetterAdded(Vector<Vector<Object>> standardLetters) {
        int rowId = table.getSelectedRowCount() > 0 ? table.getSelectedRow() + 1 : 0;
        for (int i = 0; i < standardLetters.size(); i++) {
            Vector<Object> values = new Vector<Object>();
            values.addElement(standardLetters.elementAt(i).elementAt(1));
            model.addRow(rowId + i, (Long) standardLetters.elementAt(i).elementAt(0), values);
        }
        setColumnCells();
        if (standardLetters.size() > 0) {
            table.addRowSelectionInterval(rowId, rowId);
        }
    }

    public void standardLetterSaved(Integer rowID, Long standardLetterID, String name) {
        int row = rowID.intValue();
        if (row < model.getRowCount() && standardLetterID.equals(model.getKeyValueAt(row))) {
            model.rows.elementAt(row).setElementAt(name, 0);
            model.fireTableRowsUpdated(row, row);
        }
    }
}
