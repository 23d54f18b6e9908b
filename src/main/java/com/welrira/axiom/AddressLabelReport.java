package com.welrira.axiom;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.util.Vector;

/**
 * Title:		AddressLabelReport
 * Description:	Prints address lines onto one label or every label of a label sheet.
 */
class AddressLabelReport extends Report {

    /**
     * Draws either every label on the sheet or one chosen label, using the same address lines for
     * each.
     */
    private AddressLabelSheet sheet;
    private boolean fullPage;
    private int selectedRow;
    private int selectedColumn;
    private Font labelFont;
    private Vector addressLines;

    /** Constructor
     * @param sheet sheet setup parameters object
     * @param fullPage printing the whole page starting the top left hand corner or a single label
     * @param selectedRow start row for single label
     * @param selectedColumn start column for single label
     * @param labelFont font to print the labels in
     * @param addressLines vector of TextLayout address lines already split into lines
     */
    AddressLabelReport(AddressLabelSheet sheet, boolean fullPage, int selectedRow, int selectedColumn, Font labelFont, Vector addressLines) {
        this.sheet = sheet;
        this.fullPage = fullPage;
        this.selectedRow = selectedRow;
        this.selectedColumn = selectedColumn;
        this.labelFont = labelFont;
        this.addressLines = addressLines;
        // Baselines are one font size apart, e.g. a 10 point font puts the lines 10 units apart.
        lineSpacing = this.labelFont.getSize();
    }

    /** Draws label details for report
     * @param g2 Graphics context to draw on
     * @param pageNumber Page number being printed
     */
    protected void drawReport(Graphics2D g2, int pageNumber) {
        //Set global font to format labels
        g2.setFont(labelFont);
        //Print all labels if full page
        if (fullPage) {
            int numberOfRows = sheet.getNumberOfRows();
            int numberOfColumns = sheet.getNumberOfColumns();
            // Rows and columns count from 1, as AddressLabelSheet expects.
            for (int row = 1; row <= numberOfRows; row++) {
                for (int column = 1; column <= numberOfColumns; column++) {
                    //Get x and y position
                    Xorigin = sheet.getLabelXOrigin(row, column) + 10;
                    Yorigin = sheet.getLabelYOrigin(row, column) + 20;
                    //Print address lines starting at current y position
                    int currLine = Yorigin;
                    for (int i = 0; i < addressLines.size(); i++) {
                        TextLayout addressLine = (TextLayout) addressLines.elementAt(i);
                        //Print line
                        if (addressLine != null) {
                            addressLine.draw(g2, Xorigin, currLine);
                            currLine += lineSpacing;
                        }
                    }
                }
            }
        } else {
            //Print a single label
            //Get x and y position offset by 10 and 20
            Xorigin = sheet.getLabelXOrigin(selectedRow, selectedColumn) + 10;
            Yorigin = sheet.getLabelYOrigin(selectedRow, selectedColumn) + 20;
            //Print address lines starting at current y position
            int currLine = Yorigin;
            for (int i = 0; i < addressLines.size(); i++) {
                TextLayout addressLine = (TextLayout) addressLines.elementAt(i);
                //Print line
                if (addressLine != null) {
                    addressLine.draw(g2, Xorigin, currLine);
                    currLine += lineSpacing;
                }
            }
        }
    }
}
