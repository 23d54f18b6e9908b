package com.welrira.axiom;

import java.text.SimpleDateFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Title:		DateTableCellRenderer
 * Description:	Shows a table cell's java.util.Date in the program's date display format
 *				(Params.getDateFormatString()); a null value shows as an empty cell.
 */
public class DateTableCellRenderer extends DefaultTableCellRenderer {

    public DateTableCellRenderer() {
        setVerticalAlignment(SwingConstants.TOP);
    }

    public void setValue(Object value) {
        setText((value == null) ? "" : new SimpleDateFormat(Params.getDateFormatString()).format(value));
    }
}
