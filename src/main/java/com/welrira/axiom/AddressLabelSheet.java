package com.welrira.axiom;

/**
 * Title:		AddressLabelSheet
 * Description:	Holds the label size, margins and spacing of a label sheet. Calculates
 *              the start of each print position.
 */
class AddressLabelSheet {

    //Sheet dimensions in inches
    private int numberOfRows;
    /**
     * Every size is held in inches; the getters return it in print units at dpi per inch.
     */
    private int numberOfColumns;
    private float topMargin;
    private float bottomMargin;
    private float leftMargin;
    private float rightMargin;
    private float labelHeight;
    private float labelWidth;
    private float labelHorizontalSpacing;
    private float labelVerticalSpacing;
    //AWT prints at 72 dpi
    private float dpi = 72;

    /** Default constructor */
    AddressLabelSheet() {
    }

    /** Constructor assigning parameters label sheet settings
     * @param numberOfRows Number of rows on sheet
     * @param numberOfColumns Number of columns on sheet
     * @param topMargin Top margin in inches
     * @param bottomMargin Bottom margin in inches
     * @param leftMargin Left margin in inches
     * @param rightMargin Right margin in inches
     * @param labelHeight Label height in inches
     * @param labelWidth Label width in inches
     * @param labelHorizontalSpacing Horizontal spacing in inches
     * @param labelVerticalSpacing Vertical spacing in inches
     */
    AddressLabelSheet(int numberOfRows, int numberOfColumns, float topMargin, float bottomMargin, float leftMargin, float rightMargin, float labelHeight, float labelWidth, float labelHorizontalSpacing, float labelVerticalSpacing) {
        // The default constructor leaves every value at 0. With 0 rows or columns a full-page
        // print draws nothing.
        this.numberOfRows = numberOfRows;
        this.numberOfColumns = numberOfColumns;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.labelHeight = labelHeight;
        this.labelWidth = labelWidth;
        this.labelHorizontalSpacing = labelHorizontalSpacing;
        this.labelVerticalSpacing = labelVerticalSpacing;
    }

    /** Set the number of rows on the label sheet
     * @param numberOfRows Number of rows to set for label sheet
     */
    public void setNumberOfRows(int numberOfRows) {
        this.numberOfRows = numberOfRows;
    }

    /** Get the number of rows on the label print sheet
     * @return int Number of rows for label sheet
     */
    public int getNumberOfRows() {
        return numberOfRows;
    }

    /** Set the number of columns on the label sheet
     * @param numberOfColumns Number of columns to set for label sheet
     */
    public void setNumberOfColumns(int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }

    /** Get the number of columns on the label print sheet
     * @return int Number of columns for label sheet
     */
    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    /** Set top margin for sheet
     * @param topMargin Top margin for sheet
     */
    public void setTopMargin(float topMargin) {
        this.topMargin = topMargin;
    }

    /** Get the top margin for sheet in relevant units for AWT dpi
     * @return float Top margin for sheet
     */
    public float getTopMargin() {
        // The bottom and right margins and the label height and width are not used by either
        // origin calculation.
        return (topMargin * dpi);
    }

    /** Set bottom margin for sheet
     * @param bottomMargin Bottom margin for sheet
     */
    public void setBottomMargin(float bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /** Get the bottom margin for sheet in relevant units for AWT dpi
     * @return float Bottom margin for sheet
     */
    public float getBottomMargin() {
        return (bottomMargin * dpi);
    }

    /** Set left margin for sheet
     * @param leftMargin Left margin for sheet
     */
    public void setLeftMargin(float leftMargin) {
        this.leftMargin = leftMargin;
    }

    /** Get the left margin for sheet in relevant units for AWT dpi
     * @return float Left margin for sheet
     */
    public float getLeftMargin() {
        return (leftMargin * dpi);
    }

    /** Set right margin for sheet
     * @param rightMargin Right margin for sheet
     */
    public void setRightMargin(float rightMargin) {
        this.rightMargin = rightMargin;
    }

    /** Get the right margin for sheet in relevant units for AWT dpi
     * @return float Right margin for sheet
     */
    public float getRightMargin() {
        return (rightMargin * dpi);
    }

    /** Set label height for sheet
     * @param labelHeight Label height for sheet
     */
    public void setLabelHeight(float labelHeight) {
        this.labelHeight = labelHeight;
    }

    /** Get the label height for sheet in relevant units for AWT dpi
     * @return float Label height for sheet
     */
    public float getLabelHeight() {
        return (labelHeight * dpi);
    }

    /** Set label width for sheet
     * @param labelWidth Label width for sheet
     */
    public void setLabelWidth(float labelWidth) {
        this.labelWidth = labelWidth;
    }

    /** Get the label width for sheet in relevant units for AWT dpi
     * @return float Label width for sheet
     */
    public float getLabelWidth() {
        return (labelWidth * dpi);
    }

    /** Set label horizontal spacing for sheet
     * @param labelHorizontalSpacing Label horizontal spacing for sheet
     */
    public void setLabelHorizontalSpacing(float labelHorizontalSpacing) {
        this.labelHorizontalSpacing = labelHorizontalSpacing;
    }

    /** Get the label horizontal spacing for sheet in relevant units for AWT dpi
     * @return float Label horizontal spacing for sheet
     */
    public float getLabelHorizontalSpacing() {
        // The spacing is used as the full distance from the start of one label to the start of the
        // next; the label width is not added to it.
        return (labelHorizontalSpacing * dpi);
    }

    /** Set label vertical spacing for sheet
     * @param labelVerticalSpacing Label vertical spacing for sheet
     */
    public void setLabelVerticalSpacing(float labelVerticalSpacing) {
        this.labelVerticalSpacing = labelVerticalSpacing;
    }

    /** Get the label vertical spacing for sheet in relevant units for AWT dpi
     * @return float Label vertical spacing for sheet
     */
    public float getLabelVerticalSpacing() {
        return (labelVerticalSpacing * dpi);
    }

    /**
     * Calculates the x start position of the label based on column, left margin and horizontal label spacing
     *
     * @param row The label print row on the sheet, starting from the top
     * @param column The label print column on the sheet, starting from the left
     * @return int The x start position of the label
     */
    public int getLabelXOrigin(int row, int column) {
        //Determine x position based on margin and column spacing (row not used)
        column--;
        // The column is now 0-based, so column 1 sits at the left margin. For example, a 0.25 inch
        // margin and 2.75 inch spacing put column 3 at 18 + 198 * 2 = 414.
        int xOrigin = 0;
        //Set margin x position
        xOrigin = (int) (xOrigin + getLeftMargin());
        //Offset by column spacing
        xOrigin = (int) (xOrigin + (getLabelHorizontalSpacing() * column));
        //Return x position of label
        return xOrigin;
    }

    /**
     * Calculates the y start position of the label based on row, top margin and vertical label spacing
     *
     * @param row The label print row on the sheet, starting from the top
     * @param column The label print column on the sheet, starting from the left
     * @return int The y start position of the label
     */
    public int getLabelYOrigin(int row, int column) {
        //Determine y position based on margin and row spacing (column not used)
        row--;
        // The row is now 0-based, so row 1 sits at the top margin. For example, a 0.5 inch margin
        // and 1 inch spacing put row 4 at 36 + 72 * 3 = 252.
        int yOrigin = 0;
        //Set margin y position
        yOrigin = (int) (yOrigin + getTopMargin());
        //Offset by row spacing
        yOrigin = (int) (yOrigin + (getLabelVerticalSpacing() * row));
        //Return y position of label
        return yOrigin;
    }
}
